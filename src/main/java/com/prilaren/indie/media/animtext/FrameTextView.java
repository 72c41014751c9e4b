/*
 * Animates text inside a rectangular border: a slanted line splits the text box, the two halves
 * slide together, a border traces itself clockwise and holds, and finally the text slides out
 * while the border is erased. onLayoutChanged builds the non-empty lines with per-line exit
 * delays, an enlarged box bounds3 and two clip paths that split that box along a shared slanted
 * edge. onDraw picks a text phase and, separately, a stroke phase by elapsed time; both read
 * bounds3 and strokePaint, and the line phases carry startPoint and endPoint across frames.
 */
package com.prilaren.indie.media.animtext;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

public class FrameTextView extends AnimateTextView {
    private List<FrameLine> frameLines;

    /**
     * The text bounds grown by 15dp on three sides, with the bottom adjusted by the last line's
     * descent; every stroke and clip path is based on it.
     */
    private RectF bounds3;
    private Path revealPath;
    private Path rightClipPath;
    private Path leftClipPath;
    /**
     * Endpoints of the slanted line, kept between frames so the 700 to 900 ms hold redraws the
     * last positions set while it grew.
     */
    private PointF endPoint;
    private PointF startPoint;
    private Paint strokePaint;

    public FrameTextView(Context context) {
        super(context);
    }

    public FrameTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSetup() {
        // Padding of 40dp, in pixels via the display density.
        padding = 40 * getResources().getDisplayMetrics().density;

        strokePaint = new Paint();
        {
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
            // setLineColor needs strokePaint, so the paint is created first; the first line colour
            // follows the current textColor.
            setLineColor(textColor);
        }
    }

    @Override
    public void setColors(int[] colors) {
        this.colors = colors;
        // A null or empty array still replaces the stored colours but leaves text and line colours
        // as they are; otherwise the first entry colours both.
        if (colors != null && colors.length > 0) {
            setTextColor(colors[0]);
            setLineColor(colors[0]);
        }
    }

    public void setLineColor(int lineColor) {
        strokePaint.setColor(lineColor);
    }

