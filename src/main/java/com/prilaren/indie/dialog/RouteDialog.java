/*
 * Offers one gallery item as either a photo choice or a video choice. The caller sets media and
 * listener through chainable setters before showing; onStart then loads the same media path into
 * both thumbnails with Glide and starts a blink on the video mask, so a later setMedia takes
 * effect on the next show. Tapping a thumbnail reports the media with isVideo false or true, while
 * the close view, the cancel view and any cancel report onDismissed. Each exit dismisses before
 * notifying, and dismiss stops the blink animator.
 */
package com.prilaren.indie.dialog;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.cerdillac.storyeffecteditor.R;
import com.prilaren.album.bean.GalleryMedia;
import com.makeramen.roundedimageview.RoundedImageView;

public class RouteDialog extends BaseDialog {

    public interface RouteListener {
        void onMediaChosen(GalleryMedia media, boolean isVideo);
        void onDismissed();
    }

    public RouteListener listener;

    private View closeView;
    private RoundedImageView photoView;
    private RoundedImageView videoView;
    private View videoMaskView;

    private GalleryMedia media;

    public RouteDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_route);
        makeWindowTransparent();
        initViews();
    }

    private void makeWindowTransparent() {
        // Clears the window background so only the layout's own views are drawn.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    private void initViews() {
        closeView = findViewById(R.id.view_close);
        photoView = findViewById(R.id.iv_menu_photo);
        videoView = findViewById(R.id.iv_menu_video);
        videoMaskView = findViewById(R.id.view_video_muen_mask);

        setCloseListeners();
        setClickListeners();
    }

    @Override
    protected void onStart() {
        super.onStart();
        loadMedia();
    }

    public RouteDialog setMedia(GalleryMedia media) {
        this.media = media;
        return this;
    }

    private void loadMedia() {
        // Without media, both thumbnails stay unloaded and the mask never blinks.
        if (media == null) return;
        Glide.with(getContext())
                .load(media.getPath())
                .into(photoView);
        Glide.with(getContext())
                .load(media.getPath())
                .into(videoView);
        startMaskAnimation();
    }

    private ValueAnimator blinkAnimator;
    private void startMaskAnimation() {
        // Cancelling the previous animator keeps repeated shows from running two loops that toggle
        // the same mask.
        if (blinkAnimator != null) {
            blinkAnimator.cancel();
        }
        // Only the frame ticks are used, never the int values; the infinite repeat keeps ticks
        // coming until stopMaskAnimation cancels it.
        blinkAnimator = ValueAnimator.ofInt(0, Integer.MAX_VALUE);
        blinkAnimator.setRepeatCount(ValueAnimator.INFINITE);
        blinkAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            int value = 0;
            int count = 0;
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Skips ticks while count is positive, then resets it to 30, so the mask flips
                // once every 31 ticks: count starts at 0, so tick 1 switches to color_round_2,
                // ticks 2 to 31 return early, and tick 32 switches back to color_round_1.
                if (count-- > 0) return;
                count = 30;
                if (value == 0) {
                    value = 1;
                    videoMaskView.setBackgroundResource(R.drawable.color_round_2);
                } else {
                    value = 0;
                    videoMaskView.setBackgroundResource(R.drawable.color_round_1);
                }
            }
        });
        blinkAnimator.start();
    }

    private void setClickListeners() {
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    // media is whatever setMedia stored, and can be null if it was never called.
                    listener.onMediaChosen(media, false);
                }
            }
        });
        videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onMediaChosen(media, true);
                }
            }
        });
    }

    private void setCloseListeners() {
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onDismissed();
                }
            }
        });
        findViewById(R.id.view_cancel).setOnClickListener(this::onCancelClicked);
        // Back presses and other cancellations land here and report onDismissed, the same as the
        // close and cancel views.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dismiss();
                if (listener != null) {
                    listener.onDismissed();
                }
            }
        });
    }

    private void onCancelClicked(View view) {
        dismiss();
        if (listener != null) {
            listener.onDismissed();
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Runs after super.dismiss on every call, then nulls the field so the next onStart creates
        // a fresh animator.
        stopMaskAnimation();
    }

    private void stopMaskAnimation() {
        if (blinkAnimator != null) {
            blinkAnimator.cancel();
            blinkAnimator = null;
        }
    }

    public RouteDialog setListener(RouteListener listener) {
        this.listener = listener;
        return this;
    }
}
