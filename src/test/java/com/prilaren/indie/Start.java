package com.prilaren.indie;

import android.app.Activity;

import com.prilaren.cdnserver.CdnServer;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start command (see README): starts the app under Robolectric as Android would, screen after
 * screen, writes a screenshot of each to target/screens and prints where it stopped.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private static CdnServer cdn;

    /** The stand-in CDN runs on this machine, and the setting cdn_server points the app at it. */
    @BeforeClass
    public static void startCdn() throws Exception {
        cdn = CdnServer.start(new File("stubs/cdn"), 0);
        System.setProperty("cdn_server", cdn.baseUrl());
    }

    @AfterClass
    public static void stopCdn() {
        System.clearProperty("cdn_server");
        cdn.stop();
    }

    @Test
    public void start() throws Exception {
        AppHost.grantPermissions();
        ActivityController<? extends Activity> screen = AppHost.launch();
        int n = 1;
        while (true) {
            Activity activity = screen.get();
            AppHost.idle(1500);
            String name = n++ + "-" + activity.getClass().getSimpleName();
            System.out.println("screen: " + activity.getClass().getName() + " -> " + AppHost.screenshot(activity, name));
            ActivityController<? extends Activity> next = AppHost.follow(activity);
            if (next == null) {
                System.out.println("stopped at: " + activity.getClass().getName()
                        + (activity.isFinishing() ? " (finishing)" : "") + ", App.nativeLoaded=" + App.nativeLoaded);
                return;
            }
            screen = next;
        }
    }
}
