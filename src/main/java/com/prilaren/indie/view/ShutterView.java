/*
 * Draws a circular shutter control with a center circle or rounded square, a full outer ring, a
 * progress arc running clockwise from twelve o'clock, an optional range arc, radial tick marks, an
 * expanding ripple and two bitmaps inside the center circle. Public setters change the shared
 * geometry, color and state fields and post a redraw, and onDraw reads all of them again on every
 * frame. The ripple, button and size animators write the same fields from their update callbacks.
 * Each ripple or button start bumps a shared counter, so an older animator can see it was replaced
 * and cancel itself.
 */
package com.prilaren.indie.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.cerdillac.storyeffecteditor.R;
import com.prilaren.indie.util.ScreenUtil;

import java.util.LinkedList;
import java.util.List;

public class ShutterView extends View {

    //设置默认大小值
    private int maxProgress = 100;

    private Paint circlePaint;    //圆形颜色
    private Paint ringPaint;      //外层的颜色
    private Paint ripplePaint;// 波纹颜色
    private Paint tickPaint;      //刻度线颜色
    private Paint progressPaint;  //当前进度的颜色
    private Paint rangePaint; //选择范围
    private Paint centerPaint;// 中心方形按钮

    //中心点的x,y坐标
    private int centerX;
    private int centerY;

    //中间按钮的半径 圆圈的半径
    private float innerRadius;
    /**
     * innerRadius is always derived as outerRadius minus 2dp, both here after reading attributes
     * and in the shrink and expand animations.
     */
    private float outerRadius;
    // 中心方形按钮边长
    private float pressedSize;

    ////外层相关属性
    private float ringRadius;//半径
    /**
     * ringRadius is the centerline of the ring stroke; the same stroke width is given to the ring,
     * progress and range paints.
     */
    private float ringStrokeWidth;//宽度
    //外层和中间的默认颜色
    private int circleColor;
    private int ringColor;
    private int centerColor;
    private int progressColor;


    //时间进度
    private int progress;

    /**
     * 是不是方形拍摄按钮的状态
     */
    private boolean squareMode = false;

    private String[] presetColors = {
            "#00f7ff", "#13e5ec", "#20d9df", "#46b5b9",
            "#669799", "#40bbbf", "#59a3a6", "#798586"};

    private volatile int unusedToken = 0;


    // 播放波动动画
    private float rippleRadius;
    /**
     * A width of zero turns the ripple off in onDraw; the end listener, setColors and
     * setSquareMode reset it to zero.
     */
    private float rippleStrokeWidth;

    private boolean showButtons = true;

    private Bitmap leftBitmap;
    private Bitmap rightBitmap;

    private volatile float leftScale = 1.0f;
    private volatile float rightScale = 1.0f;

    public ShutterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Must run before initPaints, because the paints copy the colors and stroke width read
        // here.
        readAttributes(context, attrs);
        initPaints();
        loadBitmaps();

