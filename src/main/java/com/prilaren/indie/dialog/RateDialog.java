/*
 * Shows a rating prompt with an animated star and reports one boolean to an optional listener:
 * true only from the five-star button, false from close, the dislike button or any cancel,
 * including back. Each exit dismisses before notifying the listener, and the star animation runs
 * from onStart until dismiss.
 */
package com.prilaren.indie.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.cerdillac.storyeffecteditor.R;

public class RateDialog extends BaseDialog {

    private ImageView closeView;
    private Button fiveStarButton;
    private Button unlikeButton;

    private AnimationDrawable starAnimation;
    private ImageView starView;

    private RateListener listener;

    public RateDialog(@NonNull Context context) {
        super(context, R.style.Dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_rate);

        initViews();
    }

    private void initViews() {
        closeView = findViewById(R.id.iv_close);
        fiveStarButton = findViewById(R.id.fivestar);
        unlikeButton = findViewById(R.id.unlike);

        closeView.setOnClickListener(this::onCloseClicked);
        unlikeButton.setOnClickListener(this::onUnlikeClicked);
        setOnCancelListener(this::onCancelled);
        fiveStarButton.setOnClickListener(this::onFiveStarClicked);

        initStarView();
    }

    private void onCloseClicked(View view) {
        dismiss();
        if (listener != null) {
            listener.click(false);
        }
    }

    private void onUnlikeClicked(View view) {
        dismiss();
        if (listener != null) {
            listener.click(false);
        }
    }

    private void onCancelled(DialogInterface dialog) {
        dismiss();
        if (listener != null) {
            listener.click(false);
        }
    }

    private void onFiveStarClicked(View view) {
        dismiss();
        if (listener != null) {
            listener.click(true);
        }
    }

    private void initStarView() {
        starView = findViewById(R.id.star);
        // The star view's background must be an AnimationDrawable, or this cast throws during
        // onCreate.
        starAnimation = (AnimationDrawable) starView.getBackground();
    }

    public void setListener(RateListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Restarted on every show, since onStart runs each time the dialog becomes visible again.
        if (starAnimation != null) {
            starAnimation.start();
        }
    }

    @Override
    public void dismiss() {
        // Makes repeated calls harmless, such as the cancel listener's dismiss after cancel() has
        // already closed the dialog.
        if (!isShowing()) return;
        if (starAnimation != null) {
            starAnimation.stop();
        }
        super.dismiss();
    }

    @Override
    public void onBackPressed() {
        // Calling cancel() directly sends back presses through the cancel listener, which reports
        // false.
        cancel();
    }

    public interface RateListener {
        void click(boolean fiveStar);
    }
}
