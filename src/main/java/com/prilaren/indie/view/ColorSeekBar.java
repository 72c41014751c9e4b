/*
 * Draws a hue slider: a thin track filled with a full-saturation rainbow gradient, a bitmap thumb
 * placed by progress out of 100, a name label at the left and the value at the right. Layout
 * computes the track rectangle and shader, and onDraw paints them. Touches and setProgress update
 * progress, notify the listener and refresh the value label. The light flag picks white text and
 * thumb, or black. Sizes are converted from dp during construction, and trackRect exists only
 * after the first layout.
 */
package com.prilaren.indie.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.widget.TextView;

import com.cerdillac.storyeffecteditor.R;

public class ColorSeekBar extends BaseSeekBar {

    private Bitmap thumbBitmap;
    /**
     * One color per hue degree from 0 to 359, spaced evenly along the gradient.
     */
    private int[] colors = new int[360];
    private Paint paint;
    private LinearGradient gradient;
    private Rect trackRect;

    private OnChangedListener listener;

    /**
     * trackHeight and both paddings start in dp and are overwritten with pixels in initColors.
     */
    private int trackHeight = 4;
    private float paddingLeft = 91.5f;
    private float paddingRight = 65.5f;
    private int labelMargin = 17;
    private TextView leftLabel;
    private TextView rightLabel;
    private String label = "Color";
    private int progress = 0;
    private int max = 100;

    private boolean light = true;

    public ColorSeekBar(Context context, boolean light) {
        super(context);
        this.light = light;
        initViews(context);
    }

    public ColorSeekBar(Context context) {
        this(context, true);
    }

    private void initViews(Context context) {
        leftLabel = new TextView(context);
        leftLabel.setTextSize(15);
        leftLabel.setTextColor(light ? 0xffffffff : 0xff000000);
        LayoutParams leftParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        leftParams.addRule(CENTER_VERTICAL);
        leftParams.leftMargin = dpToPx(labelMargin);
        leftLabel.setText(label);
        leftLabel.setLayoutParams(leftParams);

        rightLabel = new TextView(context);
        rightLabel.setTextSize(15);
        rightLabel.setTextColor(light ? 0xffffffff : 0xff000000);
        LayoutParams rightParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rightParams.addRule(CENTER_VERTICAL);
        rightParams.addRule(ALIGN_PARENT_RIGHT);
        rightParams.rightMargin = dpToPx(labelMargin);
        rightLabel.setText("" + progress);
        rightLabel.setLayoutParams(rightParams);

        thumbBitmap = BitmapFactory.decodeResource(getResources(),
                light ? R.drawable.adjust_btn_slider_white : R.drawable.adjust_btn_slider_black);

        addView(leftLabel);
        addView(rightLabel);

        initColors();

        setBackgroundColor(Color.TRANSPARENT);
    }

