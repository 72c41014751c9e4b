/*
 * In debug builds only, records uncaught exceptions and starts the ANR watchdog. It also tracks
 * the last resumed activity in currentActivity so that ANR records can name it. Each call to
 * install chains another uncaught handler and starts another watchdog thread.
 */
package com.prilaren.crash;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

public class CrashCatcher {
    static volatile String currentActivity = null;

    /**
     * Call with the Application early; when debug is false nothing is installed.
     */
    public static void install(boolean debug, Application application){
        if(!debug){
            return;
        }
        installUncaughtHandler();
        startMonitoring(application);
    }

    private static void installUncaughtHandler(){
        try {
            // Captured before replacement so that the new handler can pass each crash on to it.
            final Thread.UncaughtExceptionHandler oldDefaultHandler =  Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread t, Throwable e) {
                    Log.e("CrashDebugger", "uncaughtException: msg="+e.getMessage()+" thread="+t.getName());
                    CrashRecorder.getInstance().recordCrash(e, null);
                    try {
                        // recordCrash only queues the write on the recorder's executor. The pause
                        // gives the write time to finish before the previous handler runs, which
                        // on Android normally ends the process. Nothing waits on the write itself,
                        // and without a previous handler the thread just ends.
                        Thread.sleep(600);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                    if(oldDefaultHandler != null){
                        oldDefaultHandler.uncaughtException(t, e);
                    }
                }
            });
        }catch (Exception e){
            Log.e("CrashDebugger", "initCrashCatcher: init crash-catcher failed");
            e.printStackTrace();
        }
    }

    private static void startMonitoring(Application application){
        //开启ANRWatchDog
        final Thread watchdogThread = new Thread(new AnrWatchdog());
        watchdogThread.start();
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Set on resume and never cleared; getCanonicalName is null for anonymous or local
                // classes, and recordAnr turns null into "".
                currentActivity = activity.getClass().getCanonicalName();
            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }
}
