/*
 * Dialog base that defaults to the R.style.Dialog theme, records an Activity context as its owner,
 * paints the status bar black on API 21 and up, and shows itself with navigation hidden in sticky
 * immersive mode. dismiss does nothing when the dialog is not showing.
 */
package com.prilaren.album.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.prilaren.album.R;

public class BaseDialog extends Dialog {
  public BaseDialog(@NonNull Context context) {
    this(context, R.style.Dialog);
  }

  public BaseDialog(@NonNull Context context, int themeResId) {
    super(context, themeResId);
    // Only an Activity context can own the dialog; any other context leaves the owner unset.
    if (context instanceof Activity) {
      setOwnerActivity((Activity) context);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      getWindow().setStatusBarColor(Color.BLACK);
    }
  }

  @Override
  public void show() {
    try {
      // The window stays unfocusable while it is shown and the immersive flags are applied, and it
      // becomes focusable again only afterwards; an exception from any step is printed, not
      // thrown.
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
      super.show();
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
      }
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void dismiss() {
    if (!isShowing()) {
      return;
    }
    try {
      super.dismiss();
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
    }
  }
}
