/*
 * Runs the crash catcher under Robolectric; NAME_ASCENDING makes a_ run before b_. The first test
 * launches the app with CRASH_DEBUG on, throws uncaught exceptions on background threads, blocks
 * the main thread to make a stall, then checks in CrashBrowseActivity that crashes are grouped
 * with counts, can be resolved, show their trace, and that the stall sits under the ANR tab. It
 * then drops the recorder's static instance and checks the resolved state is read back. The second
 * test checks that install(false) changes neither the default uncaught handler nor the active
 * thread count.
 */
package com.prilaren.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cerdillac.storyeffecteditor.BuildConfig;
import com.cerdillac.storyeffecteditor.R;
import com.prilaren.crash.acitivity.CrashBrowseActivity;
import com.prilaren.indie.AppHost;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The crash catcher records crashes and stalls of the running app; the browser lists and resolves them. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CrashCatcherTest {

    /**
     * The exception escapes a fresh thread and so reaches the default uncaught handler; join
     * ensures the thread has ended before the next step.
     */
    private static void crashInBackground(String message) throws InterruptedException {
        Thread thread = new Thread(() -> {
            throw new IllegalStateException(message);
        });
        thread.start();
        thread.join();
    }

    /**
     * Runs probe on the main thread up to 200 times, 100 ms apart (about 20 s); null means not
     * yet, and the first non-null value is returned.
     */
    private static <T> T waitFor(Callable<T> probe) throws Exception {
        for (int i = 0; i < 200; i++) {
            T value = AppHost.onMain(probe);
            if (value != null) {
                return value;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }

    /** The rows the browser's list shows: name text of each, in order; null until the list is filled. */
    private static String rows(Activity browser) {
        // A list with no adapter yet gives null, which waitFor treats as not ready.
        RecyclerView list = browser.findViewById(R.id.rv_list);
        if (list.getAdapter() == null) {
            return null;
        }
        // A fixed 480 x 4000 layout makes every row a child, so all of them are read. Each row
        // adds name, 'x', count and ';', e.g. "java.lang.IllegalStateExceptionx2;".
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            names.append(((TextView) row.findViewById(R.id.tv_exception_name)).getText())
                    .append('x').append(((TextView) row.findViewById(R.id.tv_count)).getText()).append(';');
        }
        return names.toString();
    }

    private static String rowsAfterTab(Activity browser, int tab, String expected) throws Exception {
        AppHost.onMain(() -> browser.findViewById(tab).performClick());
        // Waits until the rows after the tab click equal expected exactly.
        return waitFor(() -> {
            String rows = rows(browser);
            return rows != null && rows.equals(expected) ? rows : null;
        });
    }

    @Test
    public void a_crashesAndStallsAreRecordedAndResolvedInTheBrowser() throws Exception {
        // The catcher is expected to be active in this build.
        assertTrue(BuildConfig.CRASH_DEBUG);
        AppHost.grantPermissions();
        Activity splash = AppHost.launch().get();
        AppHost.idle(300);
        AppHost.follow(splash);

        crashInBackground("first");
        crashInBackground("first");
        // The pause makes "second" come after both "first" crashes.
        Thread.sleep(50);
        crashInBackground("second");
        AppHost.onMain(() -> {
            // Blocking the main thread for 11 s is the stall later listed under the ANR tab.
            Thread.sleep(11_000);
            return null;
        });

        Application app = RuntimeEnvironment.getApplication();
        Activity browser = AppHost.start(new Intent(app, CrashBrowseActivity.class)).get();
        String crash = IllegalStateException.class.getName();
        // The single "second" crash is listed above the two "first" ones, which share one row with
        // count 2.
        assertEquals(crash + "x1;" + crash + "x2;", waitFor(() -> rows(browser)));

        // Marking the older one resolved moves it to the resolved tab.
        AppHost.onMain(() -> ((RecyclerView) browser.findViewById(R.id.rv_list)).getChildAt(1)
                .findViewById(R.id.cb_resolve).performClick());
        // Resolving row 1 leaves only the x1 row in the unresolved list.
        waitFor(() -> (crash + "x1;").equals(rows(browser)) ? true : null);
        rowsAfterTab(browser, R.id.tv_resolved, crash + "x2;");
        assertTrue(AppHost.onMain(() -> ((CheckBox) ((RecyclerView) browser.findViewById(R.id.rv_list))
                .getChildAt(0).findViewById(R.id.cb_resolve)).isChecked()));

        // Its dialog shows the whole trace.
        AppHost.onMain(() -> ((RecyclerView) browser.findViewById(R.id.rv_list)).getChildAt(0)
                .findViewById(R.id.ll_exception_content).performClick());
        String log = AppHost.onMain(() -> ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_crash_log))
                .getText().toString());
        // The trace holds the message and the throwing method's name.
        assertTrue(log, log.contains("first") && log.contains("crashInBackground"));

        // The stall is listed under the ANR tab.
        AppHost.onMain(() -> browser.findViewById(R.id.tv_anr_unresolved).performClick());
        // The ANR list is ready once it is non-empty and holds no crash row.
        String anr = waitFor(() -> {
            String rows = rows(browser);
            return rows != null && !rows.isEmpty() && !rows.contains(crash) ? rows : null;
        });
        assertTrue(anr, anr.startsWith("com.prilaren.indie.activity.MainActivity"));

        // After a restart (a new recorder reading the file), the resolved one is still resolved.
        Thread.sleep(500);
        Field instance = CrashRecorder.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // instance is static, so a null target clears it; the next browser then gets a new
        // recorder that loads the saved records.
        instance.set(null, null);
        Activity again = AppHost.start(new Intent(app, CrashBrowseActivity.class)).get();
        // The list is filled before switching tabs.
        waitFor(() -> rows(again));
        rowsAfterTab(again, R.id.tv_resolved, crash + "x2;");
    }

    @Test
    public void b_withTheSwitchOffNothingIsInstalled() {
        // The handler and thread count are taken before install(false); equal values after show it
        // set no handler and left the thread count unchanged.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        int threads = Thread.activeCount();
        CrashCatcher.install(false, RuntimeEnvironment.getApplication());
        assertSame(before, Thread.getDefaultUncaughtExceptionHandler());
        assertEquals(threads, Thread.activeCount());
    }
}
