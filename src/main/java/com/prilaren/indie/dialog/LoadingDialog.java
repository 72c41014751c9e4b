/*
 * Shows a modal loading indicator with a percentage label and a tip, whose views ButterKnife binds
 * in onCreate. Outside touches cannot cancel it, yet onBackPressed calls cancel() directly, so a
 * back press still cancels it and reaches any listener set through setOnCancelListener.
 */
package com.prilaren.indie.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.cerdillac.storyeffecteditor.R;

public class LoadingDialog extends BaseDialog {
    @BindView(R.id.ll_progress)
    LinearLayout progressPanel;
    @BindView(R.id.tv_progress)
    TextView progressView;
    @BindView(R.id.tv_tip)
    TextView tipView;

    private String tipText = "";

    public LoadingDialog(@NonNull Context context) {
        super(context, R.style.Dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_loading);
        // This fills the @BindView fields; setProgressPercent and tipView would be null before
        // this line.
        ButterKnife.bind(this);
        setCancelable(false);
        setProgressPercent(0);
        tipView.setText(tipText);
    }

    /**
     * Calls before onCreate would hit a null view, because the fields are bound only there.
     */
    public void setProgressPercent(int percent) {
        progressView.setText(percent + "%");
    }

    @Override
    public void dismiss() {
        // Repeated dismiss calls while the dialog is hidden are no-ops.
        if (!isShowing()) return;
        super.dismiss();
    }

    @Override
    public void onBackPressed() {
        cancel();
    }

    @Override
    public void setOnCancelListener(@Nullable DialogInterface.OnCancelListener listener) {
        super.setOnCancelListener(listener);
    }
}
