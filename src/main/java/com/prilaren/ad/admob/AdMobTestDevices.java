/*
 * Holds a public static array with one fixed hex string.
 */
package com.prilaren.ad.admob;

public class AdMobTestDevices {

    public static String[] deviceHashes = {
            "e93cc82f22408b6e44bee5f7b007ad25",
    };

}
