package com.prilaren.indie.util;

import android.os.Handler;
import android.os.Looper;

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
}
