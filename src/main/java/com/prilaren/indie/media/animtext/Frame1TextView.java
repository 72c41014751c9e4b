/*
 * Draws a five-second framed-text animation that plays forward for its first half and then in
 * reverse. onLayoutChanged keeps the non-empty text lines, derives a horizontal span mirrored
 * about the view centre and sets the duration. onDraw recomputes the vertical span on each frame,
 * folds the clock and passes a phase time to drawFrame. drawFrame picks a phase from that time: a
 * vertical line grows from the centre, a rectangle opens sideways to reveal the text, then an
 * offset frame slides out behind it. All phases share the one Path field, which is reset after
 * every use.
 */
package com.prilaren.indie.media.animtext;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.StaticLayout;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class Frame1TextView extends AnimateTextView {

    /**
     * Both paints are white anti-aliased strokes built in init: this one, 10 pixels wide, draws
     * the centre line and the rectangle; framePaint, 5 pixels wide, draws the offset frame.
     */
    private Paint linePaint;
    private Paint framePaint;
    private StaticLayout textLayout;

    private List<Line> lines;
    /**
     * Left and right edges of the rectangle; textRight mirrors textLeft about the view centre, so
     * the rectangle is always symmetric.
     */
    private float textLeft;
    private float textRight;
    /**
     * Vertical span of the rectangle and of the text clip, recomputed on every draw from the view
     * and layout heights.
     */
    private float clipTop;
    private float clipBottom;
    private Path path;
    private float edgeMargin;
    private float frameInset;

    public Frame1TextView(Context context) {
        super(context);
    }

    public Frame1TextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSetup() {
        super.onSetup();
        // Sets the inherited padding to 30 density-independent pixels in pixels, e.g. 60 at
        // density 2.
        padding = 30 * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onLayoutChanged(StaticLayout layout) {
        lines = new ArrayList<>();
        // Starts at the view centre and only moves left to the smallest first-character x, so
        // textLeft is never right of the centre minus the margin.
        float xL = viewWidth / 2;
        for (int i = 0; i < layout.getLineCount(); i++) {
            // A line whose start equals its end holds no characters and is skipped.
            if (layout.getLineStart(i) != layout.getLineEnd(i)) {
                Line line = new Line(layout, i, offset);
                if (line.charX[0] < xL) {
                    xL = line.charX[0];
                }
                lines.add(line);
            }
        }
        init();
        this.textLayout = layout;

        edgeMargin = 20 * getResources().getDisplayMetrics().density;
        frameInset = 5 * getResources().getDisplayMetrics().density;
        // With viewWidth 1000, xL 200 and a 20dp margin at density 2, textLeft is 160 and
        // textRight 840.
        textLeft = xL - edgeMargin;
        textRight = viewWidth - textLeft;
        path = new Path();
        // 5000 ms in all, so onDraw folds the clock at 2500.
        duration = 5000;
    }

    private void init() {
        linePaint = new Paint();
        {
            linePaint.setColor(Color.WHITE);
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setAntiAlias(true);
            linePaint.setStrokeWidth(10f);
        }

        framePaint = new Paint();
        {
            framePaint.setColor(Color.WHITE);
            framePaint.setStyle(Paint.Style.STROKE);
            framePaint.setAntiAlias(true);
            framePaint.setStrokeWidth(5f);
        }
    }

    @Override
    public void setTextColor(int textColor) {
        super.setTextColor(textColor);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Centres the layout height in the view and adds frameInset above; clipBottom mirrors
        // clipTop about the centre plus another frameInset, so the bottom edge sits twice the
        // inset below the text.
        clipTop = viewHeight / 2 - textLayout.getHeight() / 2 - frameInset;
        clipBottom = viewHeight - clipTop + frameInset;

        canvas.drawColor(backgroundColor);
        long time = getLocalTime();
        // Times past the midpoint are mirrored so the second half replays the phases backwards:
        // with duration 5000, t=4000 becomes 2500 - 1500 = 1000.
        if (time <= duration / 2) {
            drawFrame(canvas, time);
        } else {
            time = (long) (duration / 2 - (time - duration / 2));
            drawFrame(canvas, time);
        }
    }

    private void drawFrame(Canvas canvas, long t) {
        // The first 300 ms of each half show only the background.
        if (t <= 300) {
            return;
        } else if (t <= 800) {
            // vertical line
            path.moveTo(viewWidth / 2, viewHeight / 2 - (clipBottom - viewHeight / 2) * easeInOutSine((t - 300) / 500f));
            // Both ends move out from the centre by the same eased fraction of the half-height
            // clipBottom - viewHeight / 2, so the line reaches full length at t=800.
            path.lineTo(viewWidth / 2, viewHeight / 2 + (clipBottom - viewHeight / 2) * easeInOutSine((t - 300) / 500f));
            canvas.drawPath(path, linePaint);
            // Resetting the shared path keeps this segment out of the next frame's path.
            path.reset();
        } else if (t <= 1000) {
            // full vertical line
            path.moveTo(viewWidth / 2, viewHeight / 2 - (clipBottom - viewHeight / 2));
            path.lineTo(viewWidth / 2, viewHeight / 2 + (clipBottom - viewHeight / 2));
            canvas.drawPath(path, linePaint);
            path.reset();
        } else if (t <= 1500) {
            // rect open
            // draw text clipout
            canvas.save();
            // Clip and rectangle share one eased fraction of (t - 1000) / 500, widening from the
            // centre to textLeft and textRight; at t=1250 the input is 0.5, so text beyond the
            // middle part stays hidden.
            canvas.clipRect(viewWidth / 2 - (viewWidth / 2 - textLeft) * easeInOutSine((t - 1000) / 500f),
                    clipTop,
                    viewWidth / 2 + (textRight - viewWidth / 2) * easeInOutSine((t - 1000) / 500f),
                    clipBottom);
            for (Line line : lines) {
                canvas.drawText(line.text.toString(), line.charX[0], line.baseline, paint);
            }
            canvas.restore();
            // Drawn after restore so the rectangle's stroke is not cut by the reveal clip.
            canvas.drawRect(viewWidth / 2 - (viewWidth / 2 - textLeft) * easeInOutSine((t - 1000) / 500f),
                    clipTop,
                    viewWidth / 2 + (textRight - viewWidth / 2) * easeInOutSine((t - 1000) / 500f),
                    clipBottom,
                    linePaint);
        } else if (t <= 1800) {
            // frame
            path.moveTo(viewWidth / 2 + (textRight - viewWidth / 2) - 20 * easeInOutSine((t - 1500) / 300f), clipTop - frameInset + 6);
            // The open frame runs from a short stub along the top right, down the right side,
            // along the bottom and up a short stub on the left; the stubs grow to 20 pixels with
            // the eased (t - 1500) / 300.
            path.lineTo(viewWidth / 2 + (textRight - viewWidth / 2),
                    clipTop - frameInset + 6);
            path.lineTo(viewWidth / 2 + (textRight - viewWidth / 2),
                    clipBottom);
            path.lineTo(viewWidth / 2 - (viewWidth / 2 - textLeft),
                    clipBottom);
            path.lineTo(viewWidth / 2 - (viewWidth / 2 - textLeft),
                    clipBottom - 20 * easeInOutSine((t - 1500) / 300f));
            // Translating by the same eased amount on both axes moves the frame down and right
            // behind the rectangle; restore keeps the text and rectangle untranslated.
            canvas.save();
            canvas.translate(
                    20 * easeInOutSine((t - 1500) / 300f),
                    20 * easeInOutSine((t - 1500) / 300f));
            canvas.drawPath(path, framePaint);
            canvas.restore();
            path.reset();

            // Text is no longer clipped here, drawn at each line's first-character x and baseline.
            for (Line line : lines) {
                canvas.drawText(line.text.toString(), line.charX[0], line.baseline, paint);
            }

            canvas.drawRect(viewWidth / 2 - (viewWidth / 2 - textLeft),
                    clipTop,
                    viewWidth / 2 + (textRight - viewWidth / 2),
                    clipBottom,
                    linePaint);
        } else {
            // frame
            path.moveTo(viewWidth / 2 + (textRight - viewWidth / 2) - 20, clipTop - frameInset + 6);
            path.lineTo(viewWidth / 2 + (textRight - viewWidth / 2),
                    clipTop - frameInset + 6);
            path.lineTo(viewWidth / 2 + (textRight - viewWidth / 2),
                    clipBottom);
            path.lineTo(viewWidth / 2 - (viewWidth / 2 - textLeft),
                    clipBottom);
            path.lineTo(viewWidth / 2 - (viewWidth / 2 - textLeft),
                    clipBottom - 20);
            canvas.save();
            // Final resting state of the previous phase with the easing at 1: fixed 20-pixel stubs
            // and a 20-pixel diagonal offset.
            canvas.translate(20, 20);
            canvas.drawPath(path, framePaint);
            canvas.restore();
            path.reset();

            for (Line line : lines) {
                canvas.drawText(line.text.toString(), line.charX[0], line.baseline, paint);
            }

            canvas.drawRect(viewWidth / 2 - (viewWidth / 2 - textLeft),
                    clipTop,
                    viewWidth / 2 + (textRight - viewWidth / 2),
                    clipBottom,
                    linePaint);
        }


    }
}
