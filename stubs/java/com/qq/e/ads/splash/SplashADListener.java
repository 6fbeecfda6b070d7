package com.qq.e.ads.splash;

import com.qq.e.comm.util.AdError;

/**
 * Stand-in for the ad SDK's splash listener (the ad service can't be had here).
 */
public interface SplashADListener {
    void onADDismissed();

    void onNoAD(AdError error);
}
