// Stand-in for android-recording (not served by any registry): draws FFT data as vertical bars.
package com.skd.androidrecording.visualizer.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * One bar for every divisions-th bin of FFT bytes in Visualizer's layout, spread across the width,
 * its height the bin's level in dB (0 to about 45 dB fills the height), growing from the top or
 * the bottom edge.
 */
public class BarGraphRenderer {
    private static final float MAX_DB = 45f;

    private final int mDivisions;
    private final Paint mPaint;
    private final boolean mTop;

    public BarGraphRenderer(int divisions, Paint paint, boolean top) {
        mDivisions = Math.max(1, divisions);
        mPaint = paint;
        mTop = top;
    }

    public void render(Canvas canvas, byte[] fft, Rect rect) {
        int bins = fft.length / 2;
        if (bins == 0) {
            return;
        }
        for (int k = 0; k < bins; k += mDivisions) {
            float re = fft[2 * k];
            float im = k == 0 ? 0 : fft[2 * k + 1];
            float magnitude = re * re + im * im;
            float db = magnitude > 1 ? (float) (10 * Math.log10(magnitude)) : 0;
            float height = rect.height() * Math.min(1f, db / MAX_DB);
            float x = rect.left + rect.width() * (k + 0.5f) / bins;
            if (mTop) {
                canvas.drawLine(x, rect.top, x, rect.top + height, mPaint);
            } else {
                canvas.drawLine(x, rect.bottom, x, rect.bottom - height, mPaint);
            }
        }
    }
}
