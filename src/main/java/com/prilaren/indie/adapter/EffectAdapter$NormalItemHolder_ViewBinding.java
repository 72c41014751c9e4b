/*
 * Binds the seven view fields of the effect adapter's normal row holder to views found under the
 * row's root view, and clears them again on unbind. The constructor stores the holder so that
 * unbind can null each field.
 */
package com.prilaren.indie.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cerdillac.storyeffecteditor.R;

public class EffectAdapter$NormalItemHolder_ViewBinding implements Unbinder {
  private EffectAdapter.NormalItemHolder holder;

  @UiThread
  public EffectAdapter$NormalItemHolder_ViewBinding(EffectAdapter.NormalItemHolder holder,
      View source) {
    this.holder = holder;

    // findRequiredViewAsType throws if the id is missing under source or the view has another
    // type. The quoted text names the field in that error.
    holder.showIv = Utils.findRequiredViewAsType(source, R.id.iv_show, "field 'showIv'", ImageView.class);
    holder.nameTv = Utils.findRequiredViewAsType(source, R.id.tv_name, "field 'nameTv'", TextView.class);
    holder.downloadPb = Utils.findRequiredViewAsType(source, R.id.pb_download, "field 'downloadPb'", ProgressBar.class);
    // The mask is bound as a plain View, so no type check is done for it.
    holder.maskView = Utils.findRequiredView(source, R.id.view_mask, "field 'maskView'");
    holder.selectedIv = Utils.findRequiredViewAsType(source, R.id.iv_select, "field 'selectedIv'", ImageView.class);
    holder.vipIv = Utils.findRequiredViewAsType(source, R.id.iv_menu_vip, "field 'vipIv'", ImageView.class);
    holder.newIv = Utils.findRequiredViewAsType(source, R.id.iv_new, "field 'newIv'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    EffectAdapter.NormalItemHolder holder = this.holder;
    if (holder == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    // The stored holder is cleared before the fields, so a second unbind reaches the exception
    // above.
    this.holder = null;

    holder.showIv = null;
    holder.nameTv = null;
    holder.downloadPb = null;
    holder.maskView = null;
    holder.selectedIv = null;
    holder.vipIv = null;
    holder.newIv = null;
  }
}
