package com.prilaren.indie.util;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.prilaren.indie.App;

import java.util.Locale;

public class LanguageUtil {

    /**
     * The installed versionCode, or 0 when it cannot be read (for example before App.onCreate).
     */
    public static int getVersionCode() {
        if (App.appContext == null) {
            return 0;
        }
        try {
            PackageInfo info = App.appContext.getPackageManager().getPackageInfo(App.appContext.getPackageName(), 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * 0 for English (any non-Chinese locale), 1 for Chinese.
     */
    public static int getLanguageType() {
        return "zh".equals(Locale.getDefault().getLanguage()) ? 1 : 0;
    }
}
