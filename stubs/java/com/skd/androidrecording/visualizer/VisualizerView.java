// Stand-in for android-recording (not served by any registry): a view that draws the latest FFT
// data through its renderers.
package com.skd.androidrecording.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.skd.androidrecording.visualizer.renderer.BarGraphRenderer;

import java.util.ArrayList;
import java.util.List;

public class VisualizerView extends View {
    private final List<BarGraphRenderer> mRenderers = new ArrayList<>();
    private final Rect mRect = new Rect();
    private byte[] mFftBytes;

    public VisualizerView(Context context) {
        super(context);
    }

    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addRenderer(BarGraphRenderer renderer) {
        if (renderer != null) {
            mRenderers.add(renderer);
        }
    }

    /**
     * Keeps the bytes (Visualizer's FFT layout) and redraws; call on the main thread.
     */
    public void updateVisualizerFFT(byte[] bytes) {
        mFftBytes = bytes;
        invalidate();
    }

    /**
     * Drops the data and the renderers; the view then draws nothing.
     */
    public void release() {
        mFftBytes = null;
        mRenderers.clear();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mFftBytes == null) {
            return;
        }
        mRect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
                getHeight() - getPaddingBottom());
        for (BarGraphRenderer renderer : mRenderers) {
            renderer.render(canvas, mFftBytes, mRect);
        }
    }
}
