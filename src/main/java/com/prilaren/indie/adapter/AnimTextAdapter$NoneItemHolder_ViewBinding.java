/*
 * Looks up the none row's mask image and mask background views in the inflated item by id and
 * stores them on the holder; unbind clears both fields and drops the holder reference.
 */
package com.prilaren.indie.adapter;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cerdillac.storyeffecteditor.R;

public class AnimTextAdapter$NoneItemHolder_ViewBinding implements Unbinder {
  private AnimTextAdapter.NoneItemHolder target;

  @UiThread
  public AnimTextAdapter$NoneItemHolder_ViewBinding(AnimTextAdapter.NoneItemHolder target,
      View source) {
    this.target = target;

    target.maskView = Utils.findRequiredViewAsType(source, R.id.view_mask, "field 'maskView'", ImageView.class);
    target.maskBgView = Utils.findRequiredView(source, R.id.view_mask_bg, "field 'maskBgView'");
  }

  @Override
  @CallSuper
  public void unbind() {
    AnimTextAdapter.NoneItemHolder target = this.target;
    // A second unbind call throws, because the first one already cleared the holder reference.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.maskView = null;
    target.maskBgView = null;
  }
}
