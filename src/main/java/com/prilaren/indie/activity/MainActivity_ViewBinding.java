/*
 * Connects MainActivity's camera screen views to its fields and click methods. The constructor
 * looks up each view by id in the given source view, casts it to the field's type and stores it on
 * the target. For twelve of those views it also installs a DebouncingOnClickListener that calls
 * the matching click method on the target. It keeps each clickable view in its own field so that
 * unbind can detach the listener later. Construct it once, on the UI thread, before the target
 * reads any bound field; unbind may run only once after that.
 */
package com.prilaren.indie.activity;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cerdillac.storyeffecteditor.R;
import com.prilaren.indie.media.view.CameraView;
import com.prilaren.indie.view.ModeMenuView;
import com.prilaren.indie.view.ShutterView;
import com.prilaren.indie.view.WatermarkView;
import com.makeramen.roundedimageview.RoundedImageView;

public class MainActivity_ViewBinding implements Unbinder {
  /**
   * The activity whose fields are filled. unbind sets this to null, and a second unbind call
   * detects that null and throws.
   */
  private MainActivity target;

  /**
   * This and the following View fields hold only the views that receive a click listener. They
   * keep the views reachable for unbind after the target's own fields have been cleared.
   */
  private View recordView;

  private View shootView;

  private View videoDoneView;

  private View videoDeleteView;

  private View effectView;

  private View filterView;

  private View settingView;

  private View switchCameraView;

  private View galleryView;

  private View moreMenuView;

  private View ratioView;

  private View vipView;

