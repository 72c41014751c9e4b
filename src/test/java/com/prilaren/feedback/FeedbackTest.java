/*
 * Drives the feedback chat end to end through the real screens under Robolectric. A system
 * property points the app's server address at a local FeedbackServer loaded from a JSON file. One
 * server runs for the whole class and is reset before each test. Each test goes from launch
 * through splash, camera home and settings to the chat with home() and open(), which tap a view
 * and start whatever activity that tap asked for. Chat contents are read through shown(), and
 * waitFor() keeps the main looper running until a condition on those texts holds or ten seconds
 * pass.
 */
package com.prilaren.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cerdillac.storyeffecteditor.R;
import com.prilaren.feedbackserver.FeedbackServer;
import com.prilaren.indie.AppHost;
import com.prilaren.indie.activity.MainActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/** The feedback chat, reached from the camera home through the settings, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
    /**
     * Texts the server data is expected to produce or answer. Replies are matched by prefix
     * through anyStarts, so a reply may carry more text after these words.
     */
    private static final String GREETING = "Hi! Thanks for writing to us.";
    private static final String QUESTION = "The export does not finish";
    /**
     * Matched only as a prefix, so the reply passes even if the server appends further advice
     * after this sentence.
     */
    private static final String QUESTION_REPLY = "Please check that the phone has at least 500 MB free";
    private static final String KEYWORD_TEXT = "How do I get a refund for my order?";
    private static final String KEYWORD_REPLY = "Refunds are handled by Google Play";

    /**
     * One instance serves every test in the class, so state it keeps across requests must be
     * cleared by reset() before each test.
     */
    private static FeedbackServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and baseUrl() then reports the address actually
        // bound.
        server = FeedbackServer.start(new File("stubs/feedback/feedback_data.json"), 0);
        // The app reads its server address from this property, so it must be set before any
        // activity starts a request.
        System.setProperty(Constants.PROPERTY_SERVER, server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        // The property is cleared before the server stops, so nothing started later in the JVM
        // keeps pointing at a closed port.
        System.clearProperty(Constants.PROPERTY_SERVER);
        server.stop();
    }

    @Before
    public void freshServer() {
        // Resets the shared server before each test, since devices and replies recorded by one
        // test would otherwise show up in the next.
        server.reset();
    }

    @Test
    public void chatAnswersQuestionAndKeywordAndKeepsHistory() throws Exception {
        // Each step taps a view and starts the activity that tap requested, so the chat is reached
        // the same way a user reaches it.
        Activity main = home().get();
        ActivityController<? extends Activity> setting = open(main, R.id.iv_menu_setting);
        ActivityController<? extends Activity> chat = open(setting.get(), R.id.ll_feedback);
        Activity feedback = chat.get();
        assertEquals(FeedbackActivity.class, feedback.getClass());

        // Once the greeting arrives, the option item's text begins with its first question joined
        // by newlines, so a prefix match on QUESTION shows the options are bound.
        waitFor(() -> anyStarts(shown(feedback), QUESTION), "auto reply and question options");
        assertTrue(shown(feedback).get(0).startsWith(GREETING));
        // findText searches only the list's current child views, so the option must be laid out on
        // screen. If it is not, performClick on null fails inside onMain and surfaces as an
        // IllegalStateException.
        AppHost.onMain(() -> findText(feedback.findViewById(R.id.rv_messages), QUESTION).performClick());
        waitFor(() -> anyStarts(shown(feedback), QUESTION_REPLY), "question-type reply");

        // Setting the text and tapping send run in one main-thread call, so nothing can clear the
        // field between the two steps.
        AppHost.onMain(() -> {
            ((EditText) feedback.findViewById(R.id.et_input)).setText(KEYWORD_TEXT);
            return feedback.findViewById(R.id.tv_send).performClick();
        });
        waitFor(() -> anyStarts(shown(feedback), KEYWORD_REPLY), "keyword reply");
        AppHost.screenshot(feedback, "feedback_chat");

        // tv_back only finishes the activity. The controller then walks it through pause, stop and
        // destroy so the reopened chat is a new instance that must rebuild its list from stored
        // history.
        AppHost.onMain(() -> feedback.findViewById(R.id.tv_back).performClick());
        assertTrue(feedback.isFinishing());
        AppHost.onMain(() -> chat.pause().stop().destroy());
        // The chat is reopened from the same settings activity that is still alive under it.
        Activity again = open(setting.get(), R.id.ll_feedback).get();
        waitFor(() -> anyStarts(shown(again), KEYWORD_REPLY), "history after coming back");
        // Extra idle time lets any late auto reply land before counting, so a greeting sent twice
        // would be caught.
        AppHost.idle(500);
        List<String> history = shown(again);
        // startsOf gives one boolean per item, so the count of true is the number of items that
        // begin with the greeting. For example, [true, false, false, false] gives 1.
        assertEquals(1, Collections.frequency(startsOf(history, GREETING), true));
        assertTrue(history.contains(QUESTION));
        assertTrue(history.contains(KEYWORD_TEXT));
        assertTrue(anyStarts(history, QUESTION_REPLY));
    }

    @Test
    public void serverDownShowsUnreachable() throws Exception {
        // new ServerSocket(0) takes a free port and closes it at the end of the block, so nothing
        // in the test listens at the resulting address.
        String dead;
        try (ServerSocket socket = new ServerSocket(0)) {
            dead = "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
        System.setProperty(Constants.PROPERTY_SERVER, dead);
        try {
            Activity main = home().get();
            Activity feedback = open(open(main, R.id.iv_menu_setting).get(), R.id.ll_feedback).get();
            String unreachable = feedback.getString(R.string.feedback_service_unreachable);
            // Polls the latest toast text, since the failed request reports back asynchronously.
            waitFor(() -> unreachable.equals(ShadowToast.getTextOfLatestToast()), "unreachable toast");
            assertFalse(anyStarts(shown(feedback), GREETING));
        } finally {
            // Restores the shared server's address even when an assertion fails, so later tests in
            // the class reach it again.
            System.setProperty(Constants.PROPERTY_SERVER, server.baseUrl());
        }
    }

    @Test
    public void homeBadgeShowsOperatorReply() throws Exception {
        ActivityController<? extends Activity> first = home();
        TextView badge = first.get().findViewById(R.id.tv_unread);
        // The home screen's unread request registers the device with the server. Waiting for a
        // recorded device shows that request has completed.
        waitFor(() -> !server.devices().isEmpty(), "unread request");
        AppHost.idle(300);
        // With no operator reply yet, the badge must stay hidden.
        assertEquals(View.GONE, (int) AppHost.onMain(badge::getVisibility));

        // Replies to the first device the server recorded, which is the one this test's app used,
        // since reset() cleared earlier devices.
        server.reply(server.devices().iterator().next(), "We found the cause; it is fixed in the next update.");
        // The first home is destroyed and a new one launched, so the unread count is fetched again
        // by a fresh screen.
        AppHost.onMain(() -> first.pause().stop().destroy());
        Activity main = home().get();
        TextView again = main.findViewById(R.id.tv_unread);
        waitFor(() -> AppHost.onMain(again::getVisibility) == View.VISIBLE, "unread badge");
        assertEquals("1", AppHost.onMain(() -> again.getText().toString()));
    }

    // ---------------------------------------------------------------------------------------

    /** launch → splash → camera home. */
    private static ActivityController<? extends Activity> home() {
        // Permissions are granted before launch so the screens do not stop at permission prompts.
        AppHost.grantPermissions();
        Activity splash = AppHost.launch().get();
        // The splash is given time to forward to the next screen before follow() looks for the
        // intent it started.
        AppHost.idle(500);
        ActivityController<? extends Activity> main = AppHost.follow(splash);
        assertNotNull(main);
        assertEquals(MainActivity.class, main.get().getClass());
        // Lets the camera home finish its own start-up work, including its first server request,
        // before the caller acts on it.
        AppHost.idle(1000);
        return main;
    }

    /** Taps the view and starts the activity it opened. */
    private static ActivityController<? extends Activity> open(Activity from, int viewId) {
        // The click runs on the main thread. follow() then retries for up to about three seconds
        // until the tapped screen has started an activity.
        AppHost.onMain(() -> from.findViewById(viewId).performClick());
        ActivityController<? extends Activity> next = AppHost.follow(from);
        assertNotNull("nothing opened", next);
        return next;
    }

    /** The text of each chat item as the list binds it; an option item gives its questions, one per line. */
    private static List<String> shown(Activity feedback) {
        // Each position gets a new holder bound on the spot rather than the list's visible
        // children, so items scrolled off screen are read too.
        return AppHost.onMain(() -> {
            RecyclerView list = feedback.findViewById(R.id.rv_messages);
            @SuppressWarnings("unchecked")
            RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
            List<String> texts = new ArrayList<>();
            for (int i = 0; i < adapter.getItemCount(); i++) {
                RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
                adapter.bindViewHolder(holder, i);
                List<String> parts = new ArrayList<>();
                collect(holder.itemView, parts);
                texts.add(String.join("\n", parts));
            }
            return texts;
        });
    }

    /**
     * Depth-first, in child order, so an item's texts come out in layout order. A TextView is not
     * searched further, and groups hold no text of their own.
     */
    private static void collect(View view, List<String> parts) {
        if (view instanceof TextView) {
            parts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), parts);
            }
        }
    }

    /**
     * Returns the first view in depth-first order whose text equals the given text exactly, or
     * null when none does.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * True when at least one text begins with the prefix. It is false for an empty list.
     */
    private static boolean anyStarts(List<String> texts, String prefix) {
        return startsOf(texts, prefix).contains(true);
    }

    private static List<Boolean> startsOf(List<String> texts, String prefix) {
        List<Boolean> starts = new ArrayList<>();
        for (String text : texts) {
            starts.add(text.startsWith(prefix));
        }
        return starts;
    }

    /** Lets the app run until the condition holds, 10 s at most. */
    private static void waitFor(Callable<Boolean> condition, String what) throws Exception {
        // The ten-second limit is wall-clock time, while idle() advances the main looper's own
        // clock.
        long end = System.currentTimeMillis() + 10_000;
        // The condition is checked before the deadline, so a condition that holds on the last
        // round still passes.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // Idling runs queued main-thread work, and the short real sleep gives background
            // threads, such as network calls, time to post their results.
            AppHost.idle(100);
            Thread.sleep(50);
        }
    }
}
