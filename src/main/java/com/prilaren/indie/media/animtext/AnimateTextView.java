/*
 * Base View for animated text that fits its text into a square box and then shrinks itself to hug
 * the text. layoutText sizes the TextPaint through StaticLayout passes, stores bounds and offset,
 * hands the final layout to the onLayoutChanged hook and posts a LayoutParams update; onSetup and
 * onFontChanged are the other subclass hooks. startAnimation runs an endless ValueAnimator that
 * only invalidates and reports progress each frame. Meanwhile getLocalTime turns the wall-clock
 * time between its calls into a wrapping phase, and when stopped it uses the value from
 * setProgress. The easing helpers map a 0..1 fraction to an eased value.
 */
package com.prilaren.indie.media.animtext;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.Nullable;

public class AnimateTextView extends View {
    /**
     * Length in milliseconds of one cycle at speed 1; getScaledDuration and getLocalTime divide it
     * by speed, so 4000 at speed 2 gives a 2000 ms cycle.
     */
    protected long duration = 4000;

    protected Typeface font;
    protected String label;

    /**
     * 尺寸
     */
    protected float width, height, viewWidth, viewHeight;
    protected float screenWidth;

    /**
     * 字号
     */
    protected float textSize;
    /**
     * defaultPadding and initialPadding keep the starting 10dp; setPadding changes only padding,
     * which layoutText reads on its next run.
     */
    protected float defaultPadding, padding, initialPadding;
    protected TextPaint paint;
    protected float textWidth, textHeight;
    protected int backgroundColor;
    protected int textColor;

    protected String text;
    /**
     * Fraction of the cycle, normally 0..1; while running, getLocalTime overwrites it with phase,
     * so setProgress only matters when stopped.
     */
    protected float progress;

    protected int[] colors;
    protected RectF bounds;
    protected PointF offset;

    private float speed = 1f;
    private ValueAnimator animator;
    /**
     * -1 means no frame has been timed yet, so the first running getLocalTime call measures a 0 ms
     * frame; stopAnimation does not reset it.
     */
    private long lastFrameTime = -1;
    /**
     * Accumulated cycle fraction, reset to 0 once it passes 1.
     */
    protected float phase = 0f;
    private boolean firstLayout = true;
    private boolean textChanged = false;
    /**
     * Stays false while init runs, so setFont and setSize called from onSetup do not lay the text
     * out before init's own layoutText.
     */
    private boolean initialized;

    /**
     * When false, layoutText skips fitting and leaves viewWidth and viewHeight as last set.
     */
    protected boolean autoSize;
    float defaultScale;

    protected volatile boolean running;

    private TextAnimListener listener;
    private OnLayoutListener layoutListener;


    public AnimateTextView(Context context) {
        super(context);

        screenWidth = getResources().getDisplayMetrics().widthPixels;
        backgroundColor = Color.parseColor("#00000000");
        textColor = Color.WHITE;
        width = screenWidth / 2;
        height = screenWidth / 2;
        text = "text".toUpperCase();
        autoSize = true;
        defaultScale = 0.8f;

        // init must come after these defaults because it copies width and height into viewWidth
        // and viewHeight and lays out "TEXT" in a square half the screen wide, e.g. 540 px on a
        // 1080 px screen.
        init();
    }

    /**
     * Same defaults as the single-argument constructor; attrs go only to View.
     */
    public AnimateTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        screenWidth = getResources().getDisplayMetrics().widthPixels;
        backgroundColor = Color.parseColor("#00000000");
        textColor = Color.WHITE;
        width = screenWidth / 2;
        height = screenWidth / 2;
        text = "text".toUpperCase();
        autoSize = true;
        defaultScale = 0.8f;