    private void initColors() {
        for (int i = 0; i < colors.length; i++) {
            colors[i] = Color.HSVToColor(new float[]{i, 1f, 1f});
        }
        paint = new Paint();
        paint.setAntiAlias(true);

        // Runs once from the constructor; running it again would scale these already converted
        // values a second time. At density 2, paddingLeft becomes 91.5*2+0.5 = 183.5, truncated to
        // 183.
        trackHeight = dpToPx(trackHeight);
        paddingLeft = dpToPx(paddingLeft);
        paddingRight = dpToPx(paddingRight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Passes view-local bounds, so the track is placed relative to this view rather than its
        // parent.
        updateGradient(0, 0, r - l, b - t);
    }

    private void updateGradient(int l, int t, int r, int b) {
        int trackLeft = (int) (l + paddingLeft);
        int trackRight = (int) (r - paddingRight);
        // Centers the track vertically: a height of 100 with an 8 px track gives top 46 and bottom
        // 54.
        int trackTop = (int) ((b - t - trackHeight) * 0.5f);
        int trackBottom = trackTop + trackHeight;

        trackRect = new Rect(trackLeft, trackTop, trackRight, trackBottom);
        // The gradient runs from the track's top-left corner to its bottom-right corner with no
        // stop positions, so the 360 colors are evenly spaced.
        gradient = new LinearGradient(
                trackLeft, trackTop,
                trackRight, trackBottom,
                colors, null, Shader.TileMode.REPEAT);
        paint.setShader(gradient);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawTrack(canvas);
        drawThumb(canvas);
    }

    private void drawTrack(Canvas canvas) {
        canvas.drawRect(trackRect, paint);
    }

    private void drawThumb(Canvas canvas) {
        if (thumbBitmap == null || thumbBitmap.isRecycled()) return;

        int left = getThumbLeft();
        int top = (int) ((getHeight() - thumbBitmap.getHeight()) * 0.5f);
        canvas.drawBitmap(thumbBitmap, left, top, null);
    }

    private int getThumbLeft() {
        if (thumbBitmap == null || thumbBitmap.isRecycled()) return 0;

        // Centers the thumb on the progress point. With track left 183, width 400 and progress 50,
        // the center is 383, and a 40 px wide thumb starts at 363.
        float ratio = progress * 1.0f / max;
        int center = (int) (trackRect.left + trackRect.width() * ratio);
        int left = (int) (center - thumbBitmap.getWidth() / 2.0f);
        return left;
    }

    /**
     * The touch area reaches half a thumb width past each track end, so the thumb can still be
     * grabbed at 0 or max.
     */
    private int getTouchableRight() {
        if (thumbBitmap == null || thumbBitmap.isRecycled()) {
            return trackRect.right;
        } else {
            return (int) (trackRect.right + thumbBitmap.getWidth() / 2.0f);
        }
    }

    private int getTouchableLeft() {
        if (thumbBitmap == null || thumbBitmap.isRecycled()) {
            return trackRect.left;
        } else {
            return (int) (trackRect.left - thumbBitmap.getWidth() / 2.0f);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (trackRect == null) return false;

        // A press outside the touch area returns false, so this view gets no further events of
        // that gesture.
        if ((event.getAction() == MotionEvent.ACTION_DOWN) && (event.getX() < getTouchableLeft() || event.getX() > getTouchableRight())) {
            return false;
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Keeps a scrolling parent from taking over the drag until the finger lifts.
            getParent().requestDisallowInterceptTouchEvent(true);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            getParent().requestDisallowInterceptTouchEvent(false);
        }
        // Maps x to progress and clamps it. With track left 183 and width 400, x 283 gives ratio
        // 0.25 and progress 25, and any x left of the track gives 0. The listener fires on every
        // event, even when progress has not changed.
        float ratio = (event.getX() - trackRect.left) * 1.0f / trackRect.width();
        progress = (int) (max * ratio);
        progress = Math.max(0, progress);
        progress = Math.min(max, progress);
        if (listener != null) {
            listener.onChanged(this, progress);
        }

        rightLabel.setText("" + progress);
        invalidate();
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // After detach, drawThumb and getThumbLeft skip the thumb until setThumb decodes a new
        // one.
        if (thumbBitmap != null && !thumbBitmap.isRecycled()) {
            thumbBitmap.recycle();
            thumbBitmap = null;
        }
    }

    public void setThumb(int resId) {
        thumbBitmap = BitmapFactory.decodeResource(getResources(), resId);
        invalidate();
    }

    @Override
    public void setProgress(int progress) {
        if (colors == null) return;

        // Clamped to 0..max. Programmatic changes notify the listener just as touches do.
        progress = Math.max(0, progress);
        progress = Math.min(max, progress);

        this.progress = progress;
        if (listener != null) {
            listener.onChanged(this, progress);
        }

        rightLabel.setText("" + progress);
        invalidate();
    }

    @Override
    public void setBarName(String text) {
        this.label = text;
        if (leftLabel != null) {
            leftLabel.setText(text);
        }
    }

    @Override
    public void setOnSeekBarChangeListener(OnChangedListener l) {
        this.listener = l;
    }

    /**
     * Rounds to the nearest pixel: 4 dp at density 1.5 is 6.5, truncated to 6.
     */
    private int dpToPx(float dp) {
        float scale = getContext().getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }
}
