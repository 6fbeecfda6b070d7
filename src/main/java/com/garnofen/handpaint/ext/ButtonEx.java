/*
 * AppCompatButton subclass whose touch, enabled and selected overrides each just pass the call to
 * the superclass, so it behaves as a plain button. It declares the same four color matrices that
 * ImageButtonEx uses to tint its drawable.
 */
package com.garnofen.handpaint.ext;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ButtonEx extends AppCompatButton {

    /**
     * Android 4x5 color matrix: the rows give new R, G, B and A, and each row's last column is an
     * added offset, with results clamped to 0..255. Here each color channel becomes 1.2x - 50, so
     * 100 turns into 70, and alpha is scaled by 1.5.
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

    public ButtonEx(Context context) {
        super(context);

    }

    public ButtonEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isEnabled()) {
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
    }

}