    @Override
    protected void onLayoutChanged(StaticLayout layout) {
        startPoint = new PointF();
        endPoint = new PointF();

        frameLines = new ArrayList<>();
        for (int i = 0; i < layout.getLineCount(); i++) {
            if (layout.getLineStart(i) != layout.getLineEnd(i)) {
                FrameLine frameLine = new FrameLine(layout, i, offset);
                // The delay grows with the layout line index under integer division: with three
                // lines, 500, 833 and 1166 ms. Skipped empty lines still count in the index.
                frameLine.delay = i * 1000 / layout.getLineCount() + 500;
                frameLines.add(frameLine);
            }
        }

        // This local padding shadows the 40dp field and only sizes bounds3.
        float padding = 15 * getResources().getDisplayMetrics().density;

        // Reads the last kept line, so at least one non-empty line must exist; the bottom gets
        // padding minus that line's descent instead of the full padding.
        float extraH = padding - frameLines.get(frameLines.size() - 1).descent;
        bounds3 = new RectF(bounds.left - padding, bounds.top - padding,
                bounds.right + padding, bounds.bottom + extraH);

        revealPath = new Path();
        rightClipPath = new Path();
        leftClipPath = new Path();

        // Right region: from a quarter of the width along the top, round the right side, to three
        // quarters of the width along the bottom.
        rightClipPath.moveTo(bounds3.left + bounds3.width() / 4, bounds3.top);
        rightClipPath.lineTo(bounds3.right, bounds3.top);
        rightClipPath.lineTo(bounds3.right, bounds3.bottom);
        rightClipPath.lineTo(bounds3.right - bounds3.width() / 4, bounds3.bottom);
        rightClipPath.close();

        // Left region shares the same slanted edge, closed round the left side, so the two paths
        // together cover bounds3.
        leftClipPath.moveTo(bounds3.left + bounds3.width() / 4, bounds3.top);
        leftClipPath.lineTo(bounds3.left, bounds3.top);
        leftClipPath.lineTo(bounds3.left, bounds3.bottom);
        leftClipPath.lineTo(bounds3.right - bounds3.width() / 4, bounds3.bottom);
        leftClipPath.close();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        long t = getLocalTime();
        canvas.drawColor(backgroundColor);

        float centerX = viewWidth / 2f;
        float centerY = viewHeight / 2f;

        // Text phases: the halves slide in until 1400 ms, plain text follows until the last 1500
        // ms, then the wipe.
        if (t > duration - 1500) {
            drawTextWipe(canvas, t);
        } else if (t > 1400) {
            drawTextOffset(canvas, 0);
        } else {
            drawClipSide(canvas, t, true);
            drawClipSide(canvas, t, false);
        }

        // Stroke phases, chosen apart from the text phases.
        if (t < 700) {
            // The line grows from the centre toward half-extents of a quarter width and half
            // height of bounds3, the slope of the clip paths' shared edge, shifted 10 pixels
            // right; at t=350 the easing input is 0.5.
            float factor = easeInOutCubic(t * 1f / 700);
            float yT = centerY - bounds3.height() / 2 * factor;
            float yB = centerY + bounds3.height() / 2 * factor;
            float dX = bounds3.width() / 4 * factor;
            startPoint.set(centerX - dX + 10, yT);
            endPoint.set(centerX + dX + 10, yB);
            canvas.drawLine(startPoint.x, startPoint.y, endPoint.x, endPoint.y, strokePaint);
        } else if (t < 900) {
            canvas.drawLine(startPoint.x, startPoint.y, endPoint.x, endPoint.y, strokePaint);
        } else if (t < 1500) {
            // Collapses back to the centre over 600 ms using 1 - factor, with easeInOutExpo.
            float factor = easeInOutExpo((t - 900) * 1f / 600);
            float yT = centerY - bounds3.height() / 2 * (1 - factor);
            float yB = centerY + bounds3.height() / 2 * (1 - factor);
            float dX = bounds3.width() / 4;
            startPoint.set(centerX - dX * (1 - factor) + 10, yT);
            endPoint.set(centerX + dX * (1 - factor) + 10, yB);
            canvas.drawLine(startPoint.x, startPoint.y, endPoint.x, endPoint.y, strokePaint);
        } else if (t < 2500) {
            drawBorderGrow(canvas, easeInOutCubic((t - 1500) * 1f / 1000));
        } else if (t < duration - 1500) {
            canvas.drawRect(bounds3, strokePaint);
        } else {
            // Erasing begins at duration - 1500 and spans those 1500 ms; with a duration of 5000
            // it begins at 3500.
            drawBorderShrink(canvas, easeInOutCubic((t - (duration - 1500)) * 1f / 1500));
        }

    }

    private void drawTextWipe(Canvas canvas, long t) {
        canvas.save();
        {
            canvas.clipRect(bounds);
            for (FrameLine line : frameLines) {
                // Progress is time since the wipe began divided by the line's delay, so lines with
                // shorter delays leave first; a delay-500 line has moved one bounds3 width left at
                // 500 ms into the wipe. Clipping to bounds hides text as it leaves the text box.
                float factor = easeInOutCubic((t - (duration - 1500)) * 1f / line.delay);
                canvas.drawText(line.text.toString(), line.charX[0] - bounds3.width() * factor, line.baseline, paint);
            }
            canvas.restore();
        }
    }

    private void drawClipSide(Canvas canvas, long t, boolean left) {
        // Input starts at 300 ms for the left call and 700 ms for the other, each spanning 700 ms
        // and capped at 1; at t=650 the left input is 0.5.
        float p = (t - (left ? 300 : 700)) * 1f / 700;
        p = p > 1 ? 1 : p;
        float factor = easeInOutCubic(p);

        int sign = left ? -1 : 1;
        // Text starts 0.75 of the box width away and slides into place; the negative sign makes
        // the left call's text come from the left.
        float x = bounds3.width() * 0.75f * (1 - factor);
        float aniX = x * sign;

        // A separate push ending at 1300 ms: the ratio falls from 1 at 700 ms to 0 at 1300 ms, is
        // eased, clamped to [0, 1] and scaled to at most 40 pixels.
        float aniX2 =
                easeOutCubic(1 - (t - 700) * 1f / 600);
        aniX2 = aniX2 > 1 ? 1 : aniX2;
        aniX2 = aniX2 < 0 ? 0 : aniX2;
        aniX2 *= -40;

        canvas.save();
        {
            // The translate moves the clip region along with the text: the left call, which clips
            // with rightClipPath, shifts right by up to 40 pixels and the other shifts left, so
            // the halves meet by 1300 ms.
            canvas.translate(aniX2 * sign, 0);
            canvas.clipPath(left ? rightClipPath : leftClipPath);
            drawTextOffset(canvas, aniX);
            canvas.restore();
        }
    }

