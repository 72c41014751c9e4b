// Stand-in for AppLovin SDK (AppLovinSdk.initializeSdk(Context)), which no Maven registry serves
// here: it only records that it was started; no ad is ever shown.
package com.applovin.sdk;

import android.content.Context;
import android.util.Log;

public class AppLovinSdk {
    private static boolean initialized;

    public static void initializeSdk(Context context) {
        initialized = true;
        Log.i("AppLovinSdk", "Stand-in initialised: " + initialized + "; no ads are served.");
    }
}
