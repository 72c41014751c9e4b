/*
 * Base overlay view that places decoration bitmaps from a ViewEffect as ImageViews pinned to its
 * edges, and gives subclasses helpers for a time label. Subclasses call super.applyEffect to get
 * the decorations, then add their own labels. Their refresh overrides gate updates with
 * shouldRefresh, which lets at most one call through per 500 ms using the shared lastRefreshTime.
 * formatTime renders the current clock with a pattern.
 */
package com.prilaren.indie.media.effectview;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.prilaren.indie.bean.ViewEffect;

import java.text.SimpleDateFormat;
import java.util.Date;

public class EffectLayerView extends RelativeLayout {
    /**
     * Hold the top and bottom decor views from the last applyEffect that supplied those bitmaps;
     * each stays null if that bitmap never came.
     */
    protected ImageView topDecorView;
    protected ImageView bottomDecorView;
    /**
     * Size passed to the last applyEffect, stored even when the effect is null; both are 0 before
     * any call.
     */
    private int viewWidth;
    private int viewHeight;

    public EffectLayerView(Context context) {
        super(context);
    }

    public EffectLayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EffectLayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public LayoutParams getMatchParentParams() {
        // -1 is MATCH_PARENT for both dimensions.
        return new LayoutParams(-1, -1);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call adds new child views without removing earlier ones, so calling it twice stacks a
     * second set of decorations.
     */
    public void applyEffect(ViewEffect viewEffect, int viewWidth, int viewHeight) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        if (viewEffect == null) {
            return;
        }

        Bitmap topBitmap = viewEffect.getTopDecor(viewWidth, viewHeight);
        if (topBitmap != null) {
            topDecorView = new ImageView(getContext());
            topDecorView.setImageBitmap(topBitmap);
            topDecorView.setScaleType(ImageView.ScaleType.FIT_XY);
            LayoutParams params = new LayoutParams(viewWidth, LayoutParams.WRAP_CONTENT);
            // Rules 9 and 10 are ALIGN_PARENT_LEFT and ALIGN_PARENT_TOP, pinning the strip to the
            // top-left; its width is the given view width and its height wraps the bitmap.
            params.addRule(9);
            params.addRule(10);
            topDecorView.setLayoutParams(params);

            addView(topDecorView, params);
        }

        Bitmap bottomBitmap = viewEffect.getBottomDecor(viewWidth, viewHeight);
        if (bottomBitmap != null) {
            bottomDecorView = new ImageView(getContext());
            bottomDecorView.setScaleType(ImageView.ScaleType.FIT_XY);
            bottomDecorView.setImageBitmap(bottomBitmap);
            LayoutParams params = new LayoutParams(viewWidth, LayoutParams.WRAP_CONTENT);
            params.addRule(9);
            // Rule 12 is ALIGN_PARENT_BOTTOM, so this strip sits on the bottom edge.
            params.addRule(12);
            bottomDecorView.setLayoutParams(params);

            addView(bottomDecorView, params);
        }

        // Spans the full height at the left edge and wraps its width; unlike the top and bottom
        // views, no field keeps a reference to it.
        Bitmap leftBitmap = viewEffect.getLeftDecor(viewWidth, viewHeight);
        if (leftBitmap != null) {
            ImageView leftDecorView = new ImageView(getContext());
            leftDecorView.setScaleType(ImageView.ScaleType.FIT_XY);
            leftDecorView.setImageBitmap(leftBitmap);
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, viewHeight);
            params.addRule(9);
            params.addRule(10);
            leftDecorView.setLayoutParams(params);

            addView(leftDecorView, params);
        }

        // Added last, so it draws above the other decorations; it is sized to the exact view width
        // and height.
        Bitmap fullScreenBitmap = viewEffect.getFullScreenDecor(viewWidth, viewHeight);
        if (fullScreenBitmap != null) {
            ImageView fullScreenDecorView = new ImageView(getContext());
            fullScreenDecorView.setScaleType(ImageView.ScaleType.FIT_XY);
            fullScreenDecorView.setImageBitmap(fullScreenBitmap);
            LayoutParams params = new LayoutParams(viewWidth, viewHeight);
            params.addRule(9);
            params.addRule(10);
            fullScreenDecorView.setLayoutParams(params);

            addView(fullScreenDecorView, params);
        }
    }

    public int getViewWidth() {
        return viewWidth;
    }

    public int getViewHeight() {
        return viewHeight;
    }

    // 0.5s刷新一次时间
    protected boolean shouldRefresh() {
        boolean needUpdate = false;
        long currentTime = System.currentTimeMillis();
        // The gap must be strictly greater than 500 ms, and the timestamp moves only on success.
        // Starting from 0, the first call passes; a call 300 ms later returns false, and one 501
        // ms after the first returns true.
        if (currentTime - lastRefreshTime > 500) {
            needUpdate = true;
            lastRefreshTime = currentTime;
        }
        return needUpdate;
    }

    /**
     * Shared by every caller on this view, so one successful shouldRefresh blocks all others for
     * the next 500 ms.
     */
    private long lastRefreshTime;

    // Subclasses update their displayed time here.
    public void refresh() {

    }

    /**
     * Builds a new SimpleDateFormat on each call with the default locale and time zone, e.g.
     * "HH:mm" gives the current hour and minute.
     */
    protected String formatTime(String format) {
        SimpleDateFormat timeFormat = new SimpleDateFormat(format);
        return timeFormat.format(new Date());
    }
}
