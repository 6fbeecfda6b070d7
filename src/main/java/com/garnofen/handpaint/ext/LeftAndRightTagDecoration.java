/*
 * RecyclerView decoration that paints a solid strip tagWidth pixels wide over each visible item,
 * full item height. The strip sits on the left edge for even adapter positions and on the right
 * edge for odd ones, using the two colors given to the constructor.
 */
package com.garnofen.handpaint.ext;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class LeftAndRightTagDecoration extends RecyclerView.ItemDecoration {
    private int tagWidth;
    private Paint leftPaint;
    private Paint rightPaint;

    public LeftAndRightTagDecoration(int tagWidth, int leftColor, int rightColor) {
        this.tagWidth = tagWidth;
        leftPaint = new Paint();
        leftPaint.setColor(leftColor);
        rightPaint = new Paint();
        rightPaint.setColor(rightColor);
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);

        // Only children currently attached to the RecyclerView are visited, so the strips are
        // redrawn for whatever rows are on screen at each frame.
        int childSize = parent.getChildCount();
        for (int i = 0; i < childSize; i++) {
            View child = parent.getChildAt(i);
            // Positions 0, 2 and 4 go left, while 1 and 3 go right; NO_POSITION (-1) gives -1 % 2
            // == -1, so such a child is drawn on the right.
            boolean isLeft = parent.getChildAdapterPosition(child) % 2 == 0;

            if (isLeft) {
                float right = child.getLeft() + tagWidth;
                float left = child.getLeft();
                float top = child.getTop();
                float bottom = child.getBottom();

                c.drawRect(left, top, right, bottom, leftPaint);
            } else {
                float left = child.getRight() - tagWidth;
                float right = child.getRight();
                float top = child.getTop();
                float bottom = child.getBottom();

                c.drawRect(left, top, right, bottom, rightPaint);
            }
        }
    }
}