    private void drawTextOffset(Canvas canvas, float offsetX) {
        // Draws every line at its first-character x plus offsetX, on its baseline.
        for (Line line : frameLines) {
            canvas.drawText(line.text.toString(),
                    line.charX[0] + offsetX, line.baseline, paint);
        }
    }

    // draws the border progressively, clockwise from the top-left corner
    private void drawBorderGrow(Canvas canvas, float factor) {
        // Each side takes a quarter of factor: at factor 0.6, f is 2.4, so top and right are
        // complete and the bottom runs from the right corner 40 percent of the width leftward.
        float f = factor * 4;
        revealPath.reset();
        revealPath.moveTo(bounds3.left, bounds3.top);
        if (f < 1) {
            // 上
            revealPath.lineTo(bounds3.left + bounds3.width() * f, bounds3.top);
        } else if (f < 2) {
            // 右
            revealPath.lineTo(bounds3.right, bounds3.top);
            revealPath.lineTo(bounds3.right, bounds3.top + bounds3.height() * (f - 1));
        } else if (f < 3) {
            // 下
            revealPath.lineTo(bounds3.right, bounds3.top);
            revealPath.lineTo(bounds3.right, bounds3.bottom);
            revealPath.lineTo(bounds3.right - bounds3.width() * (f - 2), bounds3.bottom);
        } else {
            // 左
            revealPath.lineTo(bounds3.right, bounds3.top);
            revealPath.lineTo(bounds3.right, bounds3.bottom);
            revealPath.lineTo(bounds3.left, bounds3.bottom);
            revealPath.lineTo(bounds3.left, bounds3.bottom - bounds3.height() * (f - 3));
        }
        canvas.drawPath(revealPath, strokePaint);
    }

    // erases the border progressively, clockwise from the top-left corner
    private void drawBorderShrink(Canvas canvas, float factor) {
        // The remaining border is drawn anticlockwise from the top-left corner to where the erased
        // part begins; at factor 0.3, f is 1.2, so the top is gone and the right edge starts 20
        // percent of the height down.
        float f = factor * 4;
        revealPath.reset();
        revealPath.moveTo(bounds3.left, bounds3.top);
        if (f < 1) {
            // 上
            revealPath.lineTo(bounds3.left, bounds3.bottom);
            revealPath.lineTo(bounds3.right, bounds3.bottom);
            revealPath.lineTo(bounds3.right, bounds3.top);
            revealPath.lineTo(bounds3.left + bounds3.width() * f, bounds3.top);
        } else if (f < 2) {
            // 右 右边面缩短
            revealPath.lineTo(bounds3.left, bounds3.bottom);
            revealPath.lineTo(bounds3.right, bounds3.bottom);
            revealPath.lineTo(bounds3.right, bounds3.top + bounds3.height() * (f - 1));
        } else if (f < 3) {
            // 下
            revealPath.lineTo(bounds3.left, bounds3.bottom);
            revealPath.lineTo(bounds3.right - bounds3.width() * (f - 2), bounds3.bottom);
        } else {
            // 左
            revealPath.lineTo(bounds3.left, bounds3.bottom - bounds3.height() * (f - 3));
        }
        canvas.drawPath(revealPath, strokePaint);
    }

    public static class FrameLine extends Line {
        /**
         * Milliseconds used as the divisor of wipe progress; onLayoutChanged sets it to at least
         * 500.
         */
        public float delay;

        public FrameLine(Layout layout, int line, PointF offset) {
            super(layout, line, offset);
        }
    }
}
