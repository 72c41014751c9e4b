// Stand-in for Facebook Audience Network SDK (AudienceNetworkAds.initialize(Context)), which no
// Maven registry serves here: it only records that it was started; no ad is ever shown.
package com.facebook.ads;

import android.content.Context;
import android.util.Log;

public class AudienceNetworkAds {
    private static boolean initialized;

    public static void initialize(Context context) {
        initialized = true;
        Log.i("AudienceNetworkAds", "Stand-in initialised: " + initialized + "; no ads are served.");
    }
}
