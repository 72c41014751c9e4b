package com.prilaren.indie.billing;

import com.prilaren.googleanalysis.GoogleAnalytics;

/**
 * Wrappers over GoogleAnalytics. The param variants drop an OutOfMemoryError raised while logging;
 * logEvent lets it propagate.
 */
public class AnalyticsHelper {

    public static void logEvent(String event) {
        GoogleAnalytics.sendEvent(event);
    }

    public static void logEventParams(String event, String params) {
        try {
            GoogleAnalytics.sendEventWithParams(event, params);
        } catch (OutOfMemoryError e) {
        }
    }

    public static void logUserProperty(String event, String values) {
        try {
            GoogleAnalytics.setUserProperty(event, values);
        } catch (OutOfMemoryError e) {

        }
    }

    public static void logEventWithLabel(String event, String param, String value) {
        try {
            GoogleAnalytics.sendEventWithLabel(event, param, value);
        } catch (OutOfMemoryError e) {
        }
    }
}
