/*
 * Non-cancelable progress dialog that shows a percentage and a tip line. The tip is held in a
 * field until onCreate binds the views, while setProgress writes straight to its view.
 */
package com.prilaren.album.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.prilaren.album.R;

public class LoadingDialog extends BaseDialog {
  private String tipText = "";

  private LinearLayout progressPanel;
  private TextView progressView;
  private TextView tipView;

  public LoadingDialog(@NonNull Context context) {
    super(context, R.style.Dialog);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.dialog_loading);

    progressPanel = findViewById(R.id.ll_progress);
    progressView = findViewById(R.id.tv_progress);
    tipView = findViewById(R.id.tv_tip);

    // Back is still handled by onBackPressed below, which calls cancel directly, so this mainly
    // stops outside touches from cancelling.
    setCancelable(false);
    setProgress(0);
    tipView.setText(tipText);
  }

  /**
   * Returns this for chaining; only a call made before onCreate shows up, because the text is
   * copied to tipView there.
   */
  public LoadingDialog setTipText(String tipText) {
    this.tipText = tipText;
    return this;
  }

  /**
   * Needs onCreate to have run, since progressView is null until then; 42 shows as "42%".
   */
  public void setProgress(int progress) {
    progressView.setText(progress + "%");
  }

  @Override
  public void dismiss() {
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
