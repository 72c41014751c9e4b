package com.prilaren.utils;

import android.content.Context;

/**
 * The process-wide application context shared by the library code (CDN, crash records, ads,
 * audio library). AppBootstrap and CoreSetup set it at startup; readers expect it non-null
 * after that.
 */
public class SharedContext {

    public static Context context;
}
