/*
 * Shows a purchase screen with an auto-scrolling banner of feature images, three purchase options
 * whose prices come from ConfigManager or from string fallbacks, and a footer with links to
 * subscription info and feedback. Launch extras set entryType, which changes the back target,
 * hides the monthly option, picks dialog text and chooses analytics names. onCreate builds the
 * banner, may switch to a review panel, fills in prices, then preselects monthly 40 ms later. A
 * tapped option stores selectedProductId; confirm passes it to BillingManager.purchase or
 * subscribe, and each result comes back on the UI thread to log analytics and finish. Tapping the
 * store link in the review panel sets reviewDone, and the next onResume that follows an onStop
 * shows a thank-you dialog and starts a 7-day trial.
 */
package com.prilaren.indie.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.cerdillac.storyeffecteditor.R;
import com.prilaren.store.StoreUtil;
import com.prilaren.feedback.Constants;
import com.prilaren.indie.adapter.VipImageAdapter;
import com.prilaren.indie.billing.AnalyticsHelper;
import com.prilaren.indie.billing.BillingManager;
import com.prilaren.indie.billing.ConfigManager;
import com.prilaren.indie.bean.PriceConfig;
import com.prilaren.indie.dialog.TipDialog;
import com.prilaren.indie.status.StatusStore;
import com.prilaren.indie.util.ScreenUtil;
import com.prilaren.indie.util.ToastUtil;
import com.prilaren.indie.view.SmartRecyclerView;

public class VipActivity extends BaseActivity {

    /**
     * The view fields and click handlers below are assigned by VipActivity_ViewBinding when
     * ButterKnife.bind runs in onCreate; they are null before that and again after unbind.
     */
    @BindView(R.id.rv_images)
    SmartRecyclerView imagesRv;
    @BindView(R.id.ll_sub_monthly)
    RelativeLayout subMonthlyLl;
    @BindView(R.id.ll_sub_yearly)
    RelativeLayout subYearlyLl;
    @BindView(R.id.ll_pur_onetime)
    RelativeLayout purOneTime;
    @BindView(R.id.ll_confirm)
    LinearLayout confirmLl;

    /**
     * Created in setupRecycler and given new layout factors by showReviewPanel when review mode is
     * entered.
     */
    private VipImageAdapter bannerAdapter;
    /**
     * Pixels moved per auto-scroll step; at one step every 15 ms the banner moves about 66 px per
     * second.
     */
    private int scrollStep = 1;
    /**
     * Launch type from the "type" extra, or -1 when absent. Values 1 to 13 select analytics names
     * in recordPurchaseSuccess; 1, 12 and 13 also change the result, back behaviour, layout or
     * dialog text.
     */
    private int entryType = -1;

    /**
     * Null until an option is clicked, and clickConfirm ignores taps while it is empty.
     */
    private String selectedProductId;

    /**
     * Opens the screen with no extra analytics names and no tag.
     */
    public static void start(Activity activity, int type) {
        startWithEvents(activity, type, null, null, null);
    }

    public static void startWithLogTag(Activity activity, int type, String logTag) {
        startWithEvents(activity, type, null, null, logTag);
    }

    /**
     * Each array and the tag are put only when non-null, so onCreate reads null for any that are
     * left out; the type is always put.
     */
    public static void startWithEvents(Activity activity, int type, String[] enterEvents, String[] unlockEvents, String tag) {
        Intent intent = new Intent(activity, VipActivity.class);
        intent.putExtra("type", type);
        if (enterEvents != null) {
            intent.putExtra("enterEvents", enterEvents);
        }
        if (unlockEvents != null) {
            intent.putExtra("unlockEvents", unlockEvents);
        }
        if (tag != null) {
            intent.putExtra("logTag", tag);
        }
        activity.startActivity(intent);
    }

    /**
     * Extra analytics property names logged on entry and after a successful purchase, plus a tag
     * used in entry-type-13 names; each may be null.
     */
    private String[] enterEvents;
    private String[] unlockEvents;
    private String logTag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Removing the saved fragment state before super.onCreate keeps the fragment manager from
        // restoring fragments from an earlier instance.
        if (savedInstanceState != null) {
            savedInstanceState.remove("android:support:fragments");
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip);
        // Removes the window background, so only the layout draws behind the content.
        getWindow().setBackgroundDrawable(null);
        ButterKnife.bind(this);

