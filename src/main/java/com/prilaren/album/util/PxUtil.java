package com.prilaren.album.util;

import android.content.Context;

public class PxUtil {

  /**
   * Rounds to the nearest pixel, e.g. 2dp at density 2.75 gives 6px.
   */
  public static int dp2px(Context context, float dp) {
    float density = context.getResources().getDisplayMetrics().density;
    return (int) (dp * density + 0.5f);
  }
}
