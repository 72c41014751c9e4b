package com.prilaren.core;

import android.content.Context;

import com.prilaren.utils.SharedContext;

/**
 * Sets up the shared core of the libraries: the context that CdnManager, CrashRecorder,
 * AdManager and the audio library read from SharedContext.
 */
public class CoreSetup {

    /**
     * With useAppContext the application context is kept (never an Activity), otherwise the
     * context as given.
     */
    public static void init(Context context, boolean useAppContext) {
        Context app = useAppContext ? context.getApplicationContext() : null;
        SharedContext.context = app != null ? app : context;
    }
}