        // Extras must be read before setupRecycler, which uses entryType to hide the monthly
        // option and set the back icon state.
        entryType = getIntent().getIntExtra("type", -1);
        enterEvents = getIntent().getStringArrayExtra("enterEvents");
        unlockEvents = getIntent().getStringArrayExtra("unlockEvents");
        logTag = getIntent().getStringExtra("logTag");

        setupRecycler();

        // Must follow setupRecycler, because showReviewPanel calls bannerAdapter.setLayout and
        // would find the adapter null otherwise.
        checkReviewPrompt();
        updatePrices();
        // Posted on the monthly view's queue, so the preselection runs after onCreate and the
        // price setup above have finished.
        subMonthlyLl.postDelayed(this	::autoSelectMonthly, 40);
        logEntryEvents();
    }


    /**
     * callOnClick invokes the listener even when the monthly option is GONE (entry type 12), so
     * monthly can still end up preselected. The tap is skipped when isFinishingOrDestroyed() returns true.
     */
    private void autoSelectMonthly() {
        if (isFinishingOrDestroyed()) {
            return;
        }
        subMonthlyLl.callOnClick();
    }

    /**
     * Logs one property for entry type 12, one built from logTag for type 13 (skipped when the tag
     * is null), then each caller-supplied enterEvents name.
     */
    private void logEntryEvents() {
        if (entryType == 12) {
            AnalyticsHelper.logUserProperty("内购_闪屏进入", "2.2.2");
        } else if (entryType == 13 && logTag != null) {
            AnalyticsHelper.logUserProperty(String.format("内购_上新%s进入", logTag), "2.4.0");
        }
        if (enterEvents != null) {
            for (String s : enterEvents) {
                AnalyticsHelper.logUserProperty(s, "2.4.0");
            }
        }
    }

    /**
     * True while a finger is on the banner; the auto-scroll chain stops when it sees true and is
     * restarted when the finger lifts.
     */
    private boolean userTouching;

    /**
     * Set when the review panel is shown; recordPurchaseSuccess then logs review-flow event names
     * in place of the normal ones.
     */
    private boolean fromReview;

    /**
     * Builds the banner from five fixed image and text items, sizes them from the screen width,
     * and starts auto-scroll after 600 ms.
     */
    private void setupRecycler() {
        bannerAdapter = new VipImageAdapter();
        imagesRv.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        imagesRv.setHasFixedSize(true);
        imagesRv.setSpeed(0.1f);
        imagesRv.setAdapter(bannerAdapter);
        ((SimpleItemAnimator) imagesRv.getItemAnimator()).setSupportsChangeAnimations(false);

        bannerAdapter.addItem(R.drawable.banner_1kid, getString(R.string.vip_tip1));
        bannerAdapter.addItem(R.drawable.banner_2retro, getString(R.string.vip_tip2));
        bannerAdapter.addItem(R.drawable.banner_3filters, getString(R.string.vip_tip3));
        bannerAdapter.addItem(R.drawable.banner_4tools, getString(R.string.vip_tip4));
        bannerAdapter.addItem(R.drawable.banner_5text, getString(R.string.vip_tip5));

        // Item size base is the screen width divided by 1.15, e.g. 1080 px gives 939; the two
        // factors are passed to the adapter as they stand.
        int inits = (int) (ScreenUtil.getScreenWidth() / 1.15f);
        bannerAdapter.setLayout(inits, 0.76f, 0.25f);

        findViewById(R.id.root_rl).setVisibility(View.VISIBLE);
        // The selected state on the back icon marks entry type 12.
        findViewById(R.id.iv_back).setSelected(entryType == 12);

        subMonthlyLl.setVisibility(entryType == 12 ? View.GONE : View.VISIBLE);

        scheduleAutoScroll(600);

        setupTouchListeners();

        setupSubTip();
    }

    /**
     * Fills the price labels from PriceConfig when ConfigManager has one, otherwise from string
     * resources; both paths add the "$" prefix.
     */
    private void updatePrices() {

        PriceConfig priceConfig = ConfigManager.getInstance().getPriceConfig();
        String monthlyPrice = priceConfig != null ? "$" + priceConfig.monthlyPrice : "$" + getString(R.string.price_monthly);
        TextView tvMonthlyPrice = findViewById(R.id.tv_monthly_price);
        tvMonthlyPrice.setText(monthlyPrice);
        TextView tvConfirmTip = findViewById(R.id.tv_confirm_tip);
        // With a config, the monthly price is formatted into a template; without one, a complete
        // default sentence is used.
        String confirmTip = priceConfig != null ? String.format(getString(R.string.then_monthly_price), priceConfig.monthlyPrice + "") : getString(R.string.then_monthly_price_def);
        tvConfirmTip.setText(confirmTip);

        String yearlyPrice = priceConfig != null ? "$" + priceConfig.yearlyPrice : "$" + getString(R.string.price_yearly);
        TextView tvYearlyPrice = findViewById(R.id.tv_yearly_price);
        tvYearlyPrice.setText(yearlyPrice);

        String defMonthly = String.format(getString(R.string.d_year_monthly), getString(R.string.price_year_monthly));
        // Per-month price of the yearly plan, truncated to cents: a yearly price of 25 gives 2500
        // / 12 = 208.33, cast to 208, divided by 100 to 2.08. The float is appended to a string,
        // so a yearly price of 24 shows "2.0".
        String yearlyTip = priceConfig != null ? String.format(getString(R.string.d_year_monthly), (int) ((priceConfig.yearlyPrice * 100f / 12) ) / 100f + "") : defMonthly;
        TextView tvYearlyTip = findViewById(R.id.tv_yearly_tip);
        tvYearlyTip.setText(yearlyTip);

        String oneTimePrice = priceConfig != null ? "$" + priceConfig.onetimePrice : "$" + getString(R.string.price_onetime);
        TextView tvOnetimePrice = findViewById(R.id.tv_onetime_price);
        tvOnetimePrice.setText(oneTimePrice);
    }

    /**
     * Builds the footer text with two tappable blue phrases; one opens SubInfoActivity, the other
     * opens feedback.
     */
    private void setupSubTip() {
        try {
            String subStr = getString(R.string.sub_bottom_tip_sub_btn);
            String feedbackStr = getString(R.string.sub_bottom_tip_feedback_btn);
            String subTip = String.format(getString(R.string.sub_bottom_tip), subStr, feedbackStr);
            SpannableString spannableString = new SpannableString(subTip);

            // indexOf returns -1 when a phrase is not in the formatted text; max(0, ...) clamps
            // the start, and an end past the text length makes setSpan throw, which the catch
            // below absorbs, leaving the footer as the layout defined it.
            int subStart = Math.max(0, subTip.indexOf(subStr));
            int subEnd = subStart + subStr.length();
            spannableString.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(@NonNull View widget) {
                            Intent subInfoIntent = new Intent(VipActivity.this, SubInfoActivity.class);
                            startActivity(subInfoIntent);
                        }
                    }, subStart
                    , subEnd
                    , Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#20BBF5")), subStart
                    , subEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            int feedbackStart = Math.max(0, subTip.indexOf(feedbackStr));
            int feedbackEnd = feedbackStart + feedbackStr.length();
            spannableString.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(@NonNull View widget) {
                            Constants.getInstance().openFeedback(VipActivity.this);
                        }
                    }, feedbackStart
                    , feedbackEnd
                    , Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#20BBF5")), feedbackStart
                    , feedbackEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            TextView subTipTV = findViewById(R.id.tv_sub_tip);
            // LinkMovementMethod passes taps to the ClickableSpans; without it the phrases are
            // colored but do nothing.
            subTipTV.setMovementMethod(LinkMovementMethod.getInstance());
            subTipTV.setText(spannableString);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call posts a new step, and that step reposts itself, so every call starts its own
     * chain.
     */
    private void scheduleAutoScroll(long delay) {
        imagesRv.postDelayed(this::autoScrollStep, delay);
    }

    /**
     * Moves the banner scrollStep pixels and reposts itself every 15 ms; the chain ends once the
     * user touches the banner or the activity is destroyed.
     */
    private void autoScrollStep() {
        if (userTouching || isDestroyed()) {
            return;
        }
        imagesRv.scrollBy(scrollStep, 0);
        scheduleAutoScroll(15);
    }

    /**
     * The listeners return false and never call performClick, so the lint check is suppressed;
     * touches still reach each view's own handling.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupTouchListeners() {
        imagesRv.setOnTouchListener(this::onBannerTouch);

        View scrollerView = findViewById(R.id.view_scroller);
        scrollerView.setOnTouchListener(this::onScrollerTouch);
    }

    /**
     * Any action other than ACTION_UP, including DOWN, MOVE and CANCEL, counts as touching; on UP
     * the scroll resumes after 100 ms. Returning false lets the RecyclerView handle the drag
     * itself.
     */
    private boolean onBannerTouch(View v, MotionEvent event) {
        userTouching = event.getAction() != MotionEvent.ACTION_UP;
        if (!userTouching) {
            scheduleAutoScroll(100);
        }
        return false;
    }

    /**
     * Watches touches on view_scroller without consuming them; the null check covers calls after
     * unbind has cleared imagesRv.
     */
    private boolean onScrollerTouch(View v, MotionEvent event) {
        if (imagesRv == null) {
            return false;
        }
        // A finger lifted outside the banner still ends the banner touch
        if (event.getRawY() > imagesRv.getBottom() || event.getRawY() < imagesRv.getTop()) {
            if (userTouching && event.getAction() == MotionEvent.ACTION_UP) {
                userTouching = false;
                scheduleAutoScroll(100);
            }
        }
        return false;
    }


    /**
     * The review panel appears only when BillingManager's lucky number is below the configured
     * rate, no trial has started, and ConfigManager reports the version as checked.
     */
    private void checkReviewPrompt() {
        boolean showReview = BillingManager.getLuckyNumber() < ConfigManager.getInstance().getRate()
                && !BillingManager.isTrialStarted()
        ;
        if (showReview && ConfigManager.getInstance().isVersionChecked()) {
            showReviewPanel();
        }
    }

    /**
     * reviewDone marks a tap on the store link; stopped records that onStop ran since the last
     * onResume, and onResume needs both.
     */
    private boolean reviewDone = false;
    private boolean stopped = false;

    @Override
    protected void onStop() {
        super.onStop();
        stopped = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The thank-you dialog and the 7-day trial fire only when the user returns after tapping
        // the review link and the activity was stopped in between. reviewDone is cleared here, so
        // this happens once per review tap.
        if (reviewDone && stopped) {
            reviewDone = false;
            showRatedDialog();
            BillingManager.startFreeTrial(7);
        }
        // Cleared on every resume, so only a stop that comes after the store tap can trigger the
        // trial.
        stopped = false;
    }

    /**
     * Entry type 13 gets its own tip and button text; the OK button finishes the screen.
     */
    private void showRatedDialog() {
        new TipDialog(this)
                .setSize(ScreenUtil.dp2px(290), ScreenUtil.dp2px(234))
                .setTitle(getString(R.string.thankful))
                .setTip(getString(entryType != 13 ? R.string.rated_suc_tip : R.string.pop_rated_suc_tip))
                .setOkText(getString(entryType != 13 ? R.string.start_free_trail : R.string.pop_rated_suc_btn))
                .setListener(this::closeActivity)
                .show();
    }

    private void closeActivity() {
        finish();
    }

    /**
     * Review mode reshapes the header and banner and sets fromReview, which renames purchase
     * analytics for the rest of this screen's life.
     */
    private void showReviewPanel() {
        findViewById(R.id.rl_review_panel).setVisibility(View.VISIBLE);
        findViewById(R.id.tv_go_review).setOnClickListener(this::openReviewPage);
        findViewById(R.id.iv_top_zone).setVisibility(View.INVISIBLE);
        View anchor = findViewById(R.id.view_top_zone_anchor);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) anchor.getLayoutParams();
        lp.topMargin = ScreenUtil.dp2px(14);
        anchor.setLayoutParams(lp);
        int inits = (int) (ScreenUtil.getScreenWidth() / 1.15f);
        bannerAdapter.setLayout(inits, 0.4f, 0);
        fromReview = true;

        AnalyticsHelper.logEvent("评星_评星弹出");
    }

    /**
     * Records the rating as soon as the store opens; the dialog and trial wait for the return
     * through onStop and onResume.
     */
    private void openReviewPage(View view) {
        StoreUtil.openStore(this, getPackageName());
        StatusStore.getInstance().markRated();
        reviewDone = true;

        AnalyticsHelper.logEvent("评星_评星解锁");
    }

    /**
     * Entry type 12 launches MainActivity before finishing; every other type just finishes.
     */
    @OnClick(R.id.iv_back)
    void clickBack() {
        if (entryType == 12) {
            startActivity(new Intent(this, MainActivity.class));
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        clickBack();
    }

    /**
     * Only entry type 1 returns RESULT_OK to the caller; the data intent carries no extras.
     */
    private void finishWithResult() {
        if (entryType == 1) {
            Intent data = new Intent(this, SaveActivity.class);
            setResult(Activity.RESULT_OK, data);
        }
        finish();
    }

    // onetime, sub_monthly, sub_yearly
    private void resetPurchaseOptions() {
        subMonthlyLl.setSelected(false);
        subYearlyLl.setSelected(false);
        purOneTime.setSelected(false);

        findViewById(R.id.tv_yearly_tip).setVisibility(View.VISIBLE);
        findViewById(R.id.tv_monthly_free_tip).setVisibility(View.GONE);
        findViewById(R.id.tv_onetime_tip).setVisibility(View.VISIBLE);

        TextView tvConfirm = findViewById(R.id.tv_confirm);
        tvConfirm.setText(getString(R.string.continue_purchase));
        findViewById(R.id.tv_confirm_tip).setVisibility(View.GONE);
    }

    /**
     * Monthly is the only option that switches the confirm label to the trial text and shows the
     * price tip under it; the delayed callOnClick from onCreate also lands here.
     */
    @OnClick(R.id.ll_sub_monthly)
    void clickSubMonthly() {
        selectedProductId = "com.cerdillac.storyeffecteditor.monthly";

        resetPurchaseOptions();
        subMonthlyLl.setSelected(true);

        confirmLl.setAlpha(1f);
        TextView tvConfirm = findViewById(R.id.tv_confirm);
        tvConfirm.setText(getString(R.string.get_3_day_trial));
        findViewById(R.id.tv_confirm_tip).setVisibility(View.VISIBLE);
        findViewById(R.id.tv_monthly_free_tip).setVisibility(View.VISIBLE);
    }

    /**
     * Hides the yearly per-month tip while yearly is selected; the confirm label keeps the default
     * set by resetPurchaseOptions.
     */
    @OnClick(R.id.ll_sub_yearly)
    void clickSubYearly() {
        selectedProductId = "com.cerdillac.storyeffecteditor.yearly";

        resetPurchaseOptions();
        subYearlyLl.setSelected(true);

        confirmLl.setAlpha(1f);
        findViewById(R.id.tv_yearly_tip).setVisibility(View.GONE);
    }

    /**
     * The one-time id is the only one clickConfirm sends to purchase rather than subscribe.
     */
    @OnClick(R.id.ll_pur_onetime)
    void clickPurOneTime() {
        selectedProductId = "com.cerdillac.storyeffecteditor.onetime";

        resetPurchaseOptions();
        purOneTime.setSelected(true);

        confirmLl.setAlpha(1f);
        findViewById(R.id.tv_onetime_tip).setVisibility(View.GONE);
    }

    @OnClick(R.id.ll_confirm)
    void clickConfirm() {
        // Taps do nothing until an option has been chosen.
        if (TextUtils.isEmpty(selectedProductId)) {
            return;
        }
        if (selectedProductId.equals("com.cerdillac.storyeffecteditor.onetime")) {
            startOneTimePurchase();
        } else {
            startSubscriptionPurchase();
        }
    }

    private void startOneTimePurchase() {
        if (TextUtils.isEmpty(selectedProductId)) {
            return;
        }
        // The result goes through postOneTimeResult, so the handling runs on the UI thread.
        BillingManager.purchase(this, selectedProductId, this::postOneTimeResult);
    }

    private void postOneTimeResult(boolean suc, String msg) {
        // runOnUiThread runs the handler at once when already on the UI thread and posts it
        // otherwise, so the callback's thread does not matter.
        runOnUiThread(() -> handleOneTimeResult(suc, msg));
    }

    /**
     * Success logs analytics and finishes; a failure with a message shows a toast; a failure with
     * an empty or null message does nothing.
     */
    private void handleOneTimeResult(boolean suc, String msg) {
        if (suc) {
            recordPurchaseSuccess(entryType, selectedProductId);
            finishWithResult();
        } else if (!TextUtils.isEmpty(msg)) {
            ToastUtil.showShort(msg);
        }
    }

    /**
     * Same flow as the one-time path, through BillingManager.subscribe.
     */
    private void startSubscriptionPurchase() {
        if (TextUtils.isEmpty(selectedProductId)) {
            return;
        }
        BillingManager.subscribe(this, selectedProductId, this::postSubscriptionResult);
    }

    private void postSubscriptionResult(boolean suc, String msg) {
        runOnUiThread(() -> handleSubscriptionResult(suc, msg));
    }

    private void handleSubscriptionResult(boolean suc, String msg) {
        if (suc) {
            recordPurchaseSuccess(entryType, selectedProductId);
            finishWithResult();
        } else if (!TextUtils.isEmpty(msg)) {
            ToastUtil.showShort(msg);
        }
    }

    /**
     * A null id becomes empty and, like any unknown id, reaches default and logs nothing. Known
     * ids set a term word for the templates below and pick a review-flow or normal event from
     * fromReview; the remove-watermark id leaves the term empty, so its property names are built
     * with an empty %s.
     */
    private void recordPurchaseSuccess(int entryType, String productId) {
        String productTimeStr = "";

        if (productId == null) {
            productId = "";
        }
        switch (productId) {
            case "com.cerdillac.storyeffecteditor.removewatermark":
                AnalyticsHelper.logEvent("内购_水印解锁");
                break;


            case "com.cerdillac.storyeffecteditor.monthly":
                productTimeStr = "月";
                if (fromReview) {
                    AnalyticsHelper.logEvent("评星_月订阅解锁");
                } else {
                    AnalyticsHelper.logEvent("内购_月订阅解锁");
                }
                break;


            case "com.cerdillac.storyeffecteditor.yearly":
                productTimeStr = "年";
                if (fromReview) {
                    AnalyticsHelper.logEvent("评星_年订阅解锁");
                } else {
                    AnalyticsHelper.logEvent("内购_年订阅解锁");
                }
                break;


            // One-time logs two events: a fixed one, then a review-flow or normal one.
            case "com.cerdillac.storyeffecteditor.onetime":
                productTimeStr = "永久";

                AnalyticsHelper.logEvent("内购_一次解锁");
                if (fromReview) {
                    AnalyticsHelper.logEvent("评星_VIP解锁");
                } else {
                    AnalyticsHelper.logEvent("内购_VIP解锁");
                }
                break;

            default:
                return;
        }
        // Entry types 1 to 13 each map to one property name; any other type, including -1, and
        // type 13 without a tag, log no entry property.
        if (entryType == 2) {
            AnalyticsHelper.logUserProperty(String.format("内购_照相机滤镜解锁%s订阅", productTimeStr), "1.9.4");
        } else if (entryType == 3) {
            AnalyticsHelper.logUserProperty(String.format("内购_照相机特效解锁%s订阅", productTimeStr), "1.9.4");
        } else if (entryType == 4) {
            AnalyticsHelper.logUserProperty(String.format("内购_编辑页特效解锁%s订阅", productTimeStr), "1.9.4");
        } else if (entryType == 5) {
            AnalyticsHelper.logUserProperty(String.format("内购_编辑页滤镜解锁%s订阅", productTimeStr), "1.9.4");
        } else if (entryType == 6) {
            AnalyticsHelper.logUserProperty(String.format("内购_编辑页音乐解锁%s订阅", productTimeStr), "1.9.4");
        } else if (entryType == 7) {
            AnalyticsHelper.logUserProperty(String.format("内购_文字字体解锁%s订阅", productTimeStr), "1.9.4");
        } else if (entryType == 8) {
            AnalyticsHelper.logUserProperty(String.format("内购_文字动效解锁%s订阅", productTimeStr), "1.9.4");
        } else if (entryType == 9) {
            AnalyticsHelper.logUserProperty(String.format("内购_首页顶部_解锁%s订阅", productTimeStr), "1.9.4");
        } else if (entryType == 10) {
            AnalyticsHelper.logUserProperty(String.format("内购_新设置页卡片_解锁%s订阅", productTimeStr), "1.9.4");
        } else if (entryType == 1) {
            AnalyticsHelper.logUserProperty(String.format("内购_保存页水印2解锁%s订阅", productTimeStr), "1.9.5");
        } else if (entryType == 11) {
            AnalyticsHelper.logUserProperty(String.format("内购_设置页水印解锁%s订阅", productTimeStr), "1.9.5");
        } else if (entryType == 12) {
            AnalyticsHelper.logUserProperty(String.format("内购_闪屏解锁%s订阅", productTimeStr), "2.2.2");
        } else if (entryType == 13 && logTag != null) {
            AnalyticsHelper.logUserProperty(String.format("内购_上新%s解锁%s订阅", logTag, productTimeStr), "2.4.0");
        }

        // Adds a property whenever a free trial is active, for example the one started from
        // onResume after a review.
        if (BillingManager.isFreeTrialActive()) {
            AnalyticsHelper.logUserProperty(String.format("评星_内购%s订阅解锁", productTimeStr), "1.9.9");
        }
        // Caller-supplied unlock names are logged for every known product id.
        if (unlockEvents != null) {
            for (String s : unlockEvents) {
                AnalyticsHelper.logUserProperty(s, "2.4.0");
            }
        }
    }

    @Override
    protected void onDestroy() {
        BillingManager.clearCallback();
        super.onDestroy();
    }
}
