/*
 * Launches the app under Robolectric and walks its start path. The launch activity must be
 * SplashActivity with the native libraries already loaded. Following the splash must open
 * MainActivity while the splash finishes. The camera home's eight listed views must then exist and
 * be visible.
 */
package com.prilaren.indie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.cerdillac.storyeffecteditor.R;
import com.prilaren.indie.activity.MainActivity;
import com.prilaren.indie.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app starts as Android starts it: App, the launcher's splash, then the camera home screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void splashOpensCameraHomeWithItsMenus() {
        AppHost.grantPermissions();
        Activity splash = AppHost.launch().get();
        assertEquals(SplashActivity.class, splash.getClass());
        assertTrue("native libraries loaded", App.nativeLoaded);
        // Half a second of idle time comes before the splash is followed, giving it time to start
        // its next screen.
        AppHost.idle(500);
        Activity main = AppHost.follow(splash).get();
        assertEquals(MainActivity.class, main.getClass());
        // Checked after following: the splash must close itself rather than stay under the camera
        // home.
        assertTrue(splash.isFinishing());
        AppHost.idle(1000);
        for (int id : new int[]{R.id.iv_menu_setting, R.id.iv_menu_gallery, R.id.iv_menu_ratio, R.id.iv_menu_more,
                R.id.iv_menu_switch, R.id.iv_effect, R.id.iv_filter, R.id.view_camera}) {
            View view = main.findViewById(id);
            assertNotNull(view);
            assertEquals(View.VISIBLE, AppHost.onMain(view::getVisibility).intValue());
        }
    }
}
