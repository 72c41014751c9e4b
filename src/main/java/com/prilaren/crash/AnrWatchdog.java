/*
 * Watches the main thread for stalls on its own endless thread. Each round posts an empty message
 * to the main looper, where TickHandler increments ticks. The thread then sleeps five seconds and
 * checks whether ticks moved. An unchanged count means the message waited the whole timeout, so
 * the main thread's stack and the resumed activity go to CrashRecorder.
 */
package com.prilaren.crash;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

final class AnrWatchdog  implements Runnable {
    @SuppressLint("HandlerLeak")
    private Handler handler;
    volatile int ticks;
    private final long timeoutMs = 5000;
    private volatile int lastReportedTick = -1;

    AnrWatchdog()
    {
        this.ticks = 0;
        //主线程looper
        this.handler = new TickHandler(this, Looper.getMainLooper());
    }

    @Override
    public void run() {
        int ticks;
        while(true){
            ticks = this.ticks;
            //往主线程的looper中发消息
            handler.sendMessage(Message.obtain());
            try {
                // Interruption is only printed, and the loop keeps running.
                //睡超时时间
                Thread.sleep(timeoutMs);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            //一段时间后看看Handler有无执行
            if (this.ticks == ticks && this.ticks != this.lastReportedTick) {
                Log.e("CrashDebugger", "run: ANR happened");
                this.lastReportedTick = this.ticks;
                Thread mainThread = Looper.getMainLooper().getThread();

                try {
                    CrashRecorder.getInstance().recordAnr(CrashCatcher.currentActivity, mainThread.getStackTrace());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
