/*
 * Holds a context and the ad settings in final fields set once by the constructor. It checks
 * nothing, so null or empty ids and keys are kept exactly as passed.
 */
package com.prilaren.ad.config;

import android.content.Context;

/**
 * The ad unit ids, keys and per-network switches that AdManager.init was given.
 */
public class AdConfig {

    /**
     * Kept as given; nothing here swaps it for the application context.
     */
    public final Context context;
    public final String bannerId;
    public final String interstitialId;
    public final String rewardedId;
    public final String facebookKey;
    public final String appLovinKey;
    public final boolean admobEnabled;
    public final boolean audienceEnabled;
    public final boolean appLovinEnabled;

    /**
     * Argument order: three unit ids, then the two keys, then the three switches. Two adjacent
     * Strings or booleans swapped at a call site still compile.
     */
    public AdConfig(Context context,
                    String bannerId, String interstitialId, String rewardedId,
                    String facebookKey, String appLovinKey,
                    boolean admobEnabled, boolean audienceEnabled, boolean appLovinEnabled) {
        this.context = context;
        this.bannerId = bannerId;
        this.interstitialId = interstitialId;
        this.rewardedId = rewardedId;
        this.facebookKey = facebookKey;
        this.appLovinKey = appLovinKey;
        this.admobEnabled = admobEnabled;
        this.audienceEnabled = audienceEnabled;
        this.appLovinEnabled = appLovinEnabled;
    }
}
