package com.prilaren.googleanalysis;

import android.content.Context;
import android.util.Log;

/**
 * The app's analytics events. No analytics service is linked in: every event and user
 * property is written to Android's log under the tag "Analytics", once init has run.
 */
public class GoogleAnalysisManager {

    private static final String TAG = "Analytics";

    private static volatile boolean initialized;

    public static void init(Context context) {
        initialized = context != null;
        Log.i(TAG, "analytics ready for " + (context != null ? context.getPackageName() : "no context"));
    }

    public static void sendEvent(String event) {
        record("event " + event);
    }

    public static void sendEventWithParams(String event, String params) {
        record("event " + event + " params=" + params);
    }

    public static void sendEventWithLabel(String event, String param, String value) {
        record("event " + event + " " + param + "=" + value);
    }

    public static void setUserProperty(String name, String value) {
        record("user property " + name + "=" + value);
    }

    private static void record(String line) {
        if (initialized) {
            Log.i(TAG, line);
        }
    }
}
