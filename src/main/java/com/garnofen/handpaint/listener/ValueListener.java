package com.garnofen.handpaint.listener;

/**
 * 数值观察者
 */

public interface ValueListener {
    /**
     * 数值改变
     */
    void onValueChanged(int value);
}
