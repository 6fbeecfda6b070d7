/*
 * Wraps the ad SDK for one activity. showSplash reveals a container and starts a splash ad in it.
 * showBanner picks a position ID from an AdPlacement, adds a new banner view to the given
 * container and then loads it. Both methods use the activity passed to the constructor.
 */
package com.garnofen.handpaint.ad;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.qq.e.ads.banner.ADSize;
import com.qq.e.ads.banner.AbstractBannerADListener;
import com.qq.e.ads.banner.BannerView;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.garnofen.handpaint.HandpaintUtils;

/**
 * 描述：广告管理器
 */

public final class AdManager {

    /**
     * Activity handed to every SDK view this manager creates.
     */
    private Activity activity;

    public AdManager(Activity activity) {
        this.activity = activity;
    }

    public void showSplash(ViewGroup container, SplashADListener listener) {
        container.setVisibility(View.VISIBLE);
        // No separate load call follows construction here; the listener receives the splash
        // events.
        new SplashAD(activity, container, "YOUR_APP_ID", "YOUR_SPLASH_POS_ID", listener);
    }

    /**
     * 显示BANNER广告
     *
     * @param container 要显示广告的容器
     * @param placement 广告位置
     * @param listener  广告回调
     */
    public void showBanner(ViewGroup container, AdPlacement placement, AbstractBannerADListener listener) {
        // Banners are created only while adsEnabled is true. Otherwise the container is left
        // untouched.
        if (HandpaintUtils.adsEnabled) {
            // Stays empty for any placement other than Main or Paint, null included.
            String posId = "";
            if (placement == AdPlacement.Main) {
                posId = "YOUR_BANNER_POS_ID_MAIN";
            } else if (placement == AdPlacement.Paint) {
                posId = "YOUR_BANNER_POS_ID_PAINT";
            }
            BannerView banner = new BannerView(activity, ADSize.BANNER, "YOUR_APP_ID", posId);
            banner.setRefresh(30);
            banner.setADListener(listener);
            // The banner is attached before loadAD runs. Each call adds another BannerView and
            // leaves earlier ones in the container.
            container.addView(banner);
            banner.loadAD();
        }
    }
}
