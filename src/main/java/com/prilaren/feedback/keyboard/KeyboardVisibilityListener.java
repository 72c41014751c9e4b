/*
 * Detects the soft keyboard opening and closing by comparing, on each global layout pass, the root
 * view height with the window's visible frame. The constructor registers the listener, and the
 * callback fires only when the shown state flips.
 */
package com.prilaren.feedback.keyboard;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * 软键盘状态监听器
 */
public class KeyboardVisibilityListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public boolean keyboardShown;
    private final View view;
    private OnKeyboardChangeListener callback;

    public KeyboardVisibilityListener(View v, OnKeyboardChangeListener l) {
        callback = l;
        view = v;
        keyboardShown = false;

        view.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {
        Rect r = new Rect();
        view.getWindowVisibleDisplayFrame(r);

        // With density 3 the threshold is 600 px; a 2340 px root over a 1400 px visible frame
        // gives 940, reported as shown with height 940. The difference also counts any part of the
        // root outside the visible frame.
        int heightDiff = view.getRootView().getHeight() - (r.bottom - r.top);
        float threshold = 200 * view.getResources().getDisplayMetrics().density;

        if (!keyboardShown && heightDiff > threshold) {
            keyboardShown = true;
            if (callback != null) {
                callback.onKeyboardShow(heightDiff);
            }
        } else if (keyboardShown && heightDiff < threshold) {
            keyboardShown = false;
            if (callback != null) {
                callback.onKeyboardHide();
            }
        }
    }

    public interface OnKeyboardChangeListener {
        void onKeyboardShow(int keyHeight);

        void onKeyboardHide();
    }
}
