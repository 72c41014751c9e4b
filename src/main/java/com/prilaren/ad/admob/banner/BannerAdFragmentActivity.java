/*
 * Drives a banner ad on a plain FragmentActivity. The controller is built on the first onResume,
 * reused after that, and paused and destroyed with the activity.
 */
package com.prilaren.ad.admob.banner;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

/**
 * 条幅广告的示例
 * @see BannerAdController
 */

public class BannerAdFragmentActivity extends FragmentActivity {

    private BannerAdController bannerAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (bannerAd == null) {
            bannerAd = new BannerAdController(this);
        }
        bannerAd.resume();
    }

    @Override
    protected void onPause() {
        // Pause and destroy rely on onResume having created the controller first.
        super.onPause();
        bannerAd.pause();
    }

    @Override
    protected void onDestroy() {
        bannerAd.destroy();
        super.onDestroy();
    }
}
