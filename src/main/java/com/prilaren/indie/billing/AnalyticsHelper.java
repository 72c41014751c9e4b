/*
 * Static pass-throughs to GoogleAnalysisManager, one call per method, holding no state of their
 * own, so they can be called from anywhere once the manager is usable.
 */
package com.prilaren.indie.billing;

import com.prilaren.googleanalysis.GoogleAnalysisManager;

/**
 * Wrappers over GoogleAnalysisManager. The param variants drop an OutOfMemoryError raised while logging;
 * logEvent lets it propagate.
 */
public class AnalyticsHelper {

    public static void logEvent(String event) {
        GoogleAnalysisManager.sendEvent(event);
    }

    /**
     * The params string is forwarded unchanged, so any packing of several parameters into it is
     * agreed between the caller and the manager.
     */
    public static void logEventParams(String event, String params) {
        try {
            GoogleAnalysisManager.sendEventWithParams(event, params);
        } catch (OutOfMemoryError e) {
        }
    }

    public static void logUserProperty(String event, String values) {
        try {
            GoogleAnalysisManager.setUserProperty(event, values);
        } catch (OutOfMemoryError e) {

        }
    }

    /**
     * The event, parameter name and value go through as three separate strings, with nothing
     * checked or trimmed here.
     */
    public static void logEventWithLabel(String event, String param, String value) {
        try {
            GoogleAnalysisManager.sendEventWithLabel(event, param, value);
        } catch (OutOfMemoryError e) {
        }
    }
}
