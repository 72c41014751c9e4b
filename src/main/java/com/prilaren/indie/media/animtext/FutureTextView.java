/*
 * Draws the text inside an animated frame of two strokes that trace the text's bounding box, then
 * slides each line in from the left. The first stroke is 8 px and hugs the box; the second is 2 px
 * and runs around a slightly larger box. onLayoutChanged must run before any draw: it collects the
 * non-empty lines from the bottom up with staggered delays, computes the box geometry and path
 * lengths, creates both paints and sets the duration. onDraw scales local time by 1.5 and plays
 * the sequence forward for the first half, then mirrors it so the second half runs it backwards.
 */
package com.prilaren.indie.media.animtext;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class FutureTextView extends AnimateTextView {

    private StaticLayout layout;
    private List<FutureLine> lines;

    private Path topPath;
    private Path bottomPath;

    private Paint topPaint;
    private Paint bottomPaint;

    private float startX;
    private float startY;
    private float endX;
    private float endY;

    private float outerX;
    private float outerY;
    private float outerEndX;
    private float outerEndY;

    private float upperLength;
    private float topSegmentLength;
    private float strokeSegmentLength;

    private float outerLength;

    public FutureTextView(Context context) {
        super(context);
    }

    public FutureTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayoutChanged(StaticLayout layout) {
        this.layout = layout;
        lines = new ArrayList<>();

        // Accumulates a 200 ms stagger per non-empty line, starting from the bottom line. For
        // three non-empty lines the bottom, middle and top get delays 0, 200 and 400, and i ends
        // at 600.
        long i = 0L;
        for (int l = layout.getLineCount() - 1; l >= 0; l--) {
            if (layout.getLineStart(l) == layout.getLineEnd(l)) continue;
            lines.add(new FutureLine(layout, l, offset, i));
            i += 200L;
        }
        // Has to run before the duration below, which reads upperLength.
        applyLayoutParams();
        init();
        // Doubled to cover the forward and mirrored halves. For example, upperLength 1500 and i
        // 600 give 2 × 3100 = 6200.
        duration = 2 * (long) (upperLength + i + 1000);
    }

    private void init() {
        topPath = new Path();
        bottomPath = new Path();

        topPaint = new Paint();
        bottomPaint = new Paint();

        // Both strokes copy the text paint's colour at layout time; setTextColor keeps them in
        // step afterwards.
        topPaint.setColor(paint.getColor());
        topPaint.setStyle(Paint.Style.STROKE);
        topPaint.setStrokeWidth(8);

        bottomPaint.setColor(paint.getColor());
        bottomPaint.setStyle(Paint.Style.STROKE);
        bottomPaint.setStrokeWidth(2);
    }

    private void applyLayoutParams() {
        // Time units (pixels of travel) that the thick stroke's visible segment may grow to: box
        // width plus box height.
        topSegmentLength = layout.getWidth() + layout.getHeight();
        // Both getters return int, so this is integer arithmetic. Width 100 and height 30 give 33
        // × 2 + 10 = 76.
        strokeSegmentLength = layout.getWidth() / 3 * 2 + layout.getHeight() / 3;

        // The text box is centred in the view; its top edge is lifted a further 8 px, and endX is
        // startX plus the box width.
        startX = (viewWidth - layout.getWidth()) / 2.0F;
        startY = (viewHeight - layout.getHeight()) / 2.0F - 8;
        endX = (viewWidth - layout.getWidth()) / 2.0F + layout.getWidth();
        endY = (viewHeight - layout.getHeight()) / 2.0F + layout.getHeight();

        // The thin stroke's frame is 15 px further out on the left, top and bottom, and shares the
        // right edge endX.
        outerX = startX - 15;
        outerY = startY - 15;
        outerEndX = endX;
        outerEndY = endY + 15;

        // Total travel of the thick stroke: from the view's right edge left to startX, then the
        // box height, then the box width. It sets when lines begin to slide and the forward-phase
        // length.
        upperLength = viewWidth - startX + (endY - startY) + (endX - startX);
        // Same idea for the thin stroke over the outer frame, but only two-thirds of the width is
        // counted, so it finishes sooner.
        outerLength = (viewWidth - outerX + (outerEndY - outerY) + (outerEndX - outerX) / 3 * 2);
    }

    @Override
    public void setTextColor(int color) {
        super.setTextColor(color);
        // Guards the window before onLayoutChanged has created the paints.
        if (bottomPaint != null && topPaint != null) {
            bottomPaint.setColor(color);
            topPaint.setColor(color);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(backgroundColor);
        // Example with duration 6200: the turning point is 3100 × 1.5 = 4650. At local time 3500,
        // t is 5250, which mirrors to 4650 − 600 = 4050.
        long t = (long) (getLocalTime() * 1.5);
        // first half plays forward, second half plays the same animation backwards
        if (t <= duration / 2 * 1.5) {
            drawLines(t, canvas);
        } else {
            // Reflects t about the turning point so the second half retraces the first.
            t = (long) (duration / 2 * 1.5 - (t - duration / 2 * 1.5));
            drawLines(t, canvas);
        }
    }

    private void drawLines(long t, Canvas canvas) {
        // Both strokes are drawn before the text, so text slides in over them.
        drawTopStroke(t, canvas);

        drawBottomStroke(t, canvas);

        for (FutureLine line : lines) {
            // A line stays hidden until 400 ms before the thick stroke completes, offset by its
            // own stagger.
            if (t < line.startDelay + upperLength - 400) continue;
            // For 1200 ms, p = (t − startDelay − upperLength + 400) / 1200 goes from 0 to 1. The x
            // position moves from startX − charX[0] − viewWidth (well off to the left) to
            // charX[0]. The clip starts at startX, so the text appears to emerge from the box's
            // left edge.
            if (t < line.startDelay + 1200 + upperLength - 400) {
                canvas.save();
                canvas.clipRect(startX, line.top, viewWidth + line.charX[0], line.bottom);
                canvas.drawText(line.text.toString(), (startX - (line.charX[0] + viewWidth) * (1 - (t - line.startDelay - upperLength + 400) / 1200.0F)) + (line.charX[0] - startX) * (t - line.startDelay - upperLength + 400) / 1200.0F, line.baseline, paint);
                canvas.restore();
                continue;
            }
            // After the slide, the line stays at its layout position.
            canvas.drawText(line.text.toString(), line.charX[0], line.baseline, paint);
        }
    }

    private void drawBottomStroke(long t, Canvas canvas) {
        bottomPath.reset();
        // Replaces t with t scaled by the easing of its fraction of outerLength, so the stroke's
        // head moves along an eased timeline.
        t = (long) (easeInPower(t / outerLength, 0.55F) * t);
        // Phase one: the segment grows leftwards from the view's right edge along the bottom line
        // of the outer frame.
        if (t <= strokeSegmentLength) {
            bottomPath.moveTo(viewWidth, outerEndY);
            bottomPath.lineTo((viewWidth) - t, outerEndY);
            canvas.drawPath(bottomPath, bottomPaint);
        } else if (t <= (viewWidth - outerX)) {
            bottomPath.moveTo((viewWidth) - t, outerEndY);
            bottomPath.lineTo((viewWidth) - t + strokeSegmentLength, outerEndY);
            canvas.drawPath(bottomPath, bottomPaint);
        } else if (t <= (viewWidth - outerX) + layout.getHeight()) {
            bottomPath.moveTo(outerX, outerEndY - (t - (viewWidth - outerX)));
            bottomPath.lineTo(outerX, outerEndY);
            bottomPath.lineTo(outerX + strokeSegmentLength - (t - (viewWidth - outerX)), outerEndY);
            canvas.drawPath(bottomPath, bottomPaint);
        } else if (t <= outerLength) {
            bottomPath.moveTo(outerX + t - ((viewWidth - outerX) + layout.getHeight()), outerY);
            bottomPath.lineTo(outerX, outerY);
            if (layout.getHeight() > strokeSegmentLength - (t - ((viewWidth - outerX) + layout.getHeight()))) {
                bottomPath.lineTo(outerX, outerY + strokeSegmentLength - (t - ((viewWidth - outerX) + layout.getHeight())));
            } else {
                bottomPath.lineTo(outerX, outerEndY);
                bottomPath.lineTo(outerX + strokeSegmentLength - (t - ((viewWidth - outerX) + layout.getHeight())) - layout.getHeight(), outerEndY);
            }

            canvas.drawPath(bottomPath, bottomPaint);
        } else {
            bottomPath.moveTo(outerEndX / 3 * 2, outerY);
            bottomPath.lineTo(outerX, outerY);
            if (layout.getHeight() > strokeSegmentLength - (outerEndX / 3 * 2 - outerX)) {
                bottomPath.lineTo(outerX, outerY + strokeSegmentLength - (outerEndX / 3 * 2 - outerX));
            } else {
                bottomPath.lineTo(outerX, outerEndY);
                bottomPath.lineTo(outerX + strokeSegmentLength - (outerEndX / 3 * 2 - outerX) - layout.getHeight(), outerEndY);
            }

            canvas.drawPath(bottomPath, bottomPaint);
        }
    }

    private void drawTopStroke(long t, Canvas canvas) {
        topPath.reset();
        // Same eased timeline as the thin stroke, but measured against upperLength and drawn
        // around the inner box with the longer topSegmentLength.
        t = (long) (easeInPower(t / upperLength, 0.55F) * t);
        // The five branches match the thin stroke's phases: grow leftwards, slide, climb the left
        // side, run along the top, then hold.
        if (t <= topSegmentLength) {
            topPath.moveTo(viewWidth, endY);
            topPath.lineTo(viewWidth - t, endY);
            canvas.drawPath(topPath, topPaint);
        } else if (t <= (viewWidth - startX)) {
            topPath.moveTo(viewWidth - t, endY);
            topPath.lineTo((viewWidth) - t + topSegmentLength, endY);
            canvas.drawPath(topPath, topPaint);
        } else if (t <= (viewWidth - startX) + layout.getHeight()) {
            topPath.moveTo(startX, endY - (t - (viewWidth - startX)));
            topPath.lineTo(startX, endY);
            topPath.lineTo(startX + topSegmentLength - (t - (viewWidth - startX)), endY);
            canvas.drawPath(topPath, topPaint);
        } else if (t <= upperLength) {
            topPath.moveTo(startX + t - ((viewWidth - startX) + layout.getHeight()), startY);
            topPath.lineTo(startX, startY);
            if (layout.getHeight() > topSegmentLength - (t - ((viewWidth - startX) + layout.getHeight()))) {
                topPath.lineTo(startX, startY + topSegmentLength - (t - ((viewWidth - startX) + layout.getHeight())));
            } else {
                topPath.lineTo(startX, endY);
                topPath.lineTo(startX + topSegmentLength - (t - ((viewWidth - startX) + layout.getHeight())) - layout.getHeight(), endY);
            }

            canvas.drawPath(topPath, topPaint);
        } else {
            topPath.moveTo(endX, startY);
            topPath.lineTo(startX, startY);
            // If the segment minus the box width is shorter than the box height, the tail ends on
            // the left side; otherwise it wraps onto the bottom edge.
            if (layout.getHeight() > topSegmentLength - (endX - startX)) {
                topPath.lineTo(startX, startY + topSegmentLength - (endX - startX));
            } else {
                topPath.lineTo(startX, endY);
                topPath.lineTo(startX + topSegmentLength - (endX - startX) - layout.getHeight(), endY);
            }

            canvas.drawPath(topPath, topPaint);
        }
    }

    /**
     * A Line carrying the stagger that delays its slide-in; length spans from the first
     * character's left edge to the last character's right edge.
     */
    public static class FutureLine extends Line {
        float length;
        long startDelay;

        public FutureLine(Layout layout, int line, PointF offset, long startDelay) {
            super(layout, line, offset);
            this.startDelay = startDelay;
            length = charX[charX.length - 1] + charWidths[charX.length - 1] - charX[0];
        }
    }


}
