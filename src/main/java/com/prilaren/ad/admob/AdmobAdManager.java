package com.prilaren.ad.admob;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.prilaren.ad.popup.PopAdCloseListener;

/**
 * Interstitial and rewarded ads. No ad SDK is linked in this build, so no ad is ever loaded or
 * shown: showAd reports the ad window as closed at once, so callers waiting for the close go on.
 */
public class AdmobAdManager {

    private static final String TAG = "AdmobAdManager";

    private static final AdmobAdManager instance = new AdmobAdManager();

    private Context context;
    private boolean interstitialLoaded;
    private boolean rewardedLoaded;

    public static AdmobAdManager getInstance() {
        return instance;
    }

    private AdmobAdManager() {
    }

    public void init(Context context) {
        this.context = context;
        loadInterstitialAd();
        loadRewardedAd();
    }

    /** No ad source is available, so nothing gets loaded. */
    public void loadInterstitialAd() {
        interstitialLoaded = false;
        Log.i(TAG, "loadInterstitialAd: no ad source available");
    }

    /** No ad source is available, so nothing gets loaded. */
    public void loadRewardedAd() {
        rewardedLoaded = false;
        Log.i(TAG, "loadRewardedAd: no ad source available");
    }

    /**
     * Shows nothing, because no ad is ever loaded, and calls the close callback right away.
     *
     * @return false: no ad was shown
     */
    public boolean showAd(PopAdCloseListener closeListener, Activity activity) {
        Log.i(TAG, "showAd: no ad loaded (interstitial " + interstitialLoaded + ", rewarded " + rewardedLoaded + ")");
        if (closeListener != null) {
            closeListener.onPopAdWindowClose();
        }
        return false;
    }
}
