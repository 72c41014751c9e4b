/*
 * Starts the app's shared services from one BootConfig: it publishes the context, then initializes
 * core setup, CDN, analytics, ads and feedback constants in sequence, passing cfg.appKey to the
 * CDN, ad and feedback managers.
 */
package com.prilaren;

import android.content.Context;

import com.prilaren.ad.AdManager;
import com.prilaren.cdn.CdnManager;
import com.prilaren.feedback.Constants;
import com.prilaren.googleanalysis.GoogleAnalysisManager;
import com.prilaren.core.CoreSetup;
import com.prilaren.utils.SharedContext;

public class AppBootstrap {

    public static void init(Context context, BootConfig cfg) {
        // Must run before the managers below: AdManager.init and GoogleAnalysisManager.init read
        // the context from SharedContext, not from an argument.
        SharedContext.context = context;

        CoreSetup.init(context, true);

        CdnManager.getInstance().init(cfg.appKey, cfg.cdnOtherName, cfg.cdnDefaultRegion);

        GoogleAnalysisManager.init(SharedContext.context);

        // Exceptions thrown by the ad SDK initializers are caught inside AdManager.init, so the
        // feedback constants below still get initialized.
        AdManager.getInstance().init(cfg.bannerId, cfg.interstitialId, cfg.rewardedId, cfg.facebookKey,
                cfg.admobAppId, cfg.appKey, cfg.admobEnabled, cfg.audienceEnabled, cfg.appLovinEnabled);

        Constants.getInstance().init(cfg.appKey, cfg.feedbackAppVersion);
    }

}
