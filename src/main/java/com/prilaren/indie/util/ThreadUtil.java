package com.prilaren.indie.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadUtil {

    /**
     * A SynchronousQueue holds no tasks, so each task goes to an idle thread or starts a new one,
     * with no upper bound. Threads beyond the 4 core threads exit after 5s idle.
     */
    private static ExecutorService executor = new ThreadPoolExecutor(
            4, Integer.MAX_VALUE, 5, TimeUnit.SECONDS,
            new SynchronousQueue<Runnable>()
    );

    private static Handler mainHandler;

    public static void runInBackground(Runnable runnable) {
        executor.execute(runnable);
    }

    /**
     * The handler is created on first use. delay is in milliseconds.
     */
    public static void runOnMainThreadDelayed(Runnable runnable, long delay) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.postDelayed(runnable, delay);
    }

    public static void runOnMainThread(Runnable runnable) {
        runOnMainThreadDelayed(runnable, 0);
    }

    /**
     * Sends message what with a CountDownLatch as its obj, and waits at most timeoutMs for the
     * handler to count it down. A message the handler's looper no longer takes is not waited for.
     */
    public static void sendAndAwait(Handler handler, int what, long timeoutMs) {
        CountDownLatch done = new CountDownLatch(1);
        if (handler.sendMessage(handler.obtainMessage(what, done))) {
            try {
                done.await(timeoutMs, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
