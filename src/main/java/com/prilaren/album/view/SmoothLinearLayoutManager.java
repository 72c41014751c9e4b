package com.prilaren.album.view;

import android.content.Context;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A LinearLayoutManager whose smoothScrollToPosition glides at a fixed, slower pace than the
 * default (MILLIS_PER_INCH per inch of travel instead of 25) and stops as soon as the item is
 * fully shown.
 */
public class SmoothLinearLayoutManager extends LinearLayoutManager {

  private static final float MILLIS_PER_INCH = 60f;

  public SmoothLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
    super(context, orientation, reverseLayout);
  }

  @Override
  public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
    LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
      @Override
      protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
        return MILLIS_PER_INCH / displayMetrics.densityDpi;
      }
    };
    scroller.setTargetPosition(position);
    startSmoothScroll(scroller);
  }
}
