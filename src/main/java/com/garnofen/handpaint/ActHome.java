/*
 * Builds the launcher: a three-page pager whose fragments are created once in onCreate and handed
 * out by position, and a splash container over it that shows an ad until the ad is dismissed or
 * none loads. It also installs a new main-thread Handler in HandpaintUtils that other code posts
 * to. getPager exposes the pager so other code, and the tests, can read and change the current
 * page.
 */
package com.garnofen.handpaint;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;

import com.garnofen.handpaint.ad.AdManager;
import com.garnofen.handpaint.frag.FraMessage;
import com.garnofen.handpaint.frag.FraProductions;
import com.garnofen.handpaint.frag.FragHome;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;

/**
 * Launcher screen: a pager with the home page (0), the saved works (1) and the messages (2), under
 * a splash ad container that is hidden again once the ad ends or none comes.
 */
public class ActHome extends AppCompatActivity {
    private ViewPager pager;

    public ViewPager getPager() {
        return pager;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_home);
        // Receives the messages that the message list sends after a message is read or deleted.
        HandpaintUtils.homeHandler = new Handler();

        // The array keeps the fragment instances, so getItem always returns the same object for a
        // position; FragmentPagerAdapter only asks getItem when the fragment manager has no
        // fragment for that position yet.
        final Fragment[] pages = {new FragHome(), new FraProductions(), new FraMessage()};
        pager = findViewById(R.id.home_pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return pages[position];
            }

            @Override
            public int getCount() {
                return pages.length;
            }
        });

        // Both callbacks hide the container so the pager under it can be used; when no ad is
        // available it is hidden at once.
        final ViewGroup splash = findViewById(R.id.home_splash);
        new AdManager(this).showSplash(splash, new SplashADListener() {
            @Override
            public void onADDismissed() {
                splash.setVisibility(View.GONE);
            }

            @Override
            public void onNoAD(AdError error) {
                splash.setVisibility(View.GONE);
            }
        });
    }
}
