/*
 * Keeps the app running after exceptions whose message matches known patterns, on two paths. The
 * main-thread guard runs a nested Looper.loop inside a posted task, so exceptions from main-thread
 * messages land in its catch and the loop restarts. The default uncaught handler swallows matching
 * exceptions from any thread and passes the rest to the handler that was installed before it. Both
 * paths share isIgnorableBug, which checks a list from ConfigManager and then fixed patterns,
 * logging an analytics event for most matches.
 */
package com.prilaren.indie.util;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.prilaren.indie.billing.AnalyticsHelper;
import com.prilaren.indie.billing.ConfigManager;
import com.prilaren.indie.bean.IgnoreBug;

import org.xmlpull.v1.XmlPullParserException;

public class CrashHandler {

    public static void install() {
        installMainLooperGuard();
        installUncaughtHandler();
    }

    public static void installMainLooperGuard() {
        //在消息队列中添加自定义的消息处理回调（Runnable），自定义的UI线程messageloop
        try {
            // The task runs once the main Looper reaches it and does not return while the loop
            // keeps running. A failure to post it is ignored.
            new Handler(Looper.getMainLooper()).post(CrashHandler::loopMainLooper);
        } catch (Exception e) {
        }
    }

    /**
     * Only Exception is caught, so an Error still ends the loop. A non-matching exception is
     * rethrown out of the nested loop and on to the thread's uncaught handler.
     */
    private static void loopMainLooper() {
        while (true) {
            try {
                Looper.loop();
            } catch (Exception e) {
                e.printStackTrace();
                if (isIgnorableBug(e)) {
                    continue;
                }
                throw e;
            }
        }
    }

    /**
     * Captures the previous default handler before replacing it, so exceptions that don't match
     * still reach it.
     */
    public static void installUncaughtHandler() {
        Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handleUncaught(oldHandler, t, e));
    }

    /**
     * A matching exception is only printed, so the previous handler never sees it. If there was no
     * previous handler, exceptions that don't match are dropped as well.
     */
    private static void handleUncaught(Thread.UncaughtExceptionHandler oldHandler, Thread t, Throwable e) {
        if (isIgnorableBug(e)) {
            e.printStackTrace();
        } else {
            if (oldHandler != null) {
                oldHandler.uncaughtException(t, e);
            }
        }
    }

    /**
     * An exception with a null or empty message is never ignored, and that also holds for the
     * stack-frame rule below. Rules are tried in order, and the first match decides and logs its
     * event.
     */
    private static boolean isIgnorableBug(Throwable e) {
        if (TextUtils.isEmpty(e.getMessage())) {
            return false;
        }

        // The event name shared by the analytics calls below; each rule passes its own fixed third
        // argument.
        String bugLabel = "bug捕获统计";
        String message = e.getMessage();

        // Configured substrings are checked first, so they take precedence over the fixed rules.
        IgnoreBug ignoreBug = ConfigManager.getInstance().getIgnoreBug();
        if (ignoreBug != null && ignoreBug.bugs != null) {
            for (String bug : ignoreBug.bugs) {
                if (message.contains(bug)) {
                    AnalyticsHelper.logEventWithLabel(bugLabel, message, "1.9.7");
                    return true;
                }
            }
        }

        if (message.contains("RecyclerView$SavedState")) {
            AnalyticsHelper.logEventWithLabel(bugLabel, message, "1.9.6");
            return true;
        }

        if (message.contains("String.intern()")) {
            AnalyticsHelper.logEventWithLabel(bugLabel, message, "1.9.6");
            return true;
        }

        if (message.contains("Using WebView from more than one process at once with the same data directory")) {
            AnalyticsHelper.logEventWithLabel(bugLabel, message, "1.9.6");
            return true;
        }

        if (message.contains("can't deliver broadcast")) {
            AnalyticsHelper.logEventWithLabel(bugLabel, message, "1.9.6");
            return true;
        }

        if (message.contains("is your activity running?")) {
            AnalyticsHelper.logEventWithLabel(bugLabel, message, "1.9.6");
            return true;
        }

        if (message.contains("discontinuity in the X axis")) {
            AnalyticsHelper.logEventWithLabel(bugLabel, message, "1.9.6");
            return true;
        }

        if (message.contains("gms.ads") || message.contains("gms.internal.ads")) {
            AnalyticsHelper.logEventWithLabel(bugLabel, message, "1.9.6");
            return true;
        }

        // Type-gated rules also match subclasses of the named exception type.
        if (e instanceof SecurityException
                && message.contains("tpc.googlesyndication.com ")) {
            AnalyticsHelper.logEventWithLabel(bugLabel, message, "1.9.7");
            return true;
        }

        if (e instanceof IllegalStateException
                && message.contains("WrapRelativeLayout#onMeasure()")) {
            AnalyticsHelper.logEventWithLabel(bugLabel, message, "1.9.7");
            return true;
        }

        // Looks at the top stack frame instead of the message, and logs a fixed label instead of
        // the message.
        if (e instanceof RuntimeException
                && e.getStackTrace() != null && e.getStackTrace().length > 0) {
            String stackTrace = e.getStackTrace()[0].toString();
            if (stackTrace != null && stackTrace.contains("android_webview")) {
                AnalyticsHelper.logEventWithLabel(bugLabel, "android_webview.AwDataDirLock.a", "2.0.1");
                return true;
            }
        }

        if (message.contains("The Path must start")) {
            AnalyticsHelper.logEventWithLabel(bugLabel, "PathInterceptor", "2.0.3");
            return true;
        }

        if (e instanceof IndexOutOfBoundsException && message.contains("setSpan")) {
            AnalyticsHelper.logEventWithLabel(bugLabel, "setSpan", "2.1.0");
            return true;
        }

        if (e instanceof SecurityException && message.contains("without permission not exported")) {
            AnalyticsHelper.logEventWithLabel(bugLabel, "without permission not exported", "2.1.0");
            return true;
        }

        if (e instanceof XmlPullParserException && message.contains("Corrupt XML binary file")) {
            AnalyticsHelper.logEventWithLabel(bugLabel, "Corrupt XML binary file", "2.2.0");
            return true;
        }

        if (e instanceof IllegalStateException && message.contains("already been added to the window manager")) {
            AnalyticsHelper.logEventWithLabel(bugLabel, "already been added to the window manager", "2.2.0");
            return true;
        }

        if (e instanceof RuntimeException && message.contains("SaveActivity")) {
            AnalyticsHelper.logEventWithLabel(bugLabel, "SaveActivity", "2.3.1");
            return true;
        }

        // Matches without logging any event.
        if (e instanceof RuntimeException && message.contains("getFloat of bad type")) {
            return true;
        }

        return false;
    }

}
