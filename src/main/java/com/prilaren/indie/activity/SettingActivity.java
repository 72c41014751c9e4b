/*
 * Settings screen that opens feedback, store rating, sharing, subscription purchase and
 * subscription-info screens on tap. It also shows or hides the upgrade views, pro-member views and
 * ad banner according to the billing flags, and shows a feedback badge from AppState. onCreate
 * inflates the layout, binds the annotated fields and click handlers, and builds the styled texts
 * once. onResume re-reads BillingManager and AppState every time the screen returns, so changes
 * made on other screens show up. The join button's frame animation runs between onResume and
 * onStop, and each tap handler also logs an analytics event.
 */
package com.prilaren.indie.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.cerdillac.storyeffecteditor.R;
import com.prilaren.ad.admob.banner.BannerAdActivity;
import com.prilaren.tracker.ViewTracker;
import com.prilaren.store.StoreUtil;
import com.prilaren.feedback.Constants;
import com.prilaren.share.ShareHelper;
import com.prilaren.indie.AppState;
import com.prilaren.indie.billing.AnalyticsHelper;
import com.prilaren.indie.billing.BillingManager;
import com.prilaren.indie.status.StatusStore;
import com.prilaren.indie.util.KeyboardUtil;
import com.prilaren.indie.util.ScreenUtil;

public class SettingActivity extends BannerAdActivity {

    @BindView(R.id.rl_root)
    RelativeLayout rootView;
    @BindView(R.id.adBanner)
    View adBanner;
    @BindView(R.id.tv_unread)
    TextView unreadText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        getWindow().setBackgroundDrawable(null);
        // Binding has to come after setContentView, because the bound ids are looked up in the
        // inflated layout; the annotated fields stay null until this call.
        ButterKnife.bind(this);
        setupTexts();

