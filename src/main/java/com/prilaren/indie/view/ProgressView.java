/*
 * Draws a circular progress ring: a full track circle and, over it, an arc starting at twelve
 * o'clock whose sweep is progress over maxProgress of a full turn, with optional percentage text
 * at the centre. Radius, stroke width, colours and text display come from styled attributes read
 * once at construction, and initPaints builds the paints from them. setProgress stores the value
 * and requests a redraw; onDraw recomputes the centre from the current size each time.
 */
package com.prilaren.indie.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.cerdillac.storyeffecteditor.R;

public class ProgressView extends View {

    protected float radius;
    protected float strokeWidth;
    protected int backgroundColor;
    protected int trackColor;
    protected int progressColor;
    protected boolean showText;

    protected int maxProgress = 100;
    protected int progress;

    protected Paint backgroundPaint;
    protected Paint trackPaint;
    protected Paint progressPaint;

    protected float arcRadius;
    protected int centerX;
    protected int centerY;
    protected Paint textPaint;
    protected float textWidth;
    protected float textHeight;

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
        initPaints();
    }

    protected void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TasksCompletedView, 0, 0);
        // Defaults are 80 px for the radius and 10 px for the stroke.
        radius = a.getDimension(R.styleable.TasksCompletedView_radius, 80);
        strokeWidth = a.getDimension(R.styleable.TasksCompletedView_strokeWidth, 10);

        backgroundColor = a.getColor(R.styleable.TasksCompletedView_circleColor, Color.WHITE);
        progressColor = a.getColor(R.styleable.TasksCompletedView_ringProgressColor, Color.WHITE);
        trackColor = a.getColor(R.styleable.TasksCompletedView_ringColor, Color.WHITE);
        showText = a.getBoolean(R.styleable.TasksCompletedView_showProgressText, false);

        try {
            arcRadius = a.getDimension(R.styleable.TasksCompletedView_ringRadius, 0);
        } catch (UnsupportedOperationException e) {
            // keep the default when the attribute cannot be resolved
        }
        a.recycle();
        // Zero means no ring radius was given, so the stroke is centred just outside radius, e.g.
        // radius 80 and stroke 10 give 85 and a stroke covering 80 to 90.
        arcRadius = arcRadius == 0 ? radius + strokeWidth / 2 : arcRadius;
    }

    protected void initPaints() {
        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setColor(backgroundColor);
        backgroundPaint.setStyle(Paint.Style.FILL);

        trackPaint = new Paint();
        trackPaint.setAntiAlias(true);
        trackPaint.setColor(trackColor);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(strokeWidth);

        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
        progressPaint.setColor(progressColor);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);

        // The text paint exists only when showText is true, and onDraw only touches it under the
        // same flag.
        if (showText) {
            textPaint = new Paint();
            textPaint.setAntiAlias(true);
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setColor(progressColor);
            // Text size is half the radius, e.g. 40 px for the default radius.
            textPaint.setTextSize(radius / 2);
            Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
            // Full line height from ascent to descent, used in onDraw to lower the baseline toward
            // the vertical centre.
            textHeight = (int) Math.ceil(fontMetrics.descent - fontMetrics.ascent);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        centerX = getWidth() / 2;
        centerY = getHeight() / 2;

        // Square of side 2*arcRadius centred in the view, so the ring stays circular whatever the
        // view's shape.
        RectF rectF = new RectF();
        rectF.left = (centerX - arcRadius);
        rectF.top = (centerY - arcRadius);
        rectF.right = (arcRadius * 2 + (centerX - arcRadius));
        rectF.bottom = (arcRadius * 2 + (centerY - arcRadius));

        canvas.drawArc(rectF, 0, 360, false, trackPaint);
        // Zero or negative progress draws only the track and no text.
        if (progress > 0) {
            rectF = new RectF();
            rectF.left = (centerX - arcRadius);
            rectF.top = (centerY - arcRadius);
            rectF.right = arcRadius * 2 + (centerX - arcRadius);
            rectF.bottom = arcRadius * 2 + (centerY - arcRadius);
            // Starts at -90 degrees, the top, and sweeps clockwise, e.g. 25 of 100 gives 90
            // degrees; progress is not clamped here.
            canvas.drawArc(rectF, -90, ((float) progress / maxProgress) * 360, false, progressPaint);

            if (showText) {
                String percent = progress + "%";
                textWidth = textPaint.measureText(percent, 0, percent.length());
                // Text is centred horizontally by its measured width, and its baseline sits a
                // quarter of the text height below centre.
                canvas.drawText(percent, centerX - textWidth / 2, centerY + textHeight / 4, textPaint);

            }
        }
    }

    public void setProgress(int progress) {
        this.progress = progress;
        // postInvalidate lets progress be set from a non-UI thread.
        postInvalidate();
    }

    public long getTotalProgress() {
        return maxProgress;
    }

}
