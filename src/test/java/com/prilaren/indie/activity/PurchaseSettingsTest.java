/*
 * Drives the app under Robolectric from the splash screen to the camera home screen, then through
 * the purchase, subscription-info, settings, rating, sharing and save screens. It checks views,
 * started intents, toasts, dialogs and the billing preferences. One CDN server is started for the
 * whole class, and its address is published as a system property before any test launches the app.
 * After every test the store's owned purchases, the billing key and the unlock flags are reset.
 * The helpers touch views only through AppHost.onMain. waitFor polls because the app's start-up
 * config and billing restore finish in the background.
 */
package com.prilaren.indie.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.cerdillac.storyeffecteditor.R;
import com.prilaren.cdnserver.CdnServer;
import com.prilaren.feedback.FeedbackActivity;
import com.prilaren.indie.App;
import com.prilaren.indie.AppHost;
import com.prilaren.indie.billing.BillingManager;
import com.prilaren.indie.billing.ConfigManager;
import com.prilaren.indie.dialog.RateDialog;
import com.prilaren.indie.dialog.TipDialog;
import com.prilaren.indie.media.render.ShotCallback;
import com.prilaren.indie.status.StatusStore;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.concurrent.Callable;

/**
 * Purchase screen, subscription info, settings, rating, sharing and ads, reached as a user reaches
 * them from the camera home screen. The store is the billing stand-in (unpaid); only the test
 * that says so makes it paid. The CDN stand-in answers the config checks the rate prompts wait for.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseSettingsTest {
    /**
     * Captured once at class load, so unpaidStore can put back the key that the
     * signed-subscription test replaces with its own generated one.
     */
    private static final String PLACEHOLDER_KEY = BillingManager.publicKey;
    /**
     * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000. Starting from 24L makes the product
     * and its multiples, such as 7 * DAY, long arithmetic.
     */
    private static final long DAY = 24L * 3600 * 1000;
    /**
     * Static, because the JUnit class hooks that start and stop it are static and run once for all
     * tests.
     */
    private static CdnServer server;

    @BeforeClass
    public static void startCdn() throws Exception {
        // Serves the files under stubs/cdn. The address the tests use is read back from baseUrl
        // rather than built from the port argument.
        server = CdnServer.start(new File("stubs/cdn"), 0);
        // Set before any test starts the app, so the app's config requests see it from the first
        // launch.
        System.setProperty("cdn_server", server.baseUrl());
    }

    @AfterClass
    public static void stopCdn() {
        // Undone in reverse order of startCdn: the property goes first, then the server stops.
        System.clearProperty("cdn_server");
        server.stop();
    }

    @After
    public void unpaidStore() {
        // Empties both purchase lists the billing client reports, so the next test starts against
        // a store where nothing is owned.
        BillingClient.testOwnedInApp.clear();
        BillingClient.testOwnedSubs.clear();
        // Puts back the key that purchase signatures are checked against.
        BillingManager.publicKey = PLACEHOLDER_KEY;
        // Runs after the store lists and key are back, so nothing the finished test unlocked
        // carries into the next test in the same JVM.
        BillingManager.lockAll();
    }

    @Test
    public void buyingEachPlanEndsUnpaidAndItemsStayLocked() {
        Activity main = startMain();
        Activity vip = open(main, R.id.iv_menu_vip).get();
        assertEquals(VipActivity.class, vip.getClass());
        // The home menu opens the purchase screen with type 9; the settings rows send 10 and 11.
        assertEquals(9, vip.getIntent().getIntExtra("type", -1));
        // Prices from price_config.
        assertEquals("$3.99", text(vip, R.id.tv_monthly_price));
        assertEquals("$19.99", text(vip, R.id.tv_yearly_price));
        assertEquals("$19.99", text(vip, R.id.tv_onetime_price));
        // Lets the screen finish its posted setup before checking which plan starts selected.
        AppHost.idle(100);
        assertTrue("monthly preselected", AppHost.onMain(() -> vip.findViewById(R.id.ll_sub_monthly).isSelected()));

        // Monthly, yearly and one-time rows in turn, each followed by the confirm button.
        for (int plan : new int[]{R.id.ll_sub_monthly, R.id.ll_sub_yearly, R.id.ll_pur_onetime}) {
            // Cleared so getTextOfLatestToast can only return this attempt's toast.
            ShadowToast.reset();
            click(vip, plan);
            click(vip, R.id.ll_confirm);
            AppHost.idle(100);
            assertEquals("fail", ShadowToast.getTextOfLatestToast());
            assertFalse(vip.isFinishing());
        }
        assertFalse(BillingManager.vipUnlocked);
        assertFalse(BillingManager.proUnlocked);
        assertFalse(BillingManager.subscribed);
        // The key exists but holds no SKU. Null would mean the start-up restore never wrote it.
        assertEquals("", billingPrefs().getString("unlocked_skus", null));
    }

    @Test
    public void ownedSubscriptionSignedByTheStoreUnlocksOnTheNextStart() throws Exception {
        // Lets the app's own background start finish before the test calls init itself.
        awaitAppStart();
        // A fresh RSA pair. The X.509-encoded public half, in Base64, becomes the key that
        // purchases must verify against.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        BillingManager.publicKey = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
        // purchaseState 1 marks the subscription as purchased, and acknowledged is already true.
        String json = "{\"productId\":\"com.cerdillac.storyeffecteditor.yearly\",\"purchaseToken\":\"t1\","
                + "\"purchaseState\":1,\"acknowledged\":true}";

        // Signed with another key: the next start drops it and stays locked.
        BillingClient.testOwnedSubs.add(new Purchase(json, sign(json, KeyPairGenerator.getInstance("RSA").generateKeyPair())));
        // Calling init again plays the part of the next app start.
        BillingManager.init(App.appContext);
        assertFalse(BillingManager.vipUnlocked);
        assertFalse(BillingManager.subscribed);

        // Cleared first, so only the correctly signed copy is reported this time.
        BillingClient.testOwnedSubs.clear();
        BillingClient.testOwnedSubs.add(new Purchase(json, sign(json, keys)));
        // The next start: the app's start-up billing step restores what the store reports on connect.
        BillingManager.init(App.appContext);
        assertTrue(BillingManager.vipUnlocked);
        assertTrue(BillingManager.proUnlocked);
        assertTrue(BillingManager.subscribed);
        // Stored as a comma followed by the SKU, appended to the empty list written at start-up.
        assertEquals(",com.cerdillac.storyeffecteditor.yearly", billingPrefs().getString("unlocked_skus", null));

        Activity main = startMain();
        // A paid user no longer sees the menu entry for the purchase screen.
        assertEquals(View.GONE, visibility(main, R.id.iv_menu_vip));
        Activity setting = open(main, R.id.iv_menu_setting).get();
        assertEquals(View.VISIBLE, visibility(setting, R.id.tv_pro_user_title));
        assertEquals(View.GONE, visibility(setting, R.id.tv_join));
        // INVISIBLE keeps the banner's space empty for a pro user, where a non-pro user gets
        // VISIBLE.
        assertEquals(View.INVISIBLE, visibility(setting, R.id.adBanner));
    }

    @Test
    public void rateUsGivesASevenDayTrialWhenTheLuckyNumberIsBelowTheRate() throws Exception {
        awaitAppStart();
        // The review panel waits for the version check, so the check must be done before the
        // screen opens.
        awaitVersionChecked();
        // Clears the rated and save-count state that earlier tests left behind.
        resetStatus();
        // Above the configured rate (30): no review panel.
        billingPrefs().edit().putInt("luckyNum", 50).commit();
        Activity main = startMain();
        Activity vip = open(main, R.id.iv_menu_vip).get();
        assertEquals(View.GONE, visibility(vip, R.id.rl_review_panel));
        click(vip, R.id.iv_back);
        assertTrue(vip.isFinishing());

        // 10 is below 30, so this time the panel shows.
        billingPrefs().edit().putInt("luckyNum", 10).commit();
        ActivityController<? extends Activity> controller = open(main, R.id.iv_menu_vip);
        Activity review = controller.get();
        assertEquals(View.VISIBLE, visibility(review, R.id.rl_review_panel));
        click(review, R.id.tv_go_review);
        // Tapping the review button starts a view intent for this package's store page.
        Intent store = shadowOf(review).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + review.getPackageName(), store.getDataString());
        assertTrue(StatusStore.getInstance().isRated());
        // Rating marks the status only; the trial is granted when the user returns.
        assertFalse("no trial before coming back", BillingManager.vipUnlocked);

        // The user leaves for the store page and comes back.
        AppHost.onMain(() -> controller.pause().stop().restart().start().resume());
        Dialog thanks = AppHost.onMain(ShadowDialog::getLatestDialog);
        assertTrue(thanks instanceof TipDialog && thanks.isShowing());
        assertTrue(BillingManager.vipUnlocked);
        // The trial is seven days long.
        assertEquals(7, billingPrefs().getInt("vip_free_days", 0));
        // Kept to prove that later returns do not restart the trial clock.
        long started = billingPrefs().getLong("free_trial_time", 0);
        // Later visits away and back neither thank again nor restart the trial clock.
        AppHost.onMain(() -> {
            thanks.dismiss();
            return null;
        });
        // Lets the dismissal be processed before the next return is simulated.
        AppHost.idle(50);
        AppHost.onMain(() -> controller.pause().stop().restart().start().resume());
        // The latest dialog is still the dismissed thank-you, so no second one was shown.
        assertFalse(AppHost.onMain(() -> ShadowDialog.getLatestDialog().isShowing()));
        assertEquals(started, billingPrefs().getLong("free_trial_time", 0));

        // Six days later the next start keeps the trial; at seven days it has ended.
        billingPrefs().edit().putLong("free_trial_time", started - 6 * DAY).commit();
        BillingManager.init(App.appContext);
        assertTrue(BillingManager.vipUnlocked);
        // Back-dated by 604,800,000 ms, exactly seven days, the trial counts as over.
        billingPrefs().edit().putLong("free_trial_time", started - 7 * DAY).commit();
        BillingManager.init(App.appContext);
        assertFalse(BillingManager.vipUnlocked);
        assertFalse(BillingManager.proUnlocked);
        // A trial is given once: the panel does not come back.
        Activity again = open(main, R.id.iv_menu_vip).get();
        assertEquals(View.GONE, visibility(again, R.id.rl_review_panel));
    }

    @Test
    public void purchaseTipLinksOpenSubscriptionInfoAndFeedback() {
        Activity vip = open(startMain(), R.id.iv_menu_vip).get();
        TextView tip = vip.findViewById(R.id.tv_sub_tip);
        // Read on the main thread and cast, because the text carries spans.
        Spanned text = (Spanned) AppHost.onMain(tip::getText);
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        String[] expected = {SubInfoActivity.class.getName(), FeedbackActivity.class.getName()};
        for (int i = 0; i < 2; i++) {
            ClickableSpan link = links[i];
            AppHost.onMain(() -> {
                link.onClick(tip);
                return null;
            });
            // getNextStartedActivity consumes the intent, so each round sees only the activity its
            // own link started.
            assertEquals(expected[i], shadowOf(vip).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void subscriptionInfoShowsTheTermsWithBoldPartsAndLinks() {
        Activity setting = open(startMain(), R.id.iv_menu_setting).get();
        Activity info = open(setting, R.id.ll_sub_info).get();
        assertEquals(SubInfoActivity.class, info.getClass());
        TextView tv = info.findViewById(R.id.tv_sub_info);
        // The terms appear after the screen opens, so the test polls until they are present.
        waitFor("terms shown", () -> tv.getText().toString().contains("Payment is charged"));
        Spanned text = (Spanned) AppHost.onMain(tv::getText);
        String s = text.toString();
        assertTrue(s.startsWith("Subscription information\nPayment is charged"));
        String bold = "renews automatically unless it is cancelled at least 24 hours before the end of the current period";
        // Querying one character at the phrase's start finds any style span that covers it.
        StyleSpan[] boldSpans = text.getSpans(s.indexOf(bold), s.indexOf(bold) + 1, StyleSpan.class);
        assertEquals(1, boldSpans.length);
        assertEquals(Typeface.BOLD, boldSpans[0].getStyle());
        // The bold span ends exactly at the phrase's end, not beyond it.
        assertEquals(s.indexOf(bold) + bold.length(), text.getSpanEnd(boldSpans[0]));
        // The heading at index 0 carries its own style span.
        assertEquals(1, text.getSpans(0, 1, StyleSpan.class).length);

        String url = "https://example.com/terms";
        // Same one-character query, at the start of the link text.
        ClickableSpan[] links = text.getSpans(s.indexOf(url), s.indexOf(url) + 1, ClickableSpan.class);
        assertEquals(1, links.length);
        AppHost.onMain(() -> {
            links[0].onClick(tv);
            return null;
        });
        Intent view = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The link opens the same address it displays.
        assertEquals(url, view.getDataString());
    }

    @Test
    public void settingsOpenFeedbackRateShareProAndSubscriptionInfo() {
        awaitAppStart();
        resetStatus();
        Activity setting = open(startMain(), R.id.iv_menu_setting).get();
        assertEquals(SettingActivity.class, setting.getClass());
        // Non-pro: the banner area is kept, and no ad is put in it.
        assertEquals(View.VISIBLE, visibility(setting, R.id.adBanner));
        assertEquals(0, ((ViewGroup) setting.findViewById(R.id.adBanner)).getChildCount());

        click(setting, R.id.ll_feedback);
        assertEquals(FeedbackActivity.class.getName(), next(setting).getComponent().getClassName());

        click(setting, R.id.ll_rate);
        assertEquals("market://details?id=" + setting.getPackageName(), next(setting).getDataString());
        assertTrue(StatusStore.getInstance().isRated());

        click(setting, R.id.ll_share);
        Intent chooser = next(setting);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=" + setting.getPackageName()));

        click(setting, R.id.rl_join);
        Intent join = next(setting);
        assertEquals(VipActivity.class.getName(), join.getComponent().getClassName());
        // The join row sends type 10 and the watermark row sends 11, where the home menu sent 9.
        assertEquals(10, join.getIntExtra("type", -1));
        click(setting, R.id.ll_remove_watermark);
        assertEquals(11, next(setting).getIntExtra("type", -1));
        click(setting, R.id.ll_sub_info);
        assertEquals(SubInfoActivity.class.getName(), next(setting).getComponent().getClassName());
    }

    @Test
    public void ratePromptAfterSavingAPhotoOpensTheStorePage() throws Exception {
        awaitAppStart();
        awaitVersionChecked();
        resetStatus();
        Activity main = startMain();
        // The shutter tap sets the renderer's shot callback, which deliverCameraFrame then calls.
        click(main, R.id.view_shoot);
        deliverCameraFrame(main.findViewById(R.id.view_camera));
        // The done button exists only once the delivered frame has been handled, so the test polls
        // for it.
        View done = waitFor("photo taken", () -> main.findViewById(R.id.iv_photo_done));
        AppHost.onMain(done::performClick);
        Activity save = AppHost.follow(main).get();
        assertEquals(SaveActivity.class, save.getClass());

        // After the (never shown) interstitial the save flow goes on to the rate prompt.
        Dialog rate = waitFor("rate prompt", () -> ShadowDialog.getLatestDialog() instanceof RateDialog
                && ShadowDialog.getLatestDialog().isShowing() ? ShadowDialog.getLatestDialog() : null);
        // Counted from the zero that resetStatus left.
        assertEquals(1, StatusStore.getInstance().getSaveCount());
        assertEquals(View.VISIBLE, visibility(save, R.id.adBanner));
        assertEquals(0, ((ViewGroup) save.findViewById(R.id.adBanner)).getChildCount());
        // The five-star button must close the prompt and open the store page.
        AppHost.onMain(() -> rate.findViewById(R.id.fivestar).performClick());
        assertFalse(rate.isShowing());
        assertEquals("market://details?id=" + save.getPackageName(), next(save).getDataString());
        assertTrue(StatusStore.getInstance().isRated());
    }

    // --- helpers shared by the tests ---

    private static Activity startMain() {
        // Launches the splash screen and follows it to the screen it starts. The idle periods let
        // each screen run its posted work before the caller touches it.
        awaitAppStart();
        AppHost.grantPermissions();
        Activity splash = AppHost.launch().get();
        AppHost.idle(500);
        Activity main = AppHost.follow(splash).get();
        AppHost.idle(1000);
        return main;
    }

    /** Taps a view and starts the activity the tap started. */
    private static ActivityController<? extends Activity> open(Activity from, int id) {
        // Taps the view, then picks up the activity intent the tap produced.
        click(from, id);
        ActivityController<? extends Activity> next = AppHost.follow(from);
        // Fails here if the tap started nothing.
        assertNotNull("a screen opens", next);
        AppHost.idle(300);
        return next;
    }

    private static void click(Activity activity, int id) {
        // Views are touched only on the main thread.
        AppHost.onMain(() -> activity.findViewById(id).performClick());
        // Idles after the tap so the click's posted work runs before the caller's next check.
        AppHost.idle(50);
    }

    private static Intent next(Activity activity) {
        // Each call consumes one started intent. Calls return them in the order they were started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    private static String text(Activity activity, int id) {
        return AppHost.onMain(() -> ((TextView) activity.findViewById(id)).getText().toString());
    }

    private static int visibility(Activity activity, int id) {
        return AppHost.onMain(() -> activity.findViewById(id).getVisibility());
    }

    private static SharedPreferences billingPrefs() {
        // The preferences file the billing code uses, read directly to see what it stored.
        return App.appContext.getSharedPreferences("billing_cache", Context.MODE_PRIVATE);
    }

    /** The app's background start (config, then billing restore on connect) has finished. */
    private static void awaitAppStart() {
        // Checks only that the key exists, not its value, because the restore writes it even when
        // no SKU is owned.
        waitFor("billing restored at start", () -> billingPrefs().contains("unlocked_skus") ? true : null);
    }

    /** The rate prompts wait for the CDN version check. */
    private static void awaitVersionChecked() {
        // false becomes null, which waitFor treats as not yet.
        waitFor("version config checked", () -> ConfigManager.getInstance().isVersionChecked() ? true : null);
    }

    /**
     * Stored device state of a first save: not rated, nothing saved. StatusStore keeps the preferences
     * it opened first, which in this shared sandbox outlive one test's app.
     */
    private static void resetStatus() {
        try {
            // The private field holding the preferences that StatusStore opened first; those are
            // the ones it actually reads.
            Field f = StatusStore.class.getDeclaredField("prefs");
            f.setAccessible(true);
            ((SharedPreferences) f.get(StatusStore.getInstance())).edit().remove("rated").remove("saveCount").commit();
        } catch (ReflectiveOperationException e) {
            // Reflection failure means the field is gone, and the test cannot go on.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The host has no display surface or GPU, so no frame reaches the end of the renderer's pipeline:
     * the test hands the frame read back from the GPU to the shot callback the tap set.
     */
    private static void deliverCameraFrame(View cameraView) throws Exception {
        // Reaches the renderer through private fields, which requires these exact field names.
        Field rendererField = cameraView.getClass().getDeclaredField("renderer2");
        rendererField.setAccessible(true);
        Object renderer = rendererField.get(cameraView);
        Field callbackField = renderer.getClass().getDeclaredField("shotCallback");
        callbackField.setAccessible(true);
        // The callback is set only once the shutter tap has been handled, so the test polls for
        // it.
        ShotCallback shot = waitFor("shot requested", () -> (ShotCallback) callbackField.get(renderer));
        // A 720 × 1280 ARGB frame filled with one colour, handed over as if read back from the
        // GPU.
        Bitmap frame = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.rgb(40, 120, 200));
        shot.onShot(frame);
    }

    private static String sign(String json, KeyPair keys) throws Exception {
        // The JSON's UTF-8 bytes are signed with SHA1withRSA, and verification must use the same
        // algorithm for the check to pass.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(json.getBytes("UTF-8"));
        // Returned in Base64, the form Purchase takes the signature in beside the JSON.
        return Base64.getEncoder().encodeToString(signer.sign());
    }

    private static <T> T waitFor(String what, Callable<T> found) {
        // At most 100 rounds. Each one idles the looper 100 ms and sleeps 100 ms, so it gives up
        // after roughly 10 seconds of wall time.
        for (int i = 0; i < 100; i++) {
            T value = AppHost.onMain(found);
            // null and Boolean.FALSE mean not yet. Any other value, Boolean.TRUE included, is
            // returned.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            AppHost.idle(100);
            try {
                // The real sleep gives background threads time to run, while the idle advances
                // only the main looper.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // Interruption is rethrown unchecked, which ends the wait with a failure.
                throw new IllegalStateException(e);
            }
        }
        // The message names what was awaited, so a timeout shows which step never finished.
        throw new AssertionError("timed out waiting: " + what);
    }
}