        init();
    }

    private void init() {
        viewWidth = width;
        viewHeight = height;

        // default padding = 10dp
        padding = getResources().getDisplayMetrics().density * 10;
        defaultPadding = padding;
        initialPadding = padding;

        // The paint exists before onSetup runs, so subclasses may configure it there.
        paint = new TextPaint();
        paint.setAntiAlias(true);

        onSetup();
        // A no-op unless onSetup assigned font, since setFont ignores null.
        setFont(font);
        setTextColor(textColor);
        setBackgroundColor(backgroundColor);
        layoutText();

        initialized = true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The raw specs are set first so a measured size exists even if super.onMeasure throws the
        // caught IllegalStateException; when it succeeds, its own result replaces them.
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
        try {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the animator and drops both listeners so a detached view keeps no callbacks
        // running.
        stopAnimation();
        listener = null;
        layoutListener = null;
        super.onDetachedFromWindow();
    }

    public void startAnimation() {
        // Cancelling first keeps at most one animator alive.
        stopAnimation();
        running = true;
        // The animated values are never read: 0 to Integer.MAX_VALUE over Integer.MAX_VALUE ms,
        // about 24.8 days, only keeps frames coming, each one calling invalidate and the listener.
        animator = ValueAnimator.ofInt(0, Integer.MAX_VALUE);
        animator.setDuration(Integer.MAX_VALUE);
        animator.addUpdateListener(animation -> onAnimatorUpdate(animation));
        animator.start();
    }

    private void onAnimatorUpdate(ValueAnimator animation) {
        invalidate();
        // Reports whatever progress getLocalTime or setProgress last stored; the animator itself
        // does not change it.
        if (listener != null) listener.onProgress(progress);
    }

    public void stopAnimation() {
        running = false;
        if (animator != null) {
            animator.cancel();
            // Listeners are removed before the reference is dropped so the cancelled animator
            // cannot call back into this view.
            animator.removeAllUpdateListeners();
            animator.removeAllListeners();
            animator = null;
        }
    }

    protected void onSetup() {

    }

    public void setListener(TextAnimListener listener) {
        this.listener = listener;
    }

    public void setLayoutListener(OnLayoutListener listener) {
        layoutListener = listener;
    }

    public void setFont(Typeface font) {
        if (font == null) return;
        this.font = font;
        paint.setTypeface(font);
        onFontChanged(font);
        if (initialized) {
            layoutText();
        }
    }

    protected void onFontChanged(Typeface font) {

    }

    protected void log(String message) {
        Log.e("--------", message);
    }

    public long getScaledDuration() {
        return (long) (duration / speed);
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public float getSpeed() {
        return speed;
    }

    public boolean isRunning() {
        return running;
    }

    protected void setTextSize(float size) {
        textSize = size;
        paint.setTextSize(size);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Letter spacing grows with size at size/1500 em, e.g. 90 px gives 0.06 em; below
            // Lollipop it is left unchanged.
            paint.setLetterSpacing(size / 1500);
        }
    }

    public void setText(String text) {
        // Null or whitespace-only text is ignored and the previous text kept.
        if (text == null || text.trim().length() == 0) return;
        this.text = text;
        textChanged = true;
        layoutText();
    }

    public String getText() {
        return text;
    }

    public void setColors(int[] colors) {
        this.colors = colors;
        if (colors != null && colors.length > 0) {
            // The first color becomes the paint color; the array is stored as given.
            setTextColor(colors[0]);
        }
    }

    public int[] getColors() {
        return colors;
    }

    public void setTextColor(int color) {
        textColor = color;
        paint.setColor(color);
        invalidate();
    }

    public int getTextColor() {
        return textColor;
    }

    public Typeface getFont() {
        return font;
    }

    @Override
    public void setBackgroundColor(int color) {
        // View.setBackgroundColor is not called, so the view's background stays unchanged and the
        // value is only stored.
        this.backgroundColor = color;
    }

    public void setSizeRatio(float ratio) {
        // On a 1080 px screen with ratio 2 the size becomes 2160, the scale 0.5 and the
        // translation -540 on both axes.
        float size = (float) getResources().getDisplayMetrics().widthPixels;
        setSize(size * ratio);

        // now the view size = screen width * ratio
        float scale = 1f / ratio;
        setScaleX(scale);
        setScaleY(scale);

        // translate
        float translation = -1 * size * ((ratio - 1f) / 2f);
        setX(translation);
        setY(translation);
    }

    public void setSize(float size) {
        // Sets both the target box and the current view size; relayout waits until init is done.
        this.width = size;
        this.height = size;
        viewWidth = size;
        viewHeight = size;
        if (initialized) {
            layoutText();
        }
    }

    public float getViewWidth() {
        return viewWidth;
    }

    public float getViewHeight() {
        return viewHeight;
    }

    protected void layoutText() {
        if (autoSize) {
            viewWidth = width;
            viewHeight = height;

            // Each fit starts again from 30sp converted to pixels.
            float startSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 30, getResources().getDisplayMetrics());
            setTextSize(startSize);
            float desiredSize = startSize;

            // Wrap width is the box minus padding on both sides, clamped at 0.
            int w = Math.max(0, (int) (viewWidth - padding * 2));
            StaticLayout layout = new StaticLayout(text, paint, w, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
            // Height from the top of the first line to the bottom of the last.
            float tallness = layout.getLineBottom(layout.getLineCount() - 1) - layout.getLineTop(0);


            // phase 1, check if we're too tall
            int triesLeft = 3;
            float maxHeight = viewHeight - padding * 2;
            while (tallness > maxHeight && triesLeft-- > 0) {
                desiredSize = startSize * maxHeight / tallness;
                startSize = (startSize - desiredSize) * 0.4f + desiredSize;
                setTextSize(startSize);
                int w1 = Math.max(0, (int) (viewWidth - padding * 2));
                layout = new StaticLayout(text, paint, w1, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
                tallness = layout.getLineBottom(layout.getLineCount() - 1) - layout.getLineTop(0);
            }

            // phase 2, shrink until no line gets wrapped
            while (layout.getLineCount() != countLines(text) + 1) {
                setTextSize(--startSize);
                int w1 = Math.max(0, (int) (viewWidth - padding * 2));
                layout = new StaticLayout(text, paint, w1, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
                tallness = layout.getLineBottom(layout.getLineCount() - 1) - layout.getLineTop(0);

            }

            // phase 3, check if we exceed the container's height
            if (tallness > maxHeight) {
                setTextSize(desiredSize);

                int w1 = Math.max(0, (int) (viewWidth - padding * 2));
                layout = new StaticLayout(text, paint, w1, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
                float t = layout.getLineBottom(layout.getLineCount() - 1) - layout.getLineTop(0);
            }

            // now measure!
            float left = Integer.MAX_VALUE;
            float right = 0f;
            for (int i = 0; i < layout.getLineCount(); i++) {
                if (layout.getLineLeft(i) < left) {
                    left = layout.getLineLeft(i);
                }
                if (layout.getLineRight(i) > right) {
                    right = layout.getLineRight(i);
                }
            }

            // use our new wrapped dimensions to re-layout the text
            int w2 = Math.max(0, (int) (viewWidth - padding * 2));
            layout = new StaticLayout(text, paint, w2, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);

            // The extra pixel keeps the width at least as wide as the widest line after the (int)
            // cast used below.
            textWidth = right - left + 1;
            textHeight = layout.getHeight();
            // The view size now shrinks to the text plus padding on each side.
            viewHeight = textHeight + padding * 2;
            viewWidth = textWidth + padding * 2;

            // now measure!
            layout = new StaticLayout(text, paint, (int) textWidth, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
            left = Integer.MAX_VALUE;
            right = 0f;
            for (int i = 0; i < layout.getLineCount(); i++) {
                if (layout.getLineLeft(i) < left) {
                    left = layout.getLineLeft(i);
                }
                if (layout.getLineRight(i) > right) {
                    right = layout.getLineRight(i);
                }
            }

            // Text sits offset by padding; bounds is the text box in view coordinates.
            offset = new PointF(padding, padding);
            bounds = new RectF(left + offset.x, layout.getLineTop(0) + offset.y,
                    right + offset.x, layout.getLineBottom(layout.getLineCount() - 1) + offset.y);

            onLayoutChanged(layout);
            applyLayoutParams();
        } else {
            // Without fitting, subclasses get a null layout and the size stays as last set.
            onLayoutChanged(null);
            applyLayoutParams();
        }
    }

    private void applyLayoutParams() {
        // Posted so the update runs later on the UI thread, where the view must already have
        // LayoutParams since they are read without a null check; listeners see the old size, then
        // the new size truncated to int.
        post(new Runnable() {
            @Override
            public void run() {
                if (layoutListener != null) layoutListener.onBeforeLayout(AnimateTextView.this,
                        getLayoutParams().width, getLayoutParams().height);

                getLayoutParams().width = (int) viewWidth;
                getLayoutParams().height = (int) viewHeight;
                setLayoutParams(getLayoutParams());

                if (layoutListener != null) layoutListener.onAfterLayout(AnimateTextView.this,
                        getLayoutParams().width, getLayoutParams().height);
            }
        });
        invalidate();
    }

    protected void onLayoutChanged(StaticLayout layout) {

    }


    protected int countLines(String text) {
        // Counts '\n' only, so single-line text returns 0.
        int lines = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                lines++;
            }
        }
        return lines;
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    protected long getLocalTime() {
        float localProgress;
        // When stopped, the stored progress is used as is.
        if (!running) {
            localProgress = progress;
        } else {
            long currentTime = System.currentTimeMillis();
            if (lastFrameTime < 0) {
                lastFrameTime = currentTime;
            }
            // Duration 4000, speed 2 and a 16 ms frame add 0.008 to phase; the result is phase
            // times the unscaled duration, so phase 0.5 returns 2000.
            long frameTime = currentTime - lastFrameTime;
            lastFrameTime = currentTime;

            float progress = (frameTime * 1f / ((duration / speed)));
            phase += progress;
            if (phase > 1f) {
                // Passing 1 resets to 0 rather than subtracting 1, so the overshoot is dropped.
                phase = 0f;
            }
            localProgress = phase;
            this.progress = localProgress;
        }

        return (long) (localProgress * duration);
    }

    public float getPadding() {
        return padding;
    }

    public void setPadding(float padding) {
        // Takes effect at the next layoutText; nothing is relaid here.
        this.padding = padding;
    }


    //

    float easeInOutExpo(float f) {
        // 0 and 1 return exactly; both halves meet at 0.5 when f is 0.5, as 2^0 × 0.5 from below
        // and 1 − 0.5 from above.
        if (f == 0 || f == 1) {
            return f;
        }
        if ((f / 0.5d) < 1) {
            return (float) Math.pow(2, 20 * f - 10) * 0.5f;
        }
        return (float) Math.pow(2, -20 * f + 10) * -0.5f + 1;
    }

    /**
     * With g = 1 − f the result is 1 − (g³ − g·sin(πg)): 0 at f=0, 1 at f=1, overshooting in
     * between, e.g. 1.375 at f=0.5.
     */
    float easeOutBackSine(float f) {
        f = 1 - f;
        return 1 - (1 * f * f * f - f * (float) Math.sin(f * Math.PI));
    }

    float easeOutPower(float f, float power) {
        // Computes 1 − (1 − f)^(2·power), with power 1 done as a plain square; power 1 at f=0.5
        // gives 0.75.
        return (float) (1 - (power == 1 ? (1.0 - f) * (1.0 - f) : Math.pow(1.0 - f, power * 2)));
    }

    float easeInPower(float f, float power) {
        // f^(2·power); power 1 at f=0.5 gives 0.25.
        return power == 1 ? f * f : (float) Math.pow(f, power * 2);
    }

    float easeInOutSine(float f) {
        // cos((f+1)π) runs from −1 to 1 as f goes 0 to 1, so the result goes 0 to 1 with 0.5 at
        // the midpoint.
        return (float) ((Math.cos((f + 1) * Math.PI)) / 2 + 0.5f);
    }

    float easeOutQuad(float x) {
        // 2x − x², e.g. 0.75 at 0.5.
        return -x * (x - 2);
    }

    float easeInOutQuad(float x) {
        // Both branches give 0.5 at x=0.5, so the curve is continuous.
        return x < 0.5 ? 2 * x * x : -2 * x * x + 4 * x - 1;
    }

    float easeOutCubic(float x) {
        // 0 at 0, 1 at 1 and 0.875 at 0.5.
        return (float) (1 + ((x - 1) * (x - 1) * (x - 1)));
    }

    float easeInOutCubic(float x) {
        // Both halves give 0.5 at x=0.5.
        return x < 0.5f ? 4 * x * x * x : 0.5f * (2 * x - 2) * (2 * x - 2) * (2 * x - 2) + 1;
    }

    public void onStopped() {

    }

    public interface TextAnimListener {
        /**
         * Called on every animator frame with the current progress.
         */
        void onProgress(float progress);
    }

    public interface OnLayoutListener {
        /**
         * Called from the posted runnable with the size before the LayoutParams change, then again
         * with the new size.
         */
        void onBeforeLayout(AnimateTextView view, int width, int height);

        void onAfterLayout(AnimateTextView view, int width, int height);
    }
}
