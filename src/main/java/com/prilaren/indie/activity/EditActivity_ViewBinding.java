/*
 * Binds EditActivity's views for one root view. The constructor looks up each view by ID and
 * assigns it to the matching activity field. It also sets a debounced click listener on the back,
 * done and five menu views, each calling the matching activity method. The clickable views are
 * kept here too, so unbind can remove their listeners; unbind may run once, after which the
 * activity fields are null and the listeners removed.
 */
package com.prilaren.indie.activity;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cerdillac.storyeffecteditor.R;
import com.prilaren.indie.media.view.SimpleSurfaceView;
import com.prilaren.indie.view.TransformView;
import com.prilaren.indie.view.WatermarkView;

public class EditActivity_ViewBinding implements Unbinder {
    /**
     * Target of the bindings; it is null after unbind, which is how a second unbind is detected.
     */
    private EditActivity activity;

    /**
     * Clickable views kept only so unbind can detach their listeners.
     */
    private View backView;
    private View doneView;
    private View effectMenuView;
    private View filterMenuView;
    private View musicMenuView;
    private View textMenuView;
    private View cropMenuView;


    /**
     * Must run on the UI thread. Each required lookup throws an IllegalStateException naming the
     * field if the ID is absent under view, so a layout lacking any of these IDs fails here rather
     * than later.
     */
    @UiThread
    public EditActivity_ViewBinding(EditActivity activity, View view) {
        this.activity = activity;
        // Plain views are cast to the field's type in the same call; the string names the field in
        // the error message.
        activity.rootView = Utils.findRequiredViewAsType(view, R.id.rl_root, "field 'rootView'", RelativeLayout.class);
        activity.bottomPanel = Utils.findRequiredViewAsType(view, R.id.cl_bottom, "field 'bottomPanel'", ConstraintLayout.class);

        activity.videoSurfaceView = Utils.findRequiredViewAsType(view, R.id.sv_video, "field 'videoSurfaceView'", SimpleSurfaceView.class);
        // Clickable views are found first as View and cast separately, so the same object is
        // stored both on the activity and in this binding.
        View backIvView = Utils.findRequiredView(view, R.id.iv_back, "field 'backIv' and method 'clickBack'");
        activity.backIv = Utils.castView(backIvView, R.id.iv_back, "field 'backIv'", ImageView.class);
        this.backView = backIvView;
        // DebouncingOnClickListener ignores further clicks until a re-enable posted to the main
        // thread runs, so a quick double tap calls clickBack once.
        backIvView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                activity.clickBack();
            }
        });
        // Same pattern as back: done calls clickDone.
        View doneTvView = Utils.findRequiredView(view, R.id.tv_done, "field 'doneTv' and method 'clickDone'");
        activity.doneTv = Utils.castView(doneTvView, R.id.tv_done, "field 'doneTv'", TextView.class);
        this.doneView = doneTvView;
        doneTvView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                activity.clickDone();
            }
        });
        // These views get no listener and are only assigned.
        activity.watermarkView = Utils.findRequiredViewAsType(view, R.id.view_watermark, "field 'watermarkView'", WatermarkView.class);
        activity.overLayerView = Utils.findRequiredViewAsType(view, R.id.rl_overlayer, "field 'overLayerView'", RelativeLayout.class);
        activity.overTextView = Utils.findRequiredViewAsType(view, R.id.fl_text, "field 'overTextView'", FrameLayout.class);
        activity.transformView = Utils.findRequiredViewAsType(view, R.id.touch_view, "field 'transformView'", TransformView.class);
        activity.surfaceTopMaskIv = Utils.findRequiredViewAsType(view, R.id.iv_mask_top, "field 'surfaceTopMaskIv'", ImageView.class);
        activity.surfaceBottomMaskIv = Utils.findRequiredViewAsType(view, R.id.iv_mask_bottom, "field 'surfaceBottomMaskIv'", ImageView.class);

        // The five menu items follow the same pattern. The local variable shadows the field of the
        // same name, so the field is set through this.
        View effectMenuView = Utils.findRequiredView(view, R.id.tv_menu_effect, "field 'effectMenuTv' and method 'clickEffects'");
        activity.effectMenuTv = Utils.castView(effectMenuView, R.id.tv_menu_effect, "field 'effectMenuTv'", TextView.class);
        this.effectMenuView = effectMenuView;
        effectMenuView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                activity.clickEffects();
            }
        });
        View filterMenuView = Utils.findRequiredView(view, R.id.tv_menu_filter, "field 'filterMenuTv' and method 'clickFilters'");
        activity.filterMenuTv = Utils.castView(filterMenuView, R.id.tv_menu_filter, "field 'filterMenuTv'", TextView.class);
        this.filterMenuView = filterMenuView;
        filterMenuView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                activity.clickFilters();
            }
        });
        View musicMenuView = Utils.findRequiredView(view, R.id.tv_menu_music, "field 'musicMenuTv' and method 'clickMusic'");
        activity.musicMenuTv = Utils.castView(musicMenuView, R.id.tv_menu_music, "field 'musicMenuTv'", TextView.class);
        this.musicMenuView = musicMenuView;
        musicMenuView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                activity.clickMusic();
            }
        });
        View textMenuView = Utils.findRequiredView(view, R.id.tv_menu_text, "field 'textMenuTv' and method 'clickText'");
        activity.textMenuTv = Utils.castView(textMenuView, R.id.tv_menu_text, "field 'textMenuTv'", TextView.class);
        this.textMenuView = textMenuView;
        textMenuView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                activity.clickText();
            }
        });
        View cropMenuView = Utils.findRequiredView(view, R.id.tv_menu_crop, "field 'cropMenuTv' and method 'clickCrop'");
        activity.cropMenuTv = Utils.castView(cropMenuView, R.id.tv_menu_crop, "field 'cropMenuTv'", TextView.class);
        this.cropMenuView = cropMenuView;
        cropMenuView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                activity.clickCrop();
            }
        });
    }

    /**
     * Subclasses that override unbind must call super.
     */
    @Override
    @CallSuper
    public void unbind() {
        EditActivity target = this.activity;
        // A second call finds the target already cleared and throws.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            // The target is cleared before anything else, so any later call throws even while the
            // views below are still being reset.
            this.activity = null;

            // Every activity field set in the constructor is nulled here, dropping the activity's
            // references to the views.
            target.rootView = null;
            target.bottomPanel = null;

            target.videoSurfaceView = null;
            target.backIv = null;
            target.doneTv = null;
            target.watermarkView = null;
            target.overLayerView = null;
            target.overTextView = null;
            target.transformView = null;
            target.surfaceTopMaskIv = null;
            target.surfaceBottomMaskIv = null;

            target.effectMenuTv = null;
            target.filterMenuTv = null;
            target.musicMenuTv = null;
            target.textMenuTv = null;
            target.cropMenuTv = null;

            // Removing each listener drops the anonymous listener, which holds the activity,
            // before this binding releases the view.
            this.backView.setOnClickListener(null);
            this.backView = null;
            this.doneView.setOnClickListener(null);
            this.doneView = null;
            this.effectMenuView.setOnClickListener(null);
            this.effectMenuView = null;
            this.filterMenuView.setOnClickListener(null);
            this.filterMenuView = null;
            this.musicMenuView.setOnClickListener(null);
            this.musicMenuView = null;
            this.textMenuView.setOnClickListener(null);
            this.textMenuView = null;
            this.cropMenuView.setOnClickListener(null);
            this.cropMenuView = null;
        }
    }
}
