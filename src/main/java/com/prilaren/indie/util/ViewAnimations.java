/*
 * Animates a view's layout height between two pixel values with a ValueAnimator that rewrites
 * LayoutParams.height on each frame. The expand path makes the view visible first, and the
 * collapse path sets it to GONE at the end. Both remove their listeners when the animation ends
 * and then pass the end event to an optional caller listener.
 */
package com.prilaren.indie.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

public class ViewAnimations {

    /**
     * Passes a duration of 0, so the animator keeps its default duration.
     */
    public static void expandHeight(final View v, int from, int to) {
        animateHeight(v, from, to, 0, null);
    }

    public static void animateHeight(final View v, int from, int to,
                                     long duration, final AnimatorListenerAdapter listener) {
        // A null view is ignored. The view must already have layout params, or each update fails.
        if (v == null) return;

        v.clearAnimation();

        // The view is made visible before the first frame so the growth shows from the start
        // height.
        v.setVisibility(View.VISIBLE);

        //animation values.
        final ValueAnimator valueAnimator = ValueAnimator.ofInt(from, to);
        // A zero or negative duration leaves the animator's default in place.
        if (duration > 0) {
            valueAnimator.setDuration(duration);
        }

        //animation value update listener.
        ValueAnimator.AnimatorUpdateListener listenerUpdate = animation -> applyAnimatedHeight(v, animation);
        valueAnimator.addUpdateListener(listenerUpdate);

        //animation value change listener.
        valueAnimator.addListener(new AnimatorListenerAdapter() {

            //release resource when animation is over.
            @Override
            public void onAnimationEnd(Animator animation) {
                // Removing the listeners on end lets the animator drop its references to the view
                // and to the caller's listener. A cancel also reaches this point.
                v.clearAnimation();

                valueAnimator.removeAllUpdateListeners();
                valueAnimator.removeAllListeners();

                if (null != listener) listener.onAnimationEnd(animation);
            }
        });

        valueAnimator.start();
    }

    private static void applyAnimatedHeight(View v, ValueAnimator animation) {
        //when animation is over, the height is the 'to' value.
        Integer value = (Integer) animation.getAnimatedValue();
        // Setting the params back requests a new layout with the updated height; the last update
        // applies the to value.
        ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
        layoutParams.height = value.intValue();
        v.setLayoutParams(layoutParams);
    }

    public static void collapseHeight(View v, int from, int to) {
        animateHeightAndHide(v, from, to, null);
    }

    /**
     * No duration is set, so the default is used. The view stays visible while its height changes
     * and is set to GONE only at the end, so collapsing from 200 to 0, for example, shows the
     * shrink and then frees the layout space.
     */
    public static void animateHeightAndHide(final View v, int from, int to, final AnimatorListenerAdapter listener) {
        if (v == null) return;

        v.clearAnimation();

        //animation values.
        final ValueAnimator valueAnimator = ValueAnimator.ofInt(from, to);

        //animation value update listener.
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                //when animation is over, the height is the 'to' value.
                Integer value = (Integer) animation.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
                layoutParams.height = value.intValue();
                v.setLayoutParams(layoutParams);
            }
        });

        //animation value change listener.
        valueAnimator.addListener(new AnimatorListenerAdapter() {

            //release resource when animation is over.
            @Override
            public void onAnimationEnd(Animator animation) {

                // GONE is set even after a cancel, because cancelling also calls onAnimationEnd.
                v.setVisibility(View.GONE);

                v.clearAnimation();

                valueAnimator.removeAllUpdateListeners();
                valueAnimator.removeAllListeners();

                if (null != listener) listener.onAnimationEnd(animation);
            }
        });

        //start animation.
        valueAnimator.start();
    }

}
