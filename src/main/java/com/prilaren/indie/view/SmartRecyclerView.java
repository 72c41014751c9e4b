package com.prilaren.indie.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The app's name for the album library's SmartRecyclerView (fling speed and centring scrolls).
 */
public class SmartRecyclerView extends com.prilaren.album.view.SmartRecyclerView {

  public SmartRecyclerView(@NonNull Context context) {
    super(context);
  }

  public SmartRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
  }

  public SmartRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }
}
