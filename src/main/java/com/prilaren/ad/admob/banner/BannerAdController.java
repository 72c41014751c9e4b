package com.prilaren.ad.admob.banner;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.cerdillac.storyeffecteditor.R;

/**
 * Banner for the activity's R.id.adBanner container. No ad SDK is linked in this build, so the
 * container stays empty; its visibility is left to the activity.
 */
public class BannerAdController {

    private Activity activity;
    private ViewGroup container;
    private boolean resumed;

    public BannerAdController(Activity activity) {
        this.activity = activity;
        View view = activity.findViewById(R.id.adBanner);
        if (view instanceof ViewGroup) {
            container = (ViewGroup) view;
        }
    }

    public void resume() {
        resumed = true;
    }

    public void pause() {
        resumed = false;
    }

    public void destroy() {
        resumed = false;
        if (container != null) {
            container.removeAllViews();
        }
        container = null;
        activity = null;
    }
}
