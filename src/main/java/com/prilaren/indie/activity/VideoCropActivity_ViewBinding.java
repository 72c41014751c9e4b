/*
 * Binds the crop screen's layout views to fields of a VideoCropActivity and routes taps on the
 * play, rotate, done and back views to that activity's click methods. The constructor looks up
 * each view by resource id in the given root, throwing if a required view is missing or has the
 * wrong type, and sets debouncing click listeners on the four clickable views. It keeps those four
 * views so that unbind can detach their listeners later. unbind clears the activity's view fields
 * and listeners, and any call after the first throws.
 */
package com.prilaren.indie.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cerdillac.storyeffecteditor.R;
import com.prilaren.indie.media.view.SimpleSurfaceView;

public class VideoCropActivity_ViewBinding implements Unbinder {
    /**
     * Kept so that unbind can reach the activity's fields; unbind sets it to null, which also
     * marks the binding as already cleared.
     */
    private VideoCropActivity target;

    /**
     * Held only so that unbind can remove their listeners; the back view has no field on the
     * activity, so this is its only reference here.
     */
    private View playClickView, rotateClickView, doneClickView, backClickView;

    @UiThread
    public VideoCropActivity_ViewBinding(final VideoCropActivity target, View source) {
        this.target = target;

        target.videoSurfaceView = Utils.findRequiredViewAsType(source, R.id.sv_video, "field 'videoSurfaceView'", SimpleSurfaceView.class);
        // A single lookup serves both the field and the click method, and the description names
        // both so that a lookup failure points to the binding that needed this view.
        View view = Utils.findRequiredView(source, R.id.iv_play, "field 'playIv' and method 'clickPlay'");
        target.playIv = Utils.castView(view, R.id.iv_play, "field 'playIv'", ImageView.class);
        playClickView = view;
        // The debouncing listener suppresses rapid repeated taps instead of running the activity
        // method for each one.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.clickPlay();
            }
        });
        view = Utils.findRequiredView(source, R.id.iv_rotate, "field 'rotateIv' and method 'clickRotate'");
        target.rotateIv = Utils.castView(view, R.id.iv_rotate, "field 'rotateIv'", ImageView.class);
        rotateClickView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.clickRotate();
            }
        });
        target.bottomPanel = Utils.findRequiredViewAsType(source, R.id.rl_bottom, "field 'bottomPanel'", RelativeLayout.class);
        target.framesPanel = Utils.findRequiredViewAsType(source, R.id.ll_frames, "field 'framesPanel'", LinearLayout.class);
        target.timeTv = Utils.findRequiredViewAsType(source, R.id.tv_time, "field 'timeTv'", TextView.class);
        target.playPoleIv = Utils.findRequiredViewAsType(source, R.id.iv_pole_play, "field 'playPoleIv'", ImageView.class);
        target.leftPoleIv = Utils.findRequiredViewAsType(source, R.id.iv_pole_left, "field 'leftPoleIv'", ImageView.class);
        // Bound as a plain View with no type check, unlike the ImageView poles above it.
        target.leftPoleIv1 = Utils.findRequiredView(source, R.id.view_pole_left1, "field 'leftPoleIv1'");
        target.rightPoleIv = Utils.findRequiredViewAsType(source, R.id.iv_pole_right, "field 'rightPoleIv'", ImageView.class);
        target.rightPoleIv1 = Utils.findRequiredView(source, R.id.view_pole_right1, "field 'rightPoleIv1'");
        target.leftMaskView = Utils.findRequiredView(source, R.id.view_mask_left, "field 'leftMaskView'");
        target.rightMaskView = Utils.findRequiredView(source, R.id.view_mask_right, "field 'rightMaskView'");
        target.segmentView = Utils.findRequiredView(source, R.id.view_segment, "field 'segmentView'");
        view = Utils.findRequiredView(source, R.id.iv_done, "field 'doneIv' and method 'clickDone'");
        target.doneIv = Utils.castView(view, R.id.iv_done, "field 'doneIv'", ImageView.class);
        doneClickView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.clickDone();
            }
        });
        // The back view is bound only for its click method, so no activity field is set.
        view = Utils.findRequiredView(source, R.id.iv_back, "method 'clickBack'");
        backClickView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.clickBack();
            }
        });
    }

    @CallSuper
    @Override
    public void unbind() {
        VideoCropActivity target = this.target;
        // A second unbind fails here, before any field is touched.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.videoSurfaceView = null;
        target.playIv = null;
        target.rotateIv = null;
        target.bottomPanel = null;
        target.framesPanel = null;
        target.timeTv = null;
        target.playPoleIv = null;
        target.leftPoleIv = null;
        target.leftPoleIv1 = null;
        target.rightPoleIv = null;
        target.rightPoleIv1 = null;
        target.leftMaskView = null;
        target.rightMaskView = null;
        target.segmentView = null;
        target.doneIv = null;

        // The anonymous listeners capture the activity, so clearing them stops these views from
        // keeping it reachable after unbinding.
        playClickView.setOnClickListener(null);
        playClickView = null;
        rotateClickView.setOnClickListener(null);
        rotateClickView = null;
        doneClickView.setOnClickListener(null);
        doneClickView = null;
        backClickView.setOnClickListener(null);
        backClickView = null;
    }
}
