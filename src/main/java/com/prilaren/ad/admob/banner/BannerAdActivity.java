/*
 * Shows a banner ad by tying a BannerAdController to the activity lifecycle. The controller is
 * created lazily on the first resume, then resumed, paused and destroyed along with the activity.
 */
package com.prilaren.ad.admob.banner;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 条幅广告的示例
 *
 * @see BannerAdController
 */

public class BannerAdActivity extends AppCompatActivity {

    private BannerAdController bannerAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // If the base onCreate runs out of memory, the activity finishes instead of crashing.
        try {
            super.onCreate(savedInstanceState);
        } catch (OutOfMemoryError e) {
            finish();
        }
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
        if (null != bannerAd) {
            bannerAd.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (null != bannerAd) {
            bannerAd.destroy();
        }
        super.onDestroy();
    }
}
