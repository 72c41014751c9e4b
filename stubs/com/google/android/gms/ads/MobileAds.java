// Stand-in for Google Mobile Ads SDK (play-services-ads <= 19.x, MobileAds.initialize(Context, String)),
// which no Maven registry serves here: it only records the app id; no ad network is contacted and
// no ad is ever shown.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {
    private static String applicationId;

    public static void initialize(Context context, String appId) {
        applicationId = appId;
        Log.i("MobileAds", "Stand-in initialised for app id " + applicationId + "; no ads are served.");
    }
}
