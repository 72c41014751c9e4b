/*
 * Wraps a broadcast receiver for screen-on and screen-off events and forwards each to an optional
 * listener. Callers set the listener, register, and later unregister with the same instance; other
 * actions are ignored.
 */
package com.prilaren.indie.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class ScreenStateReceiver {

    private Context context;
    private IntentFilter filter = null;
    private ScreenStateListener listener = null;
    /**
     * Reads the listener at each broadcast, so a listener set after registering still gets later
     * events, and a null listener simply drops them.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                if (listener != null) {
                    listener.onScreenOn();
                }
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                if (listener != null) {
                    listener.onScreenOff();
                }
            }
        }
    };

    public ScreenStateReceiver(Context context) {
        this.context = context;
        filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
    }

    public void setListener(ScreenStateListener listener) {
        this.listener = listener;
    }

    /**
     * Registration goes through the given context, so the system screen broadcasts
     * arrive. Calls with a null context do nothing.
     */
    public void register() {
        if (context != null) {
            context.registerReceiver(receiver, filter);
        }
    }

    /**
     * Must follow register, since Context.unregisterReceiver throws IllegalArgumentException for a
     * receiver that is not registered.
     */
    public void unregister() {
        if (context != null) {
            context.unregisterReceiver(receiver);
        }
    }

    public interface ScreenStateListener {
        void onScreenOn();
        void onScreenOff();
    }
}
