/*
 * Connects VipActivity to its layout. The constructor looks up each required view, stores it in
 * the matching activity field and attaches a debounced click listener that calls the activity's
 * handler. The views that carry listeners are also kept here, so unbind can detach every listener
 * and null the fields. After unbind has run once, this binder cannot be used again.
 */
package com.prilaren.indie.activity;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cerdillac.storyeffecteditor.R;
import com.prilaren.indie.view.SmartRecyclerView;

public class VipActivity_ViewBinding implements Unbinder {
  /**
   * Activity being bound; unbind sets it to null, and a second unbind detects that.
   */
  private VipActivity target;

  /**
   * Views that carry listeners are kept so unbind can detach them after the activity's fields are
   * cleared.
   */
  private View subMonthlyView;

  private View subYearlyView;

  private View purOneTimeView;

  private View confirmView;

  private View backView;

  @UiThread
  public VipActivity_ViewBinding(final VipActivity target, View source) {
    this.target = target;

    View view;
    // Each required lookup throws with the given description when the id is missing, so a layout
    // without one of these views fails at bind time.
    target.imagesRv = Utils.findRequiredViewAsType(source, R.id.rv_images, "field 'imagesRv'", SmartRecyclerView.class);
    view = Utils.findRequiredView(source, R.id.ll_sub_monthly, "field 'subMonthlyLl' and method 'clickSubMonthly'");
    target.subMonthlyLl = Utils.castView(view, R.id.ll_sub_monthly, "field 'subMonthlyLl'", RelativeLayout.class);
    subMonthlyView = view;
    // The debouncing listener ignores clicks that arrive before it re-enables itself on a later
    // main-thread post, so a fast double tap runs the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickSubMonthly();
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_sub_yearly, "field 'subYearlyLl' and method 'clickSubYearly'");
    target.subYearlyLl = Utils.castView(view, R.id.ll_sub_yearly, "field 'subYearlyLl'", RelativeLayout.class);
    subYearlyView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickSubYearly();
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_pur_onetime, "field 'purOneTime' and method 'clickPurOneTime'");
    target.purOneTime = Utils.castView(view, R.id.ll_pur_onetime, "field 'purOneTime'", RelativeLayout.class);
    purOneTimeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickPurOneTime();
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_confirm, "field 'confirmLl' and method 'clickConfirm'");
    target.confirmLl = Utils.castView(view, R.id.ll_confirm, "field 'confirmLl'", LinearLayout.class);
    confirmView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickConfirm();
      }
    });
    // The back icon gets only a click listener; no field is bound to it.
    view = Utils.findRequiredView(source, R.id.iv_back, "method 'clickBack'");
    backView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickBack();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    VipActivity target = this.target;
    // Throws on a second call, because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After this, onScrollerTouch sees imagesRv as null and returns early.
    target.imagesRv = null;
    target.subMonthlyLl = null;
    target.subYearlyLl = null;
    target.purOneTime = null;
    target.confirmLl = null;

    subMonthlyView.setOnClickListener(null);
    subMonthlyView = null;
    subYearlyView.setOnClickListener(null);
    subYearlyView = null;
    purOneTimeView.setOnClickListener(null);
    purOneTimeView = null;
    confirmView.setOnClickListener(null);
    confirmView = null;
    backView.setOnClickListener(null);
    backView = null;
  }
}
