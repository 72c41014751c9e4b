/*
 * Fills LoadingDialog's three view fields from a source view by id and expected type, and clears
 * them again on unbind. Each lookup is required, so a missing or wrongly typed view fails during
 * binding instead of leaving a null field.
 */
package com.prilaren.indie.dialog;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cerdillac.storyeffecteditor.R;

public class LoadingDialog_ViewBinding implements Unbinder {
  private LoadingDialog target;

  @UiThread
  public LoadingDialog_ViewBinding(LoadingDialog target, View source) {
    this.target = target;

    target.progressPanel = Utils.findRequiredViewAsType(source, R.id.ll_progress, "field 'progressPanel'", LinearLayout.class);
    target.progressView = Utils.findRequiredViewAsType(source, R.id.tv_progress, "field 'progressView'", TextView.class);
    target.tipView = Utils.findRequiredViewAsType(source, R.id.tv_tip, "field 'tipView'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    LoadingDialog target = this.target;
    // unbind works once: the target reference is cleared first, so a second call throws instead of
    // silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.progressPanel = null;
    target.progressView = null;
    target.tipView = null;
  }
}