        ViewTracker.track(findViewById(R.id.tv_setting));
        AnalyticsHelper.logEvent("设置_进入设置页面");
    }

    private void setupTexts() {
        highlightUpTip();

        // The only format argument is an opening font tag, which Html.fromHtml turns into a colour
        // for the text that follows it in the resource string.
        String formatStr = String.format(getString(R.string.indie_pro), "<font color='#FCC118'>");
        ((TextView)findViewById(R.id.tv_pro_user_title)).setText(Html.fromHtml(formatStr));

        ((TextView)findViewById(R.id.tv_copyright)).setText(String.format(getString(R.string.copy_right), "1.3.4"));
    }

    private void highlightUpTip() {
        // Subscribers never see tv_up_tip because updateProState hides it, so the spans are not
        // built for them.
        if (BillingManager.subscribed) {
            return;
        }

        String upTip = getString(R.string.up_to_pro_tip);
        SpannableString upTipSpan = new SpannableString(upTip);

        // colorEndIndex is where the next search starts; starting both at zero makes the first
        // indexOf scan the whole string. Example: in "• A • B" the loop colours index 0, then
        // index 4, then indexOf from 5 returns -1 and the loop stops.
        int colorStartIndex = 0;
        int colorEndIndex = 0;
        // indexOf returns -1 after the last bullet, which ends the loop. A bullet in the very last
        // position is coloured too: its end index may equal the length.
        while (colorStartIndex >= 0 && colorStartIndex < upTip.length()) {
            String subStr = "•";
            colorStartIndex = upTip.indexOf(subStr, colorEndIndex);
            colorEndIndex = colorStartIndex + 1;
            if (colorStartIndex >= 0 && colorEndIndex <= upTip.length()) {
                int orange = Color.parseColor("#FFCF4C");
                upTipSpan.setSpan(new ForegroundColorSpan(orange), colorStartIndex, colorEndIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }

        ((TextView)findViewById(R.id.tv_up_tip)).setText(upTipSpan);
    }

    private void updateAdBanner() {
        if (!BillingManager.proUnlocked) {
            adBanner.setVisibility(View.VISIBLE);

            TextView copyrightText = findViewById(R.id.tv_copyright);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) copyrightText.getLayoutParams();
            lp.bottomMargin = ScreenUtil.dp2px(60.0F);
            copyrightText.setLayoutParams(lp);
        } else {
            adBanner.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * unreadFeedbackCount is shown as the badge count; zero or a negative value hides the badge.
     */
    private void updateUnread() {
        if (AppState.unreadFeedbackCount <= 0) {
            unreadText.setVisibility(View.GONE);
        } else {
            unreadText.setVisibility(View.VISIBLE);
            unreadText.setText(AppState.unreadFeedbackCount + "");
        }
    }

    /**
     * Both branches set the same eight views, each to the opposite state. Repeated calls from
     * onResume therefore always leave the card matching the current subscribed flag.
     */
    private void updateProState() {
        if (BillingManager.subscribed) {
            findViewById(R.id.tv_up_tip).setVisibility(View.GONE);
            findViewById(R.id.tv_upgrade).setVisibility(View.GONE);
            findViewById(R.id.tv_join).setVisibility(View.GONE);
            findViewById(R.id.ll_remove_watermark).setVisibility(View.GONE);
            findViewById(R.id.l1).setVisibility(View.GONE);

            findViewById(R.id.iv_vip_icon).setVisibility(View.VISIBLE);
            findViewById(R.id.tv_pro_user_title).setVisibility(View.VISIBLE);
            findViewById(R.id.tv_pro_user_tip).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.tv_up_tip).setVisibility(View.VISIBLE);
            findViewById(R.id.tv_upgrade).setVisibility(View.VISIBLE);
            findViewById(R.id.tv_join).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_remove_watermark).setVisibility(View.VISIBLE);
            findViewById(R.id.l1).setVisibility(View.VISIBLE);

            findViewById(R.id.iv_vip_icon).setVisibility(View.GONE);
            findViewById(R.id.tv_pro_user_title).setVisibility(View.GONE);
            findViewById(R.id.tv_pro_user_tip).setVisibility(View.GONE);
        }
    }

    private void animateJoin(boolean start) {
        TextView tv = this.findViewById(R.id.tv_join);
        // The tv_join background must be an AnimationDrawable; any other drawable makes this cast
        // throw a ClassCastException.
        AnimationDrawable anim = (AnimationDrawable) tv.getBackground();
        if (start && !anim.isRunning()) {
            anim.start();
        } else if (!start) {
            anim.stop();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each update call reads static state that other screens may change while this one is
        // paused. That is why they run on every resume and not only in onCreate.
        KeyboardUtil.hideKeyboard(getWindow().getDecorView());
        updateUnread();
        updateProState();
        updateAdBanner();
        animateJoin(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the start in onResume, so the frame animation does not keep running while the
        // screen is not visible.
        animateJoin(false);
    }

    @OnClick(R.id.iv_back)
    void clickBack() {
        // A second back tap on an activity that is already finishing or destroyed does nothing.
        if(!isFinishing() && !isDestroyed()) {
            finish();
        }
    }

    @OnClick(R.id.ll_feedback)
    void clickFeedback() {
        Constants.getInstance().showFeedback(this);
        // Opening feedback resets the count, and updateUnread hides the badge at the next
        // onResume.
        AppState.unreadFeedbackCount = 0;
        AnalyticsHelper.logEvent("设置_点击反馈");
    }

    @OnClick(R.id.ll_rate)
    void clickRateUs() {
        StoreUtil.openStore(this, getPackageName());
        StatusStore.getInstance().markRated();
        AnalyticsHelper.logEvent("设置_点击评星");
    }

    @OnClick(R.id.ll_share)
    void clickShare() {
        new ShareHelper(this).share();
        AnalyticsHelper.logEvent("设置_点击分享");
    }

    @OnClick(R.id.rl_join)
    void clickVip() {
        // Subscribers get no purchase screen from the join card. The remove-watermark entry has no
        // such check, but updateProState hides it for them.
        if (BillingManager.subscribed) {
            return;
        }

        VipActivity.start(this, 10);
        AnalyticsHelper.logEventParams("内购_新设置页卡片_join_us", "1.9.9");
    }

    @OnClick(R.id.ll_remove_watermark)
    void clickRemoveWatermark() {
        VipActivity.start(this, 11);
        AnalyticsHelper.logUserProperty("内购_设置页水印进入", "1.9.5");
    }

    @OnClick(R.id.ll_sub_info)
    void clickSubInfo() {
        startActivity(new Intent(this, SubInfoActivity.class));
        AnalyticsHelper.logUserProperty("设置_订阅说明", "1.9.9");
    }

    @Override
    protected void onDestroy() {
        // Released before super.onDestroy, pairing with the track call made in onCreate.
        ViewTracker.release();
        super.onDestroy();
    }
}
