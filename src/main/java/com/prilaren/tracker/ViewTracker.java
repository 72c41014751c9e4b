package com.prilaren.tracker;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.res.Resources;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * A local view tracker: views handed to track() have their taps written to Android's log
 * (tag "ViewTracker") with the view's id name. It watches touches without consuming them, so
 * the views' own click handling is unchanged. Nothing is sent anywhere.
 */
public class ViewTracker {

    private static final String TAG = "ViewTracker";

    private static Application application;
    private static String channel;
    private static final List<WeakReference<View>> tracked = new ArrayList<>();

    /**
     * Enables tracking. isGp only names the channel ("gp" or "other") in the log lines.
     */
    public static void init(boolean isGp, Application app) {
        application = app;
        channel = isGp ? "gp" : "other";
    }

    /**
     * Logs each tap on the view. Ignored before init or for a null view.
     */
    @SuppressLint("ClickableViewAccessibility")
    public static void track(View view) {
        if (application == null || view == null) {
            return;
        }
        final String name = nameOf(view);
        view.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                Log.i(TAG, "[" + channel + "] tap " + name);
            }
            return false;
        });
        synchronized (tracked) {
            tracked.add(new WeakReference<>(view));
        }
    }

    /**
     * Stops watching every tracked view.
     */
    public static void release() {
        synchronized (tracked) {
            for (WeakReference<View> ref : tracked) {
                View view = ref.get();
                if (view != null) {
                    view.setOnTouchListener(null);
                }
            }
            tracked.clear();
        }
    }

    private static String nameOf(View view) {
        if (view.getId() != View.NO_ID) {
            try {
                return view.getResources().getResourceEntryName(view.getId());
            } catch (Resources.NotFoundException ignored) {
            }
        }
        return view.getClass().getSimpleName();
    }
}
