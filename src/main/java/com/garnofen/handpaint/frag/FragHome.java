/*
 * Builds the home screen: six buttons that share one click listener and, when ads are enabled, a
 * banner ad. The listener tells the buttons apart by comparing the clicked view with each field.
 * It then starts another activity or, for the mine button, switches ActHome's pager to page 1. The
 * fields must be assigned from the layout before the listener is attached, and onCreateView does
 * it in that order.
 */
package com.garnofen.handpaint.frag;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qq.e.ads.banner.AbstractBannerADListener;
import com.qq.e.comm.util.AdError;
import com.garnofen.handpaint.ActChooseShape;
import com.garnofen.handpaint.ActFeedback;
import com.garnofen.handpaint.ActHelp;
import com.garnofen.handpaint.ActHome;
import com.garnofen.handpaint.ActNotice;
import com.garnofen.handpaint.ActPaint;
import com.garnofen.handpaint.HandpaintUtils;
import com.garnofen.handpaint.R;
import com.garnofen.handpaint.ad.AdManager;
import com.garnofen.handpaint.ad.AdPlacement;
import com.garnofen.handpaint.ext.ImageButtonEx;

public class FragHome extends Fragment {
    private ImageButtonEx makeButton;
    private ImageButtonEx mineButton;
    private ImageButtonEx msgButton;
    private ImageButtonEx feedbackButton;
    private ImageButtonEx helpButton;
    private ImageButtonEx shapesButton;
    private static String logTag = "FragHome";

    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Views are compared by reference, so only the six views found in onCreateView match;
            // any other view is ignored.
            if (view == makeButton) {
                Intent intent = new Intent(getActivity(), ActPaint.class);
                // No extras are added, unlike the openProduction extra FraProductions sends to
                // open a saved production.
                getActivity().startActivity(intent);
            } else if (view == mineButton) {
                // 设置当前页面
                ((ActHome) getActivity()).getPager().setCurrentItem(1);
            } else if (view == msgButton) {
                Intent intent = new Intent(getActivity(), ActNotice.class);
                getActivity().startActivity(intent);
            } else if (view == feedbackButton) {
                Intent intent = new Intent(getActivity(), ActFeedback.class);
                getActivity().startActivity(intent);
            } else if (view == helpButton) {
                Intent intent = new Intent(getActivity(), ActHelp.class);
                getActivity().startActivity(intent);
            } else if (view == shapesButton) {
                Intent intent = new Intent(getActivity(), ActChooseShape.class);
                getActivity().startActivity(intent);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.lay_fra_home, container, false);

        // Each of these ids has to be present in lay_fra_home, because setOnClickListener is
        // called on every result without a null check.
        makeButton = rootView.findViewById(R.id.home_btn_make);
        mineButton = rootView.findViewById(R.id.home_btn_mine);
        msgButton = rootView.findViewById(R.id.home_btn_msg);
        feedbackButton = rootView.findViewById(R.id.home_btn_feedback);
        helpButton = rootView.findViewById(R.id.home_btn_help);
        shapesButton = rootView.findViewById(R.id.home_btn_shapes);

        makeButton.setOnClickListener(buttonClickListener);
        mineButton.setOnClickListener(buttonClickListener);
        msgButton.setOnClickListener(buttonClickListener);
        feedbackButton.setOnClickListener(buttonClickListener);
        helpButton.setOnClickListener(buttonClickListener);
        shapesButton.setOnClickListener(buttonClickListener);

        // The banner is requested only when adsEnabled is set, and its callbacks log only when
        // debugLogEnabled is set.
        if (HandpaintUtils.adsEnabled) {
            // A new AdManager is made with the activity each time the view is created. The banner
            // goes into the ad_home_linear container for the Main placement.
            AdManager manager = new AdManager(getActivity());
            manager.showBanner(rootView.findViewById(R.id.ad_home_linear), AdPlacement.Main, new AbstractBannerADListener() {
                @Override
                public void onADReceiv() {
                    // The listener only logs: receiving an ad or getting none changes nothing else
                    // here.
                    if (HandpaintUtils.debugLogEnabled) {
                        Log.d(logTag, "onADReceiv: ");
                    }
                }

                @Override
                public void onNoAD(AdError adError) {
                    if (HandpaintUtils.debugLogEnabled) {
                        Log.d(logTag, "onNoAD: ");
                    }
                }
            });
        }

        return rootView;
    }
}
