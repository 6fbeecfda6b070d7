/*
 * AppCompatImageButton that shows its state by setting a ColorMatrixColorFilter on its drawable:
 * brightened while pressed, red-shifted when selected, grayed when disabled and unfiltered
 * otherwise. Touch, setEnabled and setSelected each replace the filter outright, so whichever ran
 * last decides the look; a touch-up after setSelected(true), for example, puts back the normal
 * matrix.
 */
package com.garnofen.handpaint.ext;

import android.content.Context;
import android.graphics.ColorMatrixColorFilter;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ImageButtonEx extends AppCompatImageButton {

    /**
     * Each row computes one output channel (R, G, B, A) from the four inputs plus a final offset,
     * clamped to 0..255; the selected matrix adds 200 to red only, so red 80 becomes 280 and is
     * clamped to 255.
     */
    private static final float[] pressedMatrix = {
            1.2f, 0, 0, 0, -50,
            0, 1.2f, 0, 0, -50,
            0, 0, 1.2f, 0, -50,
            0, 0, 0, 1.5f, 0
    };

    // 常态
    private static final float[] normalMatrix = {
            1, 0, 0, 0, 0,
            0, 1, 0, 0, 0,
            0, 0, 1, 0, 0,
            0, 0, 0, 1, 0
    };

    // Selected
    private static final float[] selectedMatrix = {
            1, 0, 0, 0, 200,
            0, 1, 0, 0, 0,
            0, 0, 1, 0, 0,
            0, 0, 0, 1, 0
    };

    // Disabled
    private static final float[] disabledMatrix = {
            0.3086f, 0.6094f, 0.0820f, 0, 100,
            0.3086f, 0.6094f, 0.0820f, 0, 100,
            0.3086f, 0.6094f, 0.0820f, 0, 100,
            0, 0, 0, 1.0F, 0
    };

    public ImageButtonEx(Context context) {
        super(context);

    }

    public ImageButtonEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isEnabled()) {
            // 设置按钮效果
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Needs an image set on the button: getDrawable() returns null otherwise and this
                // line throws a NullPointerException.
                this.getDrawable().setColorFilter(new ColorMatrixColorFilter(pressedMatrix));
                this.setImageDrawable(this.getDrawable());
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                this.getDrawable().setColorFilter(new ColorMatrixColorFilter(normalMatrix));
                this.setImageDrawable(this.getDrawable());
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (enabled) {// 启用
            this.getDrawable().setColorFilter(new ColorMatrixColorFilter(normalMatrix));
            this.setImageDrawable(this.getDrawable());
        } else {// 禁用
            // The disabled rows set every color channel to 0.3086R + 0.6094G + 0.0820B + 100, so
            // pure red 255 becomes a gray of about 179.
            this.getDrawable().setColorFilter(new ColorMatrixColorFilter(disabledMatrix));
            this.setImageDrawable(this.getDrawable());
        }
        super.setEnabled(enabled);
    }

    @Override
    public void setSelected(boolean selected) {
        if (selected) {// 选中
            this.getDrawable().setColorFilter(new ColorMatrixColorFilter(selectedMatrix));
            this.setImageDrawable(this.getDrawable());
        } else {// 取消选中
            this.getDrawable().setColorFilter(new ColorMatrixColorFilter(normalMatrix));
            this.setImageDrawable(this.getDrawable());
        }
    }

}
