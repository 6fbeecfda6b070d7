package com.qq.e.ads.splash;

import android.app.Activity;
import android.view.ViewGroup;

import com.qq.e.comm.util.AdError;

/**
 * Stand-in for the ad SDK's splash ad (the ad service can't be had here): no ad is ever served,
 * so creating one answers onNoAD at once.
 */
public class SplashAD {
    /**
     * The container and ids go unused, whereas the SDK shows its splash ad inside the container.
     */
    public SplashAD(Activity activity, ViewGroup container, String appId, String posId, SplashADListener listener) {
        listener.onNoAD(new AdError());
    }
}
