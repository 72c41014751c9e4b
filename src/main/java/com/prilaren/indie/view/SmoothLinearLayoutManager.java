package com.prilaren.indie.view;

import android.content.Context;

/**
 * The app's name for the album library's slow smooth-scrolling LinearLayoutManager.
 */
public class SmoothLinearLayoutManager extends com.prilaren.album.view.SmoothLinearLayoutManager {

  public SmoothLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
    super(context, orientation, reverseLayout);
  }
}
