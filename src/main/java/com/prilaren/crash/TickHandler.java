/*
 * Runs on the looper it is given, the main one for AnrWatchdog, and increments the watchdog's
 * ticks for each message. AnrWatchdog compares ticks across its sleep.
 */
package com.prilaren.crash;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class TickHandler extends Handler {
    final AnrWatchdog watchdog;

    TickHandler(AnrWatchdog watchdog, Looper looper) {
        super(looper);
        this.watchdog = watchdog;
    }

    @Override
    public void handleMessage(Message msg) {
        AnrWatchdog owner = this.watchdog;
        ++owner.ticks;
    }
}
