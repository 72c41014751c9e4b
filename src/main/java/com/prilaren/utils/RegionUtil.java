package com.prilaren.utils;

import java.util.Locale;

/**
 * Tells from the default Locale whether the user is in mainland China.
 */
public class RegionUtil {

    /**
     * True for Simplified Chinese: language "zh" with script "Hans", or with no script and a
     * country other than Taiwan, Hong Kong or Macau.
     */
    public static boolean isMainlandLanguage() {
        Locale locale = Locale.getDefault();
        if (!"zh".equals(locale.getLanguage())) {
            return false;
        }
        String script = locale.getScript();
        if (script != null && script.length() > 0) {
            return "Hans".equals(script);
        }
        String country = locale.getCountry();
        return !"TW".equals(country) && !"HK".equals(country) && !"MO".equals(country);
    }

    /**
     * True when the default Locale's country is CN.
     */
    public static boolean isMainlandRegion() {
        return "CN".equalsIgnoreCase(Locale.getDefault().getCountry());
    }
}
