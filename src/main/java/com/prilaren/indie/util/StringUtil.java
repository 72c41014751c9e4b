/*
 * Looks up a string resource by id through the application context.
 */
package com.prilaren.indie.util;

import com.prilaren.indie.App;

public class StringUtil {

    public static String getString(int strId) {
        return App.appContext.getString(strId);
    }

}
