/*
 * Connects a SettingActivity to its layout. The constructor fills the activity's three annotated
 * view fields, then attaches a debounced click listener to each of seven views. The listeners
 * forward to clickBack, clickFeedback, clickRateUs, clickShare, clickVip, clickRemoveWatermark and
 * clickSubInfo. Each clickable view is kept in a field of this object so unbind can detach its
 * listener later. Construction runs on the UI thread once the layout is set. unbind may run only
 * once; it nulls all three activity fields and all seven stored views.
 */
package com.prilaren.indie.activity;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cerdillac.storyeffecteditor.R;

public class SettingActivity_ViewBinding implements Unbinder {
  private SettingActivity target;

  private View backView;

  private View feedbackView;

  private View rateView;

  private View shareView;

  private View joinView;

  private View removeWatermarkView;

  private View subInfoView;

  @UiThread
  public SettingActivity_ViewBinding(final SettingActivity target, View source) {
    this.target = target;

    View view;
    target.rootView = Utils.findRequiredViewAsType(source, R.id.rl_root, "field 'rootView'", RelativeLayout.class);
    // adBanner is declared as a plain View in the activity, so it is fetched without a type check.
    // The other two fields fail if the view has a different class.
    target.adBanner = Utils.findRequiredView(source, R.id.adBanner, "field 'adBanner'");
    target.unreadText = Utils.findRequiredViewAsType(source, R.id.tv_unread, "field 'unreadText'", TextView.class);
    // findRequiredView throws when the id is absent, with the quoted method name in the message,
    // so all seven of these ids must stay in the layout the activity inflates.
    view = Utils.findRequiredView(source, R.id.iv_back, "method 'clickBack'");
    backView = view;
    // The listener ignores further clicks until the main thread has processed the current one, so
    // a rapid double tap reaches clickBack only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickBack();
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_feedback, "method 'clickFeedback'");
    feedbackView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickFeedback();
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_rate, "method 'clickRateUs'");
    rateView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickRateUs();
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_share, "method 'clickShare'");
    shareView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickShare();
      }
    });
    view = Utils.findRequiredView(source, R.id.rl_join, "method 'clickVip'");
    joinView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickVip();
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_remove_watermark, "method 'clickRemoveWatermark'");
    removeWatermarkView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickRemoveWatermark();
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_sub_info, "method 'clickSubInfo'");
    subInfoView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickSubInfo();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SettingActivity target = this.target;
    // A null target means unbind already ran; calling it again throws instead of doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rootView = null;
    target.adBanner = null;
    target.unreadText = null;

    backView.setOnClickListener(null);
    backView = null;
    feedbackView.setOnClickListener(null);
    feedbackView = null;
    rateView.setOnClickListener(null);
    rateView = null;
    shareView.setOnClickListener(null);
    shareView = null;
    joinView.setOnClickListener(null);
    joinView = null;
    removeWatermarkView.setOnClickListener(null);
    removeWatermarkView = null;
    subInfoView.setOnClickListener(null);
    subInfoView = null;
  }
}
