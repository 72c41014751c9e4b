/*
 * Connects a SaveActivity to its inflated layout. The constructor looks up seven views by id and
 * stores them in the activity's fields, then attaches debounced click listeners to four image
 * views that forward to clickSave, clickShare, clickHome and clickBack. Those four clickable views
 * are also kept in this object so unbind can detach their listeners. Construction must happen on
 * the UI thread after the layout exists, and unbind may run only once; it nulls every field it
 * set.
 */
package com.prilaren.indie.activity;

import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cerdillac.storyeffecteditor.R;
import com.prilaren.indie.view.MTextView;
import com.prilaren.indie.view.SwitchButton;

public class SaveActivity_ViewBinding implements Unbinder {
  /**
   * Cleared by unbind; a null value here marks the binding as already released.
   */
  private SaveActivity target;

  private View saveView;

  private View shareView;

  private View homeView;

  private View backView;

  @UiThread
  public SaveActivity_ViewBinding(final SaveActivity target, View source) {
    this.target = target;

    View view;
    // Each lookup throws an exception naming the quoted field when the id is missing or the view
    // has a different type. A layout that drops one of these ids therefore fails as soon as the
    // activity binds, not at a later use.
    target.rootView = Utils.findRequiredViewAsType(source, R.id.rl_root, "field 'rootView'", RelativeLayout.class);
    target.showPanel = Utils.findRequiredViewAsType(source, R.id.rl_show, "field 'showPanel'", RelativeLayout.class);
    target.pictureIv = Utils.findRequiredViewAsType(source, R.id.iv_picture, "field 'pictureIv'", ImageView.class);
    target.surfaceView = Utils.findRequiredViewAsType(source, R.id.surface_view, "field 'surfaceView'", SurfaceView.class);
    target.watermarkBtn = Utils.findRequiredViewAsType(source, R.id.btn_watermark, "field 'watermarkBtn'", SwitchButton.class);
    target.saveTipTv = Utils.findRequiredViewAsType(source, R.id.tv_save_tip, "field 'saveTipTv'", MTextView.class);
    target.adBanner = Utils.findRequiredViewAsType(source, R.id.adBanner, "field 'adBanner'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.iv_save, "method 'clickSave'");
    saveView = view;
    // The debouncing listener drops further clicks until the main thread has handled the current
    // one, so a fast double tap runs clickSave only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickSave();
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_share, "method 'clickShare'");
    shareView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickShare();
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_home, "method 'clickHome'");
    homeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickHome();
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_back, "method 'clickBack'");
    backView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickBack();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SaveActivity target = this.target;
    // A second unbind call lands here and throws instead of touching views whose listeners were
    // already removed.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rootView = null;
    target.showPanel = null;
    target.pictureIv = null;
    target.surfaceView = null;
    target.watermarkBtn = null;
    target.saveTipTv = null;
    target.adBanner = null;

    saveView.setOnClickListener(null);
    saveView = null;
    shareView.setOnClickListener(null);
    shareView = null;
    homeView.setOnClickListener(null);
    homeView = null;
    backView.setOnClickListener(null);
    backView = null;
  }
}
