/*
 * Slides a view by animating its top margin from a start value to an end value. It sets the start
 * margin and makes the view visible first, then writes each animated value back to the layout
 * params, and an optional callback fires at the end. The two short overloads use 200 ms.
 */
package com.prilaren.album.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.widget.LinearLayout;

public class AnimUtil {
  public static void move(final View view, final int startValue, final int endValue) {
    move(view, startValue, endValue, 200L, null);
  }

  public static void move(final View view, final int startValue, final int endValue, final AnimationListener listener) {
    move(view, startValue, endValue, 200L, listener);
  }

  public static void move(final View view, final int startValue, final int endValue, long duration, final AnimationListener listener) {
    if (view == null) {
      return;
    }
    view.clearAnimation();

    // The view's parent must be a LinearLayout, otherwise this cast fails; a null view has already
    // returned above.
    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
    layoutParams.topMargin = startValue;
    view.setLayoutParams(layoutParams);
    view.setVisibility(View.VISIBLE);

    // E.g. move(v, -120, 0) slides the view down from 120 px above its slot into place.
    ValueAnimator animNavBar = ObjectAnimator.ofInt(startValue, endValue);
    animNavBar.addUpdateListener(animation -> {
      int topMargin = (int) animation.getAnimatedValue();
      LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
      params.topMargin = topMargin;
      view.setLayoutParams(params);
    });
    animNavBar.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        view.clearAnimation();
        if (listener != null) {
          listener.onEnd();
        }
      }
    });
    animNavBar.setDuration(duration);
    animNavBar.start();
  }

  public interface AnimationListener {
    void onEnd();
  }

}
