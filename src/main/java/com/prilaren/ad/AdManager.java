/*
 * Eager singleton that builds the ad configuration, starts whichever ad SDKs are enabled, and then
 * routes show requests to PopAdManager. init must run after SharedContext.context is set. showAd
 * returns false until init has finished. refreshAds asks AdmobAdManager to load the interstitial
 * and rewarded ads again.
 */
package com.prilaren.ad;

import android.content.Context;
import android.view.View;

import com.applovin.sdk.AppLovinSdk;
import com.facebook.ads.AudienceNetworkAds;
import com.google.android.gms.ads.MobileAds;
import com.prilaren.ad.config.AdConfig;
import com.prilaren.ad.admob.AdmobAdManager;
import com.prilaren.ad.popup.AdSlot;
import com.prilaren.ad.popup.PopAdCloseListener;
import com.prilaren.ad.popup.PopAdManager;
import com.prilaren.utils.SharedContext;

public class AdManager {

    private static AdManager INSTANCE = new AdManager();

    private AdConfig config;
    private Context context;

    private boolean initialized = false;

    public static AdManager getInstance() {
        return INSTANCE;
    }

    private AdManager() {
    }

    /**
     * @param app_id admob应用id，用于初始化admob
     * @param adM_en 是否启用Admob广告
     * @param aud_en 是否启用Audience Network广告
     * @param aLo_en 是否启用AppLovin广告
     */
    public void init(String b_id,
                     String f_id,
                     String aX_id,
                     String f_key,
                     String app_id, String aL_key,
                     boolean adM_en, boolean aud_en, boolean aLo_en) {

        // Taken from SharedContext, so it must be set before init().
        context = SharedContext.context;

        // Built before the SDK calls, so getConfig returns it even if an SDK initializer throws.
        config = new AdConfig(context,
                b_id, f_id, aX_id,
                f_key, aL_key,
                adM_en, aud_en, aLo_en);

        try {
            if (adM_en)
                MobileAds.initialize(context, app_id);
            if (aud_en)
                AudienceNetworkAds.initialize(context);
            if (aLo_en)
                AppLovinSdk.initializeSdk(context);

            // Runs whatever adM_en is; if an earlier SDK call throws, this call and the
            // PopAdManager setup are skipped.
            AdmobAdManager.getInstance().init(context);

            PopAdManager.getInstance().initContext();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Set even after an exception, so showAd is allowed after a partial startup.
            initialized = true;
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean showAd(View container, AdSlot adSlot, PopAdCloseListener closeListener) {
        if (!initialized) return false;

        try {
            // An exception from PopAdManager is logged and reported as false, the same result as
            // an ad that was not shown.
            return PopAdManager.getInstance().showAd(container, adSlot, closeListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Does not check initialized, unlike showAd.
     */
    public void refreshAds() {
        AdmobAdManager.getInstance().loadInterstitialAd();
        AdmobAdManager.getInstance().loadRewardedAd();
    }

    public Context getContext() {
        return context;
    }

    public AdConfig getConfig() {
        return config;
    }
}