        tickMarks = new LinkedList<>();
    }

    private void loadBitmaps() {
        leftBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.shooting_bottom_btn_camera_1);
        rightBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.shooting_bottom_btn_camera_2);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        // Defaults are raw pixels: radius 80, pressed size 50, stroke width 10, all colors white.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TasksCompletedView, 0, 0);

        outerRadius = a.getDimension(R.styleable.TasksCompletedView_radius, 80);

        pressedSize = a.getDimension(R.styleable.TasksCompletedView_sizePressed, 50);

        ringStrokeWidth = a.getDimension(R.styleable.TasksCompletedView_strokeWidth, 10);
        circleColor = a.getColor(R.styleable.TasksCompletedView_circleColor, Color.WHITE);

        progressColor = a.getColor(R.styleable.TasksCompletedView_ringProgressColor, Color.WHITE);
        ringColor = a.getColor(R.styleable.TasksCompletedView_ringColor, Color.WHITE);
        centerColor = circleColor;

        // TypedArray.getDimension throws UnsupportedOperationException when the attribute holds a
        // non-dimension value; catching it leaves ringRadius at 0 so the fallback below applies.
        try {
            ringRadius = a.getDimension(R.styleable.TasksCompletedView_ringRadius, 0);
        } catch (UnsupportedOperationException e) {

        }
        a.recycle();
        // Fallback puts the ring just outside the button: radius 80 and stroke 10 give ringRadius
        // 85, so the stroke's inner edge lies at 80.
        if (ringRadius == 0) {
            ringRadius = outerRadius + ringStrokeWidth / 2;
        }

        // At density 3 this gives 80 - 6 = 74 for the default radius.
        innerRadius = outerRadius - dpToPx(2);
    }

    private void initPaints() {
        centerPaint = new Paint();
        centerPaint.setAntiAlias(true);
        centerPaint.setColor(centerColor);
        centerPaint.setStyle(Paint.Style.FILL);

        circlePaint = new Paint();
        circlePaint.setAntiAlias(true);
        circlePaint.setColor(circleColor);
        circlePaint.setStyle(Paint.Style.FILL);

        ringPaint = new Paint();
        ringPaint.setAntiAlias(true);
        ringPaint.setColor(ringColor);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(ringStrokeWidth);

        tickPaint = new Paint();
        tickPaint.setAntiAlias(true);
        tickPaint.setColor(Color.parseColor("#BBFFFFFF"));
        tickPaint.setStyle(Paint.Style.STROKE);
        tickPaint.setStrokeWidth(2);

        rangePaint = new Paint();
        rangePaint.setAntiAlias(true);
        rangePaint.setStyle(Paint.Style.STROKE);
        rangePaint.setStrokeWidth(ringStrokeWidth);

        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
        progressPaint.setColor(progressColor);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(ringStrokeWidth);

        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
        progressPaint.setColor(progressColor);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(ringStrokeWidth);

        ripplePaint = new Paint();
        ripplePaint.setAntiAlias(true);
        ripplePaint.setColor(progressColor);
        ripplePaint.setStyle(Paint.Style.STROKE);
        // rippleStrokeWidth is still 0 here; onDraw sets the real width on this paint before each
        // ripple draw.
        ripplePaint.setStrokeWidth(rippleStrokeWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        //调用以下方法获取View的宽度，高度等信息
        centerX = getWidth() / 2;
        centerY = getHeight() / 2;

        int left = centerX;
        int top = centerY;

        // 画中心按钮
        if (squareMode) {
            // The offset comes from the width and is used for both x and y, so the square is
            // centered vertically only when height equals width. Width 300 and pressedSize 50 give
            // a square from 125 to 175 with corner radius 10.
            int rectOuter = (int) ((getWidth() - pressedSize) / 2);
            RectF rectF = new RectF(rectOuter, rectOuter, (int) (rectOuter + pressedSize), (int) (rectOuter + pressedSize));
            canvas.drawRoundRect(rectF, (int) (pressedSize * 0.2f), (int) (pressedSize * 0.2f), centerPaint);

        } else {
            canvas.drawCircle(left, top, innerRadius, circlePaint);
        }

        // 画外层圈
        RectF oval = new RectF();
        //确定外切矩形范围
        oval.left = (centerX - ringRadius);
        oval.top = (centerY - ringRadius);
        // centerX - ringRadius + 2 * ringRadius equals centerX + ringRadius, so the oval is the
        // bounding square of the ring's centerline circle.
        oval.right = centerX - ringRadius + 2 * ringRadius;
        oval.bottom = centerY - ringRadius + 2 * ringRadius;
        //画完整的圆环
        canvas.drawArc(oval, 0, 360, false, ringPaint);

        // 当前录制进度
        if (progress > 0) {
            oval = new RectF();
            oval.left = (centerX - ringRadius);
            oval.top = (centerY - ringRadius);
            oval.right = centerX - ringRadius + 2 * ringRadius;
            oval.bottom = centerY - ringRadius + 2 * ringRadius;
            //画圆弧，第二个参数是x轴留空的角度
            canvas.drawArc(oval, -90, ((float) progress / maxProgress) * 360, false, progressPaint);
        }

        // 选择范围
        if (hasRange) {
            oval = new RectF();
            oval.left = (centerX - ringRadius);
            oval.top = (centerY - ringRadius);
            oval.right = centerX - ringRadius + 2 * ringRadius;
            oval.bottom = centerY - ringRadius + 2 * ringRadius;
            // 从截取起点画到终点
            canvas.drawArc(oval, (rangeStart * 1.0f / maxProgress) * 360 - 90, (endProgress - rangeStart) * 1.0f / maxProgress * 360, false, rangePaint);

        }


        // Each tick is a radial line as long as the ring's stroke width, centered on ringRadius,
        // so it spans the ring; mark 50 of 100 gives angle 90, straight below the center.
        for (int mark : tickMarks) {
            float lengh = ringStrokeWidth;
            float angle = mark * 1.0f / maxProgress * 360 - 90;
            float x1 = (float) (centerX + (ringRadius + lengh / 2) * Math.cos(Math.toRadians(angle)));
            float y1 = (float) (centerY + (ringRadius + lengh / 2) * Math.sin(Math.toRadians(angle)));
            float x2 = (float) (centerX + (ringRadius - lengh / 2) * Math.cos(Math.toRadians(angle)));
            float y2 = (float) (centerY + (ringRadius - lengh / 2) * Math.sin(Math.toRadians(angle)));
            canvas.drawLine(x2, y2, x1, y1, tickPaint);
        }


        // Drawn after the ring and ticks, so a wide ripple stroke covers them.
        if (rippleStrokeWidth > 0) {
            ripplePaint.setStrokeWidth(rippleStrokeWidth);
            canvas.drawCircle(centerX, centerY, rippleRadius, ripplePaint);
        }

        if (showButtons && leftBitmap != null && !leftBitmap.isRecycled()
                && rightBitmap != null && !rightBitmap.isRecycled()) {
            // btnCenterX holds the inner circle's left edge and btnCenterWidth its diameter; both
            // bitmaps are placed within that span.
            int btnCenterX = Math.round(centerX - innerRadius);
            int btnCenterWidth = Math.round(innerRadius * 2f);

            final float rightRatio = rightBitmap.getWidth() * 1.0f / rightBitmap.getHeight();
            // The right bitmap is half of innerRadius wide and the left one a quarter; each height
            // follows its bitmap's aspect ratio.
            final int rightWidth = Math.round(innerRadius * 0.5f);
            final int rightHeight = Math.round(rightWidth / rightRatio);

            final float leftRatio = leftBitmap.getWidth() * 1.0f / leftBitmap.getHeight();
            final int leftWidth = Math.round(innerRadius * 0.25f);
            final int leftHeight = Math.round(leftWidth / leftRatio);


            int spaceWidth = dpToPx(2);
            // Centers both bitmaps plus a 2dp gap in the diameter. With innerRadius 100 at density
            // 1 the widths are 25 and 50, so leftPadding is (200 - 77) / 2 = 61.5.
            float leftPadding = (btnCenterWidth - (leftWidth + rightWidth + spaceWidth)) / 2f;

            // leftBitmap sits to the right of rightBitmap. Continuing with centerX 150 (btnCenterX
            // 50): round(50 + 50 + 61.5 + 1) = 163, times leftScale.
            int leftLeft1 = (int) (Math.round(btnCenterX + rightWidth + leftPadding + spaceWidth / 2f) * leftScale);


            int leftTop = (int) (centerY - leftHeight / 2f);

            // Drawn only when more than half its width lies right of the inner circle's left edge;
            // a scale below 1 shifts the x left and can hide it. At scale 1: min(25, 163 + 25 -
            // 50) = 25 > 12.5, so it draws.
            if (Math.min(leftWidth, leftLeft1 + leftWidth - btnCenterX) > leftWidth * 0.5) {
                Rect leftRect = new Rect(leftLeft1, leftTop, leftLeft1 + leftWidth, leftTop + leftHeight);
                canvas.drawBitmap(leftBitmap, null, leftRect, null);
            }

            // Same example: round(50 + 61.5 - 1) = 111, then multiplied by rightScale.
            int rightLeft1 = (int) (Math.round(btnCenterX + leftPadding - spaceWidth / 2f) * rightScale);
            int rightTop1 = Math.round(centerY - rightHeight / 2f);

            if (Math.min(rightWidth, rightLeft1 + rightWidth - btnCenterX) > rightWidth * 0.5) {
                Rect rightRect = new Rect(rightLeft1, rightTop1, rightLeft1 + rightWidth, rightTop1 + rightHeight);
                canvas.drawBitmap(rightBitmap, null, rightRect, null);
            }
        }

    }

    /**
     * Color.parseColor throws IllegalArgumentException for unknown strings, before any paint
     * changes. The third color goes to centerPaint, which fills only the square. Zeroing the
     * ripple hides it now, but a running ripple animator sets the fields again on its next frame.
     */
    public void setColors(String ringColorStr, String circleColorStr, String bottomColorStr) {
        ringColor = Color.parseColor(ringColorStr);
        circleColor = Color.parseColor(circleColorStr);
        centerColor = Color.parseColor(bottomColorStr);

        if (ringPaint != null) ringPaint.setColor(ringColor);
        if (circlePaint != null) circlePaint.setColor(circleColor);
        if (centerPaint != null) centerPaint.setColor(centerColor);
        rippleStrokeWidth = 0;
        rippleRadius = 0;
        postInvalidate();
    }

    public void hide() {
        setVisibility(GONE);
    }

    /**
     * Hides the bitmaps for the ripple; only showButtons or leaving square mode turns them back
     * on.
     */
    public void startRipple() {
        showButtons = false;
        setVisibility(VISIBLE);
        animateRipple();
    }

    /**
     * Shared by every animation in this view. onAnimationEnd also fires after cancel(), and it
     * always leaves the ripple fields zeroed; a superseded ripple or button animator removes it
     * before cancelling.
     */
    private AnimatorListenerAdapter animEndListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            // clearAnimation stops a View Animation only; ValueAnimators are stopped through
            // cancel elsewhere.
            clearAnimation();
            rippleRadius = 0;
            rippleStrokeWidth = 0;
        }
    };


    /**
     * Each ripple or button start increments this, and each update callback compares it with the
     * value it captured.
     */
    private volatile int animToken = 0;

    /**
     * Holds the latest shrink or expand animator so the next call can cancel it first.
     */
    private ValueAnimator sizeAnimator;

    private void animateRipple() {
        final int token = ++animToken;

        // The ring briefly takes the circle color during the ripple; updateRipple restores it once
        // the ripple passes ringRadius.
        if (ringPaint != null) ringPaint.setColor(circleColor);
        ripplePaint.setColor(ringColor);

        // With ringRadius 85 and stroke 10 the animation runs 0 to 95; at value 40 the stroke is
        // 55, then capped at twice innerRadius.
        final float finalRippleWidth = ringRadius + ringStrokeWidth;
        rippleRadius = 0;
        rippleStrokeWidth = finalRippleWidth;
        ValueAnimator animator = ValueAnimator.ofFloat(0, finalRippleWidth);
        animator.addUpdateListener(animation -> updateRipple(token, finalRippleWidth, animation));
        animator.addListener(animEndListener);
        animator.setDuration(200);
        animator.start();
    }

    private void updateRipple(int token, float finalRippleWidth, ValueAnimator animation) {
        // A newer ripple or button animation has started; this one detaches the shared end
        // listener and stops, so its end callback cannot zero the newer ripple.
        if (token != animToken) {
            animation.removeListener(animEndListener);
            animation.cancel();
            return;
        }

        float radius = (float) animation.getAnimatedValue();
        rippleRadius = radius;
        rippleStrokeWidth = finalRippleWidth - rippleRadius;
        rippleStrokeWidth = Math.min(innerRadius * 2, rippleStrokeWidth);
        // From here to the end value the ripple is invisible and the ring has its own color again;
        // frames still post redraws.
        if (radius >= ringRadius) {
            rippleStrokeWidth = 0;
            ringPaint.setColor(ringColor);
        }
        postInvalidate();
    }

    public void showButtons() {
        showButtons = true;
        setVisibility(VISIBLE);
        animateButtons();
    }

    private void animateButtons() {
        final int token = ++animToken;

        if (circlePaint != null) circlePaint.setColor(circleColor);
        if (ringPaint != null) ringPaint.setColor(circleColor);

        ripplePaint.setColor(circleColor);
        rippleRadius = 0;
        // Ring radius 85, inner radius 74 and stroke 10 give a stroke of 21.
        rippleStrokeWidth = ringRadius - innerRadius + ringStrokeWidth;

        // Runs out and back: the same example goes 59 to 75 and back to 59, so with these sizes
        // the ripple grows then shrinks.
        ValueAnimator animator = ValueAnimator.ofFloat(outerRadius - rippleStrokeWidth, innerRadius - ringStrokeWidth + (ringRadius - innerRadius),
                outerRadius - rippleStrokeWidth);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            // Starts at 0, so the first frame never restores the ring color.
            float lastValue = 0f;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (token != animToken) {
                    animation.removeListener(animEndListener);
                    animation.cancel();
                    return;
                }

                float radius = (float) animation.getAnimatedValue();
                rippleRadius = radius;

                // 半径开始回缩时恢复外圈颜色
                if (lastValue > radius) {
                    ringPaint.setColor(ringColor);
                }
                lastValue = radius;
                postInvalidate();
            }
        });
        animator.addListener(animEndListener);
        animator.setDuration(400);
        animator.start();
    }

    private List<Integer> tickMarks;

    public void addTick(int tick) {
        // Clamped to 0..maxProgress, so 120 is stored as 100 and -5 as 0; duplicates are kept and
        // each draws a line.
        int viewRingPosition = Math.max(0, Math.min(maxProgress, tick));
        tickMarks.add(viewRingPosition);
    }

    /**
     * Does nothing on an empty list; ticks are removed in reverse order of adding.
     */
    public void removeLastTick() {
        if (tickMarks != null && tickMarks.size() > 0) {
            tickMarks.remove(tickMarks.size() - 1);
        }
    }

    public void clearTicks() {
        if (tickMarks != null && tickMarks.size() > 0) {
            tickMarks.clear();
        }
    }

    /**
     * Not clamped: onDraw skips values of zero or below, and values above maxProgress sweep more
     * than a full turn.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        postInvalidate();
    }

    /**
     * Returns maxProgress widened to long.
     */
    public long getTotalProgress() {
        return maxProgress;
    }

    public int getProgress() {
        return progress;
    }

    public int getMaxProgress() {
        return maxProgress;
    }

    /**
     * Square mode hides the bitmaps and clears any ripple; leaving it shows the bitmaps again.
     */
    public void setSquareMode(boolean squareMode) {
        this.squareMode = squareMode;
        rippleRadius = 0;
        rippleStrokeWidth = 0;
        showButtons = !squareMode;
        postInvalidate();
    }


    /**
     * Resizes the layout from 100dp to 80dp over 600ms; the cast requires LinearLayout parameters
     * and throws ClassCastException otherwise.
     */
    public void shrink() {
        clearAnimation();
        if (sizeAnimator != null) sizeAnimator.cancel();
        ValueAnimator animator = ValueAnimator.ofInt(ScreenUtil.dp2px(100), ScreenUtil.dp2px(80));
        sizeAnimator = animator;
        animator.setRepeatCount(0);
        animator.setDuration(600);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            int step = 0;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int size = (int) animation.getAnimatedValue();
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) getLayoutParams();
                layoutParams.width = size;
                layoutParams.height = size;
                setLayoutParams(layoutParams);

                step++;
                // The radii follow a frame count capped at 8, not the animated fraction, so they
                // hit their final values after eight frames at any duration: outer 32 to 25dp,
                // ring 35 to 28dp, pressed 27 to 20dp.
                step = Math.min(8, step);

                outerRadius = dpToPx(33 - step);
                ringRadius = dpToPx(36 - step);
                pressedSize = dpToPx(28 - step);
                innerRadius = outerRadius - dpToPx(2);
            }
        });
        animator.addListener(animEndListener);
        animator.start();
    }

    /**
     * Mirrors shrink from 80dp back to 100dp; the same layout parameter cast applies.
     */
    public void expand() {
        clearAnimation();
        if (sizeAnimator != null) sizeAnimator.cancel();
        ValueAnimator animator = ValueAnimator.ofInt(ScreenUtil.dp2px(80), ScreenUtil.dp2px(100));
        sizeAnimator = animator;
        animator.setRepeatCount(0);
        animator.setDuration(600);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            int step = 0;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int size = (int) animation.getAnimatedValue();
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) getLayoutParams();
                layoutParams.width = size;
                layoutParams.height = size;
                setLayoutParams(layoutParams);

                step++;
                step = Math.min(8, step);

                // Steps 1 to 8 give outer 26 to 33dp, ring 29 to 36dp and pressed 21 to 28dp; the
                // final values are shrink's starting values.
                outerRadius = ScreenUtil.dp2px(25 + step);
                ringRadius = ScreenUtil.dp2px(28 + step);
                pressedSize = ScreenUtil.dp2px(20 + step);
                innerRadius = outerRadius - dpToPx(2);
            }
        });
        animator.addListener(animEndListener);
        animator.start();
    }

    private boolean hasRange;
    /**
     * Both are in progress units, on the same scale as maxProgress.
     */
    private int rangeStart;
    private int endProgress;

    public void hideRange() {
        hasRange = false;
    }

    /**
     * Adding 0.5 before truncating rounds positive values to the nearest pixel: 2dp at density
     * 2.625 is 5.25, which becomes 5.
     */
    private int dpToPx(float dp) {
        return (int) (dp * getContext().getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Bitmaps are recycled and nulled on detach. onDraw checks for null and recycled bitmaps,
        // and loadBitmaps runs only from the constructor, so a reattached view draws no bitmaps.
        if (leftBitmap != null && !leftBitmap.isRecycled()) {
            leftBitmap.recycle();
            leftBitmap = null;
        }
        if (rightBitmap != null && !rightBitmap.isRecycled()) {
            rightBitmap.recycle();
            rightBitmap = null;
        }
    }
}
