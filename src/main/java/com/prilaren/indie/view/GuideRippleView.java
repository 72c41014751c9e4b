/*
 * Draws a pulsing guide marker: a solid circle at the view's center, with a second circle on top
 * that grows and fades in a loop. Layout sizes both radii from the smaller half dimension.
 * Attaching starts a chain of posted frames that advance the animation every 100 ms, and detaching
 * sets stopped so the chain ends at its next step.
 */
package com.prilaren.indie.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

public class GuideRippleView extends View {

    private int outerColor = Color.parseColor("#00a5e2");
    private int innerColor = Color.parseColor("#00a5e2");
    private int baseRadius;
    private int maxRadius;
    private int rippleRadius;
    private int rippleStep;
    private int alpha = 255;

    private Paint paint;

    private float progress = 0.0f;
    private boolean stopped = false;

    public GuideRippleView(Context context) {
        this(context, null);
    }

    public GuideRippleView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GuideRippleView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
    }

    private void animateStep() {
        if (stopped) return;

        // Progress steps by 0.1 per frame and wraps to 0, so one pulse lasts about a second. At
        // progress 0.5, the ripple is half of maxRadius with alpha 127.
        progress += 0.1f;
        if (progress >= 1.0f) {
            progress = 0.0f;
        }

        alpha = (int) (255 * (1 - progress));
        rippleRadius = (int) (maxRadius * progress);
        invalidate();
        postDelayed(this::nextFrame, 100);
    }

    private void nextFrame() {
        animateStep();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int offsetX = (int) ((right - left) / 2.0f);
        int offsetY = (int) ((bottom - top) / 2.0f);
        // For a 200 x 100 view, the half sizes are 100 and 50, so the base radius is 17 and the
        // ripple grows up to 40.
        baseRadius = (int) (Math.min(offsetX, offsetY) * 0.35f);
        maxRadius = (int) (Math.min(offsetX, offsetY) * 0.8f);
        rippleStep = (int) (maxRadius * 0.1f);
        rippleRadius = rippleStep;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int cX = (int) (getWidth() / 2.0f);
        int cY = (int) (getHeight() / 2.0f);
        paint.setColor(outerColor);
        // Alpha is set for each circle, since the ripple's alpha would otherwise carry over to the
        // base circle on the next draw.
        paint.setAlpha(255);
        canvas.drawCircle(cX, cY, baseRadius, paint);

        paint.setColor(innerColor);
        paint.setAlpha(alpha);
        canvas.drawCircle(cX, cY, rippleRadius, paint);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        stopped = false;
        // Restarts the loop 20 ms after each attach, because detaching stops it.
        postDelayed(this::startAnimation, 20);
    }

    private void startAnimation() {
        animateStep();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopped = true;
        super.onDetachedFromWindow();
    }
}