  /**
   * Every lookup uses the required variants. A missing id throws at once, with the quoted
   * description naming the field and method, so no field is left null. A view of the wrong class
   * fails the same way in the cast.
   */
  @UiThread
  public MainActivity_ViewBinding(MainActivity target, View source) {
    this.target = target;

    // Views without a click method are found and cast in one step. This covers the layouts, the
    // camera view, the masks, the text views and the panels.
    target.rootView = Utils.findRequiredViewAsType(source, R.id.rl_root, "field 'rootView'", RelativeLayout.class);
    target.cameraFl = Utils.findRequiredViewAsType(source, R.id.fl_camera, "field 'cameraFl'", FrameLayout.class);
    target.cameraView = Utils.findRequiredViewAsType(source, R.id.view_camera, "field 'cameraView'", CameraView.class);
    target.cameraTopMaskView = Utils.findRequiredView(source, R.id.view_camera_mask_top, "field 'cameraTopMaskView'");
    target.cameraBottomMaskView = Utils.findRequiredView(source, R.id.view_camera_mask_bottom, "field 'cameraBottomMaskView'");
    // Reused for each clickable view. The view is found as a plain View first so that one instance
    // can be cast into the target field, kept for unbind and given the listener.
    View view;
    view = Utils.findRequiredView(source, R.id.view_record, "field 'recordShutterView' and method 'clickRecord'");
    target.recordShutterView = Utils.castView(view, R.id.view_record, "field 'recordShutterView'", ShutterView.class);
    recordView = view;
    // Butter Knife's debouncing ignores a click on any bound view that arrives before the main
    // thread has re-enabled clicks. A fast double tap on record therefore calls clickRecord once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // This calls the captured constructor parameter, not this.target. Nulling the field in
        // unbind does not stop the call; only removing the listener does.
        target.clickRecord();
      }
    });
    view = Utils.findRequiredView(source, R.id.view_shoot, "field 'shootShutterView' and method 'clickShoot'");
    target.shootShutterView = Utils.castView(view, R.id.view_shoot, "field 'shootShutterView'", ShutterView.class);
    shootView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickShoot();
      }
    });
    target.recordedTimeTv = Utils.findRequiredViewAsType(source, R.id.tv_recorded_time, "field 'recordedTimeTv'", TextView.class);
    view = Utils.findRequiredView(source, R.id.iv_video_done, "field 'videoDoneIv' and method 'clickVideoDone'");
    target.videoDoneIv = Utils.castView(view, R.id.iv_video_done, "field 'videoDoneIv'", ImageView.class);
    videoDoneView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickVideoDone();
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_video_delete, "field 'videoDeleteIv' and method 'clickVideoDelete'");
    target.videoDeleteIv = Utils.castView(view, R.id.iv_video_delete, "field 'videoDeleteIv'", ImageView.class);
    videoDeleteView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickVideoDelete();
      }
    });
    target.operationPanel = Utils.findRequiredViewAsType(source, R.id.ll_operation, "field 'operationPanel'", LinearLayout.class);
    target.modeMenuView = Utils.findRequiredViewAsType(source, R.id.view_mode_menu, "field 'modeMenuView'", ModeMenuView.class);
    view = Utils.findRequiredView(source, R.id.iv_effect, "field 'effectIv' and method 'clickEffect'");
    target.effectIv = Utils.castView(view, R.id.iv_effect, "field 'effectIv'", ImageView.class);
    effectView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickEffect();
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_filter, "field 'filterIv' and method 'clickFilter'");
    target.filterIv = Utils.castView(view, R.id.iv_filter, "field 'filterIv'", ImageView.class);
    filterView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickFilter();
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_menu_setting, "field 'settingIv' and method 'clickSetting'");
    target.settingIv = Utils.castView(view, R.id.iv_menu_setting, "field 'settingIv'", ImageView.class);
    settingView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickSetting();
      }
    });
    target.unreadTv = Utils.findRequiredViewAsType(source, R.id.tv_unread, "field 'unreadTv'", TextView.class);
    view = Utils.findRequiredView(source, R.id.iv_menu_switch, "field 'switchCameraIv' and method 'clickSwitch'");
    target.switchCameraIv = Utils.castView(view, R.id.iv_menu_switch, "field 'switchCameraIv'", ImageView.class);
    switchCameraView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickSwitch();
      }
    });
    target.watermarkView = Utils.findRequiredViewAsType(source, R.id.view_watermark, "field 'watermarkView'", WatermarkView.class);
    view = Utils.findRequiredView(source, R.id.iv_menu_gallery, "field 'galleryIv' and method 'clickGallery'");
    // The gallery view is cast to RoundedImageView rather than ImageView, so the layout must
    // declare that class for this id.
    target.galleryIv = Utils.castView(view, R.id.iv_menu_gallery, "field 'galleryIv'", RoundedImageView.class);
    galleryView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickGallery();
      }
    });
    // The top menu panel is found as a ConstraintLayout. A layout change to another container type
    // fails in this cast when the screen is created.
    target.topMenuPanel = Utils.findRequiredViewAsType(source, R.id.cl_top_menu, "field 'topMenuPanel'", ConstraintLayout.class);
    target.shootingTimeTv = Utils.findRequiredViewAsType(source, R.id.tv_shooting_time, "field 'shootingTimeTv'", TextView.class);
    view = Utils.findRequiredView(source, R.id.iv_menu_more, "field 'moreMenuIv' and method 'clickMenuMore'");
    target.moreMenuIv = Utils.castView(view, R.id.iv_menu_more, "field 'moreMenuIv'", ImageView.class);
    moreMenuView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickMenuMore();
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_menu_ratio, "field 'ratioMenuIv' and method 'clickRatio'");
    target.ratioMenuIv = Utils.castView(view, R.id.iv_menu_ratio, "field 'ratioMenuIv'", ImageView.class);
    ratioView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickRatio();
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_menu_vip, "field 'vipIv' and method 'clickVip'");
    target.vipIv = Utils.castView(view, R.id.iv_menu_vip, "field 'vipIv'", ImageView.class);
    vipView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickVip();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    MainActivity target = this.target;
    // Reached on a second unbind call, because the first call has already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rootView = null;
    target.cameraFl = null;
    target.cameraView = null;
    target.cameraTopMaskView = null;
    target.cameraBottomMaskView = null;
    target.recordShutterView = null;
    target.shootShutterView = null;
    target.recordedTimeTv = null;
    target.videoDoneIv = null;
    target.videoDeleteIv = null;
    target.operationPanel = null;
    target.modeMenuView = null;
    target.effectIv = null;
    target.filterIv = null;
    target.settingIv = null;
    target.unreadTv = null;
    target.switchCameraIv = null;
    target.watermarkView = null;
    target.galleryIv = null;
    target.topMenuPanel = null;
    target.shootingTimeTv = null;
    target.moreMenuIv = null;
    target.ratioMenuIv = null;
    target.vipIv = null;

    // Each listener holds the constructor's target parameter. Views that outlive the activity
    // would keep it reachable through the listener, so the listener is removed before the view
    // reference is dropped.
    recordView.setOnClickListener(null);
    recordView = null;
    shootView.setOnClickListener(null);
    shootView = null;
    videoDoneView.setOnClickListener(null);
    videoDoneView = null;
    videoDeleteView.setOnClickListener(null);
    videoDeleteView = null;
    effectView.setOnClickListener(null);
    effectView = null;
    filterView.setOnClickListener(null);
    filterView = null;
    settingView.setOnClickListener(null);
    settingView = null;
    switchCameraView.setOnClickListener(null);
    switchCameraView = null;
    galleryView.setOnClickListener(null);
    galleryView = null;
    moreMenuView.setOnClickListener(null);
    moreMenuView = null;
    ratioView.setOnClickListener(null);
    ratioView = null;
    vipView.setOnClickListener(null);
    vipView = null;
  }
}
