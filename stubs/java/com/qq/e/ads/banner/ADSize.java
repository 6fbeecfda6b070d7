package com.qq.e.ads.banner;

/**
 * Stand-in for the ad SDK's banner size (the ad service can't be had here).
 */
public enum ADSize {
    BANNER
}
