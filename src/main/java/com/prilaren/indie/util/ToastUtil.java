/*
 * Shows short or long toasts by posting to the main thread, where one lazily created Toast is
 * reused with new text and duration on each call.
 */
package com.prilaren.indie.util;

import android.widget.Toast;

import com.prilaren.indie.App;

import me.drakeet.support.toast.ToastCompat;

public class ToastUtil {

    private static Toast toast;

    public static Toast createToast() {
        return ToastCompat.makeText(App.appContext, "", Toast.LENGTH_SHORT);
    }

    public static void showShort(String text) {
        ThreadUtil.runOnMainThread(() -> doShowShort(text));
    }

    private static void doShowShort(String text) {
        if (toast == null) {
            toast = createToast();
        }
        toast.setText(text);
        // Duration is set on every call because the shared toast may still carry the long setting.
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }

    public static void showLong(String text) {
        ThreadUtil.runOnMainThread(() -> doShowLong(text));
    }

    private static void doShowLong(String text) {
        if (toast == null) {
            toast = createToast();
        }
        toast.setText(text);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();
    }
}
