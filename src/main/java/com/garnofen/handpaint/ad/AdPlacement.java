/*
 * Names the two banner slots that showBanner maps to position IDs.
 */
package com.garnofen.handpaint.ad;

/**
 * 描述：广告位置
 */

public enum AdPlacement {
    Main, Paint
}
