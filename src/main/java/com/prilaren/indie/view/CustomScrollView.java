/*
 * Horizontal scroll view that turns raw scroll changes into start, change and end events for one
 * ScrollListener. The first change after a rest reports start and posts scrollChecker.
 * scrollChecker re-posts itself until no change has come for more than delayMillis, then reports
 * end. Moves made through scrollTo are not reported.
 */
package com.prilaren.indie.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class CustomScrollView extends HorizontalScrollView {

    private ScrollListener listener;

    /**
     * -1 means no scroll is in progress; otherwise, the time of the latest reported change.
     */
    private long lastScrollTime = -1;
    /**
     * While true, scroll changes are reported. scrollTo sets it to false so an onScrollChanged
     * caused by that call is swallowed.
     */
    private boolean reportScroll = true;
    private long delayMillis = 80;

    public interface ScrollListener {
        void onScrollStart();
        void onScrollEnd();
        void onScrollChanged(int l, int t, int oldL, int oldT);
    }

    public CustomScrollView(Context context) {
        super(context);
    }

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setVerticalScrollBarEnabled(false);
    }

    public void setScrollChangedListener(ScrollListener listener) {
        this.listener = listener;
    }

    @Override
    public void scrollTo(int x, int y) {
        // super.scrollTo calls onScrollChanged synchronously when the position moves, and the flag
        // swallows that call. Resetting afterwards covers the case where the position did not
        // move.
        reportScroll = false;
        super.scrollTo(x, y);
        reportScroll = true;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        if (!reportScroll) {
            reportScroll = true;
            return;
        }

        if (lastScrollTime == -1) {
            if (listener != null) {
                listener.onScrollStart();
            }
            postDelayed(scrollChecker, delayMillis);
        }
        lastScrollTime = System.currentTimeMillis();

        if (listener != null) {
            listener.onScrollChanged(l, t, oldl, oldt);
        }
    }

    private Runnable scrollChecker = new Runnable() {
        @Override
        public void run() {
            // For a last change at 1000 ms, a check at 1080 sees 80, which is not over 80, and
            // re-posts. The check at 1160 sees 160 and ends the scroll.
            if (System.currentTimeMillis() - lastScrollTime > delayMillis) {
                lastScrollTime = -1;
                if (listener != null) {
                    listener.onScrollEnd();
                }
            } else {
                CustomScrollView.this.postDelayed(this, delayMillis);
            }
        }
    };
}
