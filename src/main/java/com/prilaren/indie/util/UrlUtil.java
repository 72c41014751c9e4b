/*
 * Appends a ?v= parameter holding the current time in milliseconds, so URLs differ between calls.
 */
package com.prilaren.indie.util;

public class UrlUtil {

    public static String addCacheBuster(String url) {
        return url + "?v=" + System.currentTimeMillis();
    }

}
