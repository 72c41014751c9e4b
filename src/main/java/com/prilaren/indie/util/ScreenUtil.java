/*
 * Screen size and unit conversions through the application context, with screen width and height
 * measured once and then cached.
 */
package com.prilaren.indie.util;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.prilaren.indie.App;

public class ScreenUtil {
    /**
     * Captured when the class loads, so App.appContext must be set before ScreenUtil is first
     * used.
     */
    private static final Context appContext = App.appContext;
    /**
     * Zero marks a value as not measured; after the first reading, later rotation or resizing is
     * not reflected.
     */
    private static int cachedWidth;
    private static int cachedHeight;

    /**
     * Adding 0.5 before truncation rounds positive values to nearest; e.g. 10 dp at density 2.75
     * gives 28.
     */
    public static int dp2px(float dpValue) {
        final float scale = appContext.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    public static int sp2px(float spValue) {
        final float scale = appContext.getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * scale + 0.5f);
    }

    public static int getScreenHeight() {
        if (cachedHeight == 0) {
            cachedHeight = getDisplayMetrics2().heightPixels;
        }
        return cachedHeight;
    }

    public static int getScreenWidth() {
        if (cachedWidth == 0) {
            cachedWidth = getDisplayMetrics2().widthPixels;
        }
        return cachedWidth;
    }

    /**
     * On API 17 and later, getRealMetrics includes system decoration areas such as the navigation
     * bar.
     */
    public static int getRealScreenHeight() {
        WindowManager windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        if (Build.VERSION.SDK_INT >= 17) {
            display.getRealMetrics(displayMetrics);
        } else {
            display.getMetrics(displayMetrics);
        }
        return displayMetrics.heightPixels;
    }

    public static DisplayMetrics getDisplayMetrics2() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
        // Without a window manager the metrics stay zero, which leaves the size caches unset.
        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(displayMetrics);
        }
        return displayMetrics;
    }

    /**
     * Truncates; e.g. 1080 px at density 2.75 gives 392 dp.
     */
    public static int getScreenWidthDp() {
        WindowManager wm = (WindowManager) App.appContext.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        float density = dm.density;
        int widthPixels = dm.widthPixels;
        return (int) (widthPixels / density);
    }

}
