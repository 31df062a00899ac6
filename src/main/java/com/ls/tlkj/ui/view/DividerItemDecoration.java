/*
 * getItemOffsets reserves mSize pixels to the right of and below each child, and onDraw paints
 * light_gray into exactly those gaps, once per laid-out child.
 */
package com.ls.tlkj.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ls.tlkj.R;

/**
 * Grid lines for a RecyclerView: every cell gets a line of the given width in pixels along its
 * right and bottom edges.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    private final Paint mPaint = new Paint();
    private final int mSize;

    public DividerItemDecoration(Context context, int size) {
        mSize = size;
        mPaint.setColor(context.getResources().getColor(R.color.light_gray));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // No space is reserved on the left or top, so the grid's outer left and top edges have no
        // line. With size 2, each cell leaves a 2 px gap on its right and bottom.
        outRect.set(0, 0, mSize, mSize);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // The vertical strip reaches mSize below the cell to fill the corner where the two
            // gaps meet, while the horizontal strip spans only the cell's width.
            c.drawRect(child.getRight(), child.getTop(), child.getRight() + mSize, child.getBottom() + mSize, mPaint);
            c.drawRect(child.getLeft(), child.getBottom(), child.getRight(), child.getBottom() + mSize, mPaint);
        }
    }
}
