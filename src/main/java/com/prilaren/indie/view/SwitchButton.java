/*
 * Draws a pill-shaped on/off switch whose thumb slides between two end positions and toggles on
 * click. Layout derives the geometry (radius, thumb travel, thumb size) from the view size.
 * setProgress maps a 0..1 value onto the thumb position, a press-highlight size and a track color
 * blended between the on and off colors. onDraw paints from those fields. Each state change sets
 * checked first and then either runs a 200 ms animation that drives setProgress or jumps straight
 * to 0 or 1, so checked names the target state rather than the drawn one.
 */
package com.prilaren.indie.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class SwitchButton extends View {
    private int trackOnColor = Color.parseColor("#B6FFEE");
    private int trackOffColor = Color.parseColor("#eeeeee");
    private int pressColor = Color.parseColor("#eeeeee");
    private int thumbOnColor = Color.parseColor("#33E4C1");
    private int thumbOffColor = Color.parseColor("#737375");
    /**
     * Starts at the off color, but setup replaces it with the color matching checked, which
     * defaults to true.
     */
    private int trackColor = trackOffColor;
    private float radius;
    private float centerY;
    private float leftRadius;
    private float rightEdge;
    private float minThumbX;
    private float maxThumbX;
    private float thumbX;
    /**
     * Height of the press highlight drawn right of the thumb: setProgress sets it between
     * thumbSize at progress 0 and 10 at progress 1, and onLayout resets it to 0 so nothing is
     * drawn until the next setProgress.
     */
    private float pressExtra;
    private int thumbSize;
    private Paint paint;

    private boolean checked = true;
    /**
     * Inset in pixels: the thumb's travel ends sit this far inside the rounded ends, and the thumb
     * is 4 × padding smaller than the view height.
     */
    private int padding = 2;
    private RectF bounds = new RectF();

    private ToggleListener toggleListener;

    private boolean animate = true;

    public interface ToggleListener {
        void onToggle(boolean isOn);
    }

    private String onText = "ON", offText = "OFF";
    private int textColor = Color.parseColor("#5B656B");
    private int textSize = 5;

    private long lastClickTime;

    private SwitchButton(Context context) {
        super(context);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(attrs);

    }

    public SwitchButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup(attrs);
    }

    /**
     * Called from both public constructors; paint is created only here, and onDraw depends on it.
     */
    public void setup(AttributeSet attrs) {

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeCap(Paint.Cap.ROUND);

        trackColor = checked ? trackOnColor : trackOffColor;


        // Replaces the field's initial 5 with 10 dp converted to pixels.
        textSize =dpToPx(10);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        setOnClickListener(view -> {

            // ignore clicks that come faster than the toggle animation
            long now = System.currentTimeMillis();
            if (now - lastClickTime < 200) {
                return;
            }
            lastClickTime = now;
            toggle(animate);

        });
    }

    /**
     * Only this path notifies the listener; setToggleOn, setToggleOff and setToggle change state
     * without a callback.
     */
    public void toggle(boolean animate) {
        checked = !checked;
        applyState(animate);
        if (toggleListener != null) {
            toggleListener.onToggle(checked);
        }
    }


    public void setToggleOn(boolean animate) {
        checked = true;
        applyState(animate);
    }

    /**
     * Never animates; the thumb jumps straight to the matching end.
     */
    public void setToggle(boolean isOn) {
        if (isOn) {
            setToggleOn(false);
        } else {
            setToggleOff(false);
        }
    }

    public void setToggleOff(boolean animate) {
        checked = false;
        applyState(animate);
    }

    /**
     * Without animation the thumb snaps to progress 1 when checked and 0 when not.
     */
    private void applyState(boolean animate) {
        if (animate) {
            playToggleAnimation();
        } else {
            setProgress(checked ? 1 : 0);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        Resources r = Resources.getSystem();
        int width;
        int height;
        // When the parent gives no exact size, the view requests 50 dp by 30 dp, converted with
        // the system display metrics; an EXACTLY spec passes through unchanged.
        if (widthMode == MeasureSpec.AT_MOST || (widthMode == MeasureSpec.UNSPECIFIED)) {
            width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, r.getDisplayMetrics());
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        }

        if (heightMode == MeasureSpec.AT_MOST || (heightMode == MeasureSpec.UNSPECIFIED)) {
            height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, r.getDisplayMetrics());
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int width = getWidth();
        int height = getHeight();
        // Example: a 150×90 px view with padding 2 gives radius 45, rightEdge 105, thumb travel 47
        // to 103 and thumbSize 82; thumbX is reset to the end that matches checked.
        radius = Math.min(width, height) * 0.5f;
        centerY = radius;
        leftRadius = radius;
        rightEdge = width - radius;
        minThumbX = leftRadius + padding;
        maxThumbX = rightEdge - padding;
        thumbSize = height - padding * 4;
        thumbX = checked ? maxThumbX : minThumbX;
        pressExtra = 0;
    }

    private void playToggleAnimation() {
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float v, Transformation t) {
                // v runs from 0 to 1. Because checked already holds the new state, progress rises
                // toward 1 when turning on and falls toward 0 when turning off.
                if (checked) {
                    setProgress(v);
                } else {
                    setProgress(1f - v);
                }
            }
        };
        a.setDuration(200);
        // Cancels a running toggle animation so that two animations do not both drive setProgress.
        clearAnimation();
        startAnimation(a);
    }

    private int clamp(int n, int min, int max) {
        return Math.min(Math.max(n, min), max);
    }

    @Override
    public void onDraw(Canvas canvas) {

        bounds.set(0, 0, getWidth(), getHeight());
        paint.setColor(trackColor);
        canvas.drawRoundRect(bounds, radius, radius, paint);

        // Highlight stretches from the thumb center to past the right end, with height pressExtra.
        if (pressExtra > 0) {
            float half = pressExtra * 0.5f;
            bounds.set(thumbX - half, centerY - half, rightEdge + half, centerY + half);
            paint.setColor(pressColor);
            canvas.drawRoundRect(bounds, half, half, paint);
        }

        // A track-colored circle of the track radius, widened by about a pixel on each side, is
        // painted around the thumb center over the highlight, so the highlight shows only to the
        // right of it.
        bounds.set(thumbX -1 - radius, centerY - radius, thumbX  +1.1f + radius, centerY + radius);
        paint.setColor(trackColor);
        canvas.drawRoundRect(bounds, radius, radius, paint);
        float half = thumbSize * 0.5f;
        float left = thumbX - half;
        float right = thumbX + half;
        bounds.set(left, centerY - half, right, centerY + half);
        paint.setColor(checked?thumbOnColor:thumbOffColor);
        canvas.drawRoundRect(bounds, half, half, paint);

        paint.setColor(textColor);

        // Label sits left of the thumb when on and right of it when off; e.g. with width 150 and
        // thumb right edge 140, the off text centers at 10 / 2.4 + 140 ≈ 144.2. The baseline
        // subtracts the font's negative top and its bottom to roughly center the text vertically.
        canvas.drawText(checked? onText:offText,checked?left/1.6f:((float)getWidth()-right)/2.4f + right,((float) getHeight()-paint.getFontMetrics().bottom- paint.getFontMetrics().top)/2.f,paint);
    }

    private void setProgress(double p) {
        // Example at p = 0.25 with travel 47..103: thumbX = 61 and pressExtra = 0.75 × (thumbSize
        // − 10) + 10.
        thumbX = (float) interpolate(p, 0, 1, minThumbX, maxThumbX);
        pressExtra = (float) interpolate(1. - p, 0, 1, 10, thumbSize);
        int tca0 = Color.blue(trackOnColor);
        int tca1 = Color.red(trackOnColor);
        int tca2 = Color.green(trackOnColor);

        int tcb0 = Color.blue(trackOffColor);
        int tcb1 = Color.red(trackOffColor);
        int tcb2 = Color.green(trackOffColor);
        // Channels are blended with weight 1 − p, so p = 1 yields trackOnColor's channels and p =
        // 0 yields trackOffColor's. Color.rgb makes the result opaque.
        int a = (int) interpolate(1. - p, 0, 1, tca0, tcb0);
        int b = (int) interpolate(1. - p, 0, 1, tca1, tcb1);
        int c = (int) interpolate(1. - p, 0, 1, tca2, tcb2);
        trackColor = Color.rgb(clamp(b, 0, 255), clamp(c, 0, 255), clamp(a, 0, 255));
        // postInvalidate schedules a redraw and may be called from any thread.
        postInvalidate();
    }

    public void setOnToggleChanged(ToggleListener toggleListener) {
        this.toggleListener = toggleListener;
    }


    public void setAnimate(boolean animate) {
        this.animate = animate;
    }

    private int dpToPx(float dp) {
        return (int) (dp * getContext().getResources().getDisplayMetrics().density + 0.5f);
    }


    /**
     * Linear map from the range source1..source2 onto target1..target2; values outside the source
     * range extrapolate.
     */
    public static double interpolate(double value, double source1, double source2, double target1, double target2) {
        return  (value - source1) / (source2 - source1) * (target2 - target1) + target1;
    }
}
