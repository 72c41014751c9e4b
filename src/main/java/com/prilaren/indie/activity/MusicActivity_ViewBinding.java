/*
 * Binds MusicActivity's five view fields by id and attaches debounced click listeners that call
 * clickImportMusic and clickBack. It keeps those two views so unbind can detach their listeners.
 * unbind clears the fields and listeners, and it throws if called twice.
 */
package com.prilaren.indie.activity;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cerdillac.storyeffecteditor.R;
import com.prilaren.indie.view.SmartRecyclerView;

public class MusicActivity_ViewBinding implements Unbinder {
  private MusicActivity target;

  private View importMusicView;

  private View backView;

  @UiThread
  public MusicActivity_ViewBinding(MusicActivity target, View source) {
    this.target = target;

    target.titleTv = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'titleTv'", TextView.class);
    target.categoriesRv = Utils.findRequiredViewAsType(source, R.id.rv_categories, "field 'categoriesRv'", SmartRecyclerView.class);
    target.musicVp = Utils.findRequiredViewAsType(source, R.id.vp_musics, "field 'musicVp'", ViewPager.class);
    target.noFavoritesPanel = Utils.findRequiredViewAsType(source, R.id.rl_no_favorites, "field 'noFavoritesPanel'", RelativeLayout.class);
    target.importTv = Utils.findRequiredViewAsType(source, R.id.tv_import, "field 'importTv'", TextView.class);
    View view;
    // These two views have no field on the target. They are looked up only to receive listeners,
    // which is why the description names just the method.
    view = Utils.findRequiredView(source, R.id.ll_import_music, "method 'clickImportMusic'");
    importMusicView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickImportMusic();
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_back, "method 'clickBack'");
    backView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickBack();
      }
    });
  }

  /**
   * Each listener holds the constructor's target parameter. Removing the listeners, not nulling
   * this field, is what stops clicks from reaching a finished activity.
   */
  @Override
  @CallSuper
  public void unbind() {
    MusicActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.titleTv = null;
    target.categoriesRv = null;
    target.musicVp = null;
    target.noFavoritesPanel = null;
    target.importTv = null;

    importMusicView.setOnClickListener(null);
    importMusicView = null;
    backView.setOnClickListener(null);
    backView = null;
  }
}
