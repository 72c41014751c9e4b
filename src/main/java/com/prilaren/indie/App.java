/*
 * Loads the FFmpeg and OpenCV native libraries when the class is first loaded. onCreate then sets
 * global state, installs crash handling, starts the shared SDKs and tracking, and hands slower
 * setup to a background thread. nativeLoaded is the single gate for native work: it starts as the
 * static loader's result, is cleared if shader setup throws, and initFFMPEG runs only while it is
 * still true. getResources and the memory callbacks keep text at a fixed scale and pass memory
 * pressure on to Glide.
 */
package com.prilaren.indie;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import androidx.multidex.MultiDexApplication;

import com.bumptech.glide.Glide;
import com.cerdillac.storyeffecteditor.BuildConfig;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.prilaren.AppBootstrap;
import com.prilaren.BootConfig;
import com.prilaren.cdn.CdnRegion;
import com.prilaren.crash.CrashCatcher;
import com.prilaren.tracker.ViewTracker;
import com.prilaren.feedback.AppVersion;
import com.prilaren.indie.billing.BillingManager;
import com.prilaren.indie.billing.ConfigManager;
import com.prilaren.indie.billing.MediaFiles;
import com.prilaren.indie.status.StatusStore;
import com.prilaren.indie.util.CpuUtil;
import com.prilaren.indie.util.CrashHandler;
import com.prilaren.indie.util.ThreadUtil;
import com.prilaren.utils.EncryptShaderUtil;

public class App extends MultiDexApplication {
    /**
     * Set at the start of onCreate; any code that reads it earlier, such as StatusStore's
     * constructor, sees null.
     */
    public static Context appContext;

    /**
     * Derived from AppMode.CURRENT; with CURRENT set to DISABLED it is false.
     */
    public static boolean isGpVersion;

    /**
     * 应用内是否支持FFMPEG相关Native功能
     */
    public static boolean nativeLoaded;

    // Used to load the 'native-lib' library on application startup.
    static {
        // Libraries load in the listed order with native-lib last. Any Error, such as an
        // UnsatisfiedLinkError, stops the sequence and leaves nativeLoaded false, while libraries
        // loaded before the failure stay loaded.
        try {
            System.loadLibrary("avcodec-57");
            System.loadLibrary("avfilter-6");
            System.loadLibrary("avutil-55");
            System.loadLibrary("swresample-2");
            System.loadLibrary("avformat-57");
            System.loadLibrary("opencv_java4");
            System.loadLibrary("native-lib");
            nativeLoaded = true;
        } catch (Error e) {
            nativeLoaded = false;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();

        isGpVersion = AppMode.CURRENT == AppMode.ENABLED;

        CrashHandler.install();
        CrashCatcher.install(BuildConfig.CRASH_DEBUG, this);

        // Crashlytics collection is switched off only when isGpVersion is true.
        if (isGpVersion) {
            //调用FirebaseCrashlytics.getInstance().recordException(e)上报的异常
            //不会出现在Crashlytics面板里
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false);
        }

        AppBootstrap.init(appContext, new BootConfig("",
                "YOUR_ADMOB_AD_UNIT_ID",
                "",
                "YOUR_FACEBOOK_PLACEMENT_ID",
                true,
                true,
                false,
                "YOUR_ADMOB_APP_ID",
                "YOUR_SERVICE_KEY_1",
                "YOUR_SERVICE_KEY_2",
                CdnRegion.LTS,
                AppVersion.VERSION_GP
        ));

        // An Error thrown here also clears nativeLoaded, so initFFMPEG below is skipped.
        try {
            EncryptShaderUtil.instance.init(appContext, true);
        } catch (Error e) {
            nativeLoaded = false;
        }

        // 在后台初始化相关SDK
        initInBackground();

        // 初始化FFMPEG
        if (nativeLoaded) {
            initFFMPEG();
        }

        // 初始化数据上报
        ViewTracker.init(isGpVersion, this);
    }

    /*
     * 应用相关基础配置在后台执行
     * */
    private void initInBackground() {
        ThreadUtil.runInBackground(App::initBackgroundTasks);
    }

    /*
     * 在后台线程执行应用相关配置与SDK的初始化
     * */
    private static void initBackgroundTasks() {
        // The count is read before it is incremented, so AppState.launchCount holds the number of
        // earlier launches: 0 on a first launch, 3 on the fourth. Until this task runs, AppState
        // keeps its initial -1.
        AppState.launchCount = StatusStore.getInstance().getLaunchCount(0);
        StatusStore.getInstance().incrementLaunchCount();
        MediaFiles.clearTempDir();
        // config
        ConfigManager.getInstance().initialize();
        // billing
        BillingManager.init(appContext);
        // CPU
        CpuUtil.init();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Passes the trim level to Glide so its memory caches shrink to match.
        Glide.get(this).trimMemory(level);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Glide.get(this).clearMemory();
    }

    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        Configuration cfg = resources.getConfiguration();
        // Forces fontScale back to 1 so the system font-size setting does not enlarge text; once
        // updated, later calls see 1 and skip the update.
        if (cfg.fontScale != 1) { // 非默认值
            cfg.fontScale = 1; // 设置默认值
            resources.updateConfiguration(cfg, resources.getDisplayMetrics());
        }
        return resources;
    }

    /**
     * 初始化FFMPEG
     */
    private native void initFFMPEG();
}
