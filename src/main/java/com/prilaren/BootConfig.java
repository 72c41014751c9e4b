package com.prilaren;

import com.prilaren.cdn.CdnRegion;
import com.prilaren.feedback.AppVersion;

/**
 * The start-up settings App hands to AppBootstrap: ad unit ids and switches, the CDN library
 * names and default region, and the feedback app version.
 */
public class BootConfig {

    public final String bannerId;
    public final String interstitialId;
    public final String rewardedId;
    public final String facebookKey;
    public final boolean admobEnabled;
    public final boolean audienceEnabled;
    public final boolean appLovinEnabled;
    public final String admobAppId;
    /** This app's own CDN library name; also the AppLovin and feedback app key. */
    public final String appKey;
    /** The other (shared) CDN library name. */
    public final String cdnOtherName;
    /** The CDN region used until a saved or dispatched one replaces it. */
    public final CdnRegion cdnDefaultRegion;
    public final AppVersion feedbackAppVersion;

    public BootConfig(String bannerId, String interstitialId, String rewardedId, String facebookKey,
                      boolean admobEnabled, boolean audienceEnabled, boolean appLovinEnabled,
                      String admobAppId, String appKey, String cdnOtherName,
                      CdnRegion cdnDefaultRegion, AppVersion feedbackAppVersion) {
        this.bannerId = bannerId;
        this.interstitialId = interstitialId;
        this.rewardedId = rewardedId;
        this.facebookKey = facebookKey;
        this.admobEnabled = admobEnabled;
        this.audienceEnabled = audienceEnabled;
        this.appLovinEnabled = appLovinEnabled;
        this.admobAppId = admobAppId;
        this.appKey = appKey;
        this.cdnOtherName = cdnOtherName;
        this.cdnDefaultRegion = cdnDefaultRegion;
        this.feedbackAppVersion = feedbackAppVersion;
    }
}
