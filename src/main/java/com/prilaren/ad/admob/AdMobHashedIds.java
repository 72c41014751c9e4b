/*
 * Holds a public, mutable static array of three fixed hex strings for other code.
 */
package com.prilaren.ad.admob;

public class AdMobHashedIds {

    public static String[] idHashes = {
            "F20990144D5EC1164420155317C031CB",
            "D9CD34EDC149A4A6E5648F8461641877",
            "BD946FAC2CAA2B676C9606CF77CB4A33",
    };

}
