/*
 * Shows a modal progress dialog with a percentage label and a progress bar, plus an optional tip
 * and cancel button. setShowTip and setShowCancel are read only in onCreate, so they take effect
 * only when set before the first show. Outside touches cannot cancel it, but both the cancel
 * button and a back press call cancel() directly.
 */
package com.prilaren.indie.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import butterknife.ButterKnife;

import com.cerdillac.storyeffecteditor.R;
import com.prilaren.indie.view.ProgressView;

public class ProgressDialog extends BaseDialog {
    private TextView progressText;
    private ProgressView progressView;
    private TextView tipView;
    private RelativeLayout panelView;
    private TextView cancelView;

    private String tipText = "";
    private boolean showTip = false;
    private boolean showCancel = true;

    public ProgressDialog(@NonNull Context context) {
        super(context, R.style.Dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_progress);
        ButterKnife.bind(this);
        panelView = findViewById(R.id.rl_progress);
        progressText = findViewById(R.id.tv_progress);
        tipView = findViewById(R.id.tv_tip);
        progressView = findViewById(R.id.view_progress);
        cancelView = findViewById(R.id.tv_cancel);
        setCancelable(false);
        // Progress is reset to 0 on creation, and earlier setProgress calls are not kept.
        setProgress(0);
        progressView.setProgress(0);
        tipView.setVisibility(showTip ? View.VISIBLE : View.GONE);
        cancelView.setVisibility(showCancel ? View.VISIBLE : View.GONE);
        cancelView.setOnClickListener(this::onCancelClick);
    }

    private void onCancelClick(View v) {
        cancel();
    }

    /**
     * The null checks make calls before onCreate no-ops, and the value is not stored for later.
     */
    public void setProgress(int percent) {
        if (progressText != null) {
            progressText.setText(percent + "%");
        }
        if (progressView != null) {
            progressView.setProgress(percent);
        }
    }

    public void setShowTip(boolean b) {
        showTip = b;
    }

    public void setShowCancel(boolean b) {
        showCancel = b;
    }

    @Override
    public void dismiss() {
        // An IllegalArgumentException thrown while dismissing is logged instead of propagating to
        // the caller.
        try {
            super.dismiss();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        cancel();
    }
}
