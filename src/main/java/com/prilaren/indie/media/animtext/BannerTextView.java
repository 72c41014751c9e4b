/*
 * Shows each text line as a colored bar that slides out from the left edge, with the line's text
 * sliding in behind it. The bars hold for two seconds, then shrink away while the text slides back
 * out to the left. BannerLine staggers each line's timing by its layout line index.
 * onLayoutChanged derives the ends of the slide-in and hold phases, and the total duration, from
 * the line count. onDraw picks the phase from the local time and calls drawWipeLines, drawLine or
 * drawFadingLines, and the bars take the text paint's color on every frame.
 */
package com.prilaren.indie.media.animtext;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class BannerTextView extends AnimateTextView {

    private List<BannerLine> lines;
    /**
     * Phase boundaries in local time: slide-in ends at slideInEnd, the hold at pauseEnd, and the
     * exit at duration.
     */
    private long pauseEnd;
    private long pauseDuration;
    private Paint bgPaint = new Paint();
    private long slideInEnd;

    public BannerTextView(Context context) {
        super(context);
    }


    public BannerTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayoutChanged(StaticLayout staticLayout) {
        lines = new ArrayList<>();
        for (int i = 0; i < staticLayout.getLineCount(); i++) {
            if (staticLayout.getLineStart(i) == staticLayout.getLineEnd(i)) {
                continue;
            }
            lines.add(new BannerLine(staticLayout, i, offset));
        }

        pauseDuration = 2000;
        // With 3 lines, slide-in ends at 900 + 600 = 1500, the hold at 3500, and the duration is
        // 500 + 300 + 3500 = 4300 ms. The last line's 300 ms shrink starts at 3900, so it fits
        // inside that.
        slideInEnd = 900 + lines.size() * 200;
        pauseEnd = slideInEnd + pauseDuration;
        duration = 500 + lines.size() * 100 + pauseEnd;

        // Text is drawn with Porter-Duff XOR, so where it lands on opaque pixels already drawn,
        // the overlap is cleared rather than covered.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.XOR));
    }


    @Override
    protected void onDraw(Canvas canvas) {
        long localTime = getLocalTime();

        canvas.drawColor(backgroundColor);
        // The bars copy the text paint's color every frame.
        bgPaint.setColor(paint.getColor());

        if (localTime <= slideInEnd) {
            drawWipeLines(canvas, lines, localTime);
        } else if (localTime <= pauseEnd) {
            for (BannerLine line : lines) {
                drawLine(canvas, line);
            }

        } else if (localTime <= duration) {
            // After the duration, only the background is drawn.
            drawFadingLines(canvas, lines, localTime);
        }
    }

    /**
     * 第一阶段 绘制line
     */
    public void drawWipeLines(Canvas canvas, List<BannerLine> lines, long localTime) {
        for (BannerLine line : lines) {
            // No part of a line, bar or text, appears before its wipeStart.
            if (line.wipeStart > localTime) {
                continue;
            }

            // 背景条滑动
            float right = 0;
            // The bar grows to width + 40 over 600 ms, eased, then stays full; right keeps the
            // bar's edge for clipping the text.
            if (line.wipeStart + 600 < localTime) {
                right = line.width + 40;
                canvas.drawRect(0, line.top, line.width + 40, line.bottom - 5, bgPaint);
            } else {
                float percent = (localTime - line.wipeStart) / 600f;
                percent = easeOutPower(percent, 2f);
                right = (line.width + 40) * percent;
                canvas.drawRect(0, line.top, right, line.bottom - 5, bgPaint);
            }

            // 文字绘制
            if (line.rowDelay > localTime) {
                continue;
            } else if (line.rowDelay + 2600 < localTime) {
                canvas.drawText(line.text.toString(), 20, line.baseline, paint);
            } else {
                float percent = (localTime - line.rowDelay) / 2600f;
                percent = easeOutPower(percent, 5f);
                // 裁剪图层 绘制文字
                percent = 1 - percent;
                canvas.save();
                if (right == 0 && line.wipeStart + 600 < localTime) {
                    right = line.width + 40;
                }
                canvas.clipRect(0, line.top, right, line.bottom);
                // The text moves from one line width left of its final x = 20 toward it, clipped
                // to the bar, so it shows only where the bar has reached. Slide-in can end before
                // 2600 ms, e.g. at 1100 for one line, and the hold then draws the text at x = 20.
                canvas.drawText(line.text.toString(), -line.width * percent + 20, line.baseline, paint);
                canvas.restore();
            }
        }
    }

    /**
     * 第二阶段 绘制line
     */
    public void drawLine(Canvas canvas, BannerLine line) {

                // Draws the full bar, ending 5 px above the line bottom, with the text clipped to
                // width + 20, its ink span measured from x = 20.
                canvas.drawRect(0, line.top, line.width + 40, line.bottom - 5, bgPaint);

                canvas.save();
                canvas.clipRect(0, line.top, line.width + 20, line.bottom);
                canvas.drawText(line.text.toString(), 20, line.baseline, paint);
                canvas.restore();
    }

    /**
     * 第三阶段 绘制脱落lines
     */
    public void drawFadingLines(Canvas canvas, List<BannerLine> lines, long localTime) {

        for (BannerLine line : lines) {

            line.exitStartTime = line.wipeStart / 2 + pauseEnd;
            line.exitShrinkTime = line.exitStartTime + 100;

            if (line.exitStartTime < localTime) {
                float right = 0;

                if (line.exitShrinkTime < localTime) {
                    // After a 100 ms hold, the bar shrinks from width + 40 over 300 ms; a negative
                    // right skips the line, text included.
                    float percent = (localTime - line.exitShrinkTime) / 300f;
                    percent = 1 - easeInPower(percent, 1.3f);

                    right = (line.width + 40) * percent;
                    if (right < 0) {
                        continue;
                    }

                    // draw 文字背景色条
                    canvas.drawRect(0, line.top, right, line.bottom - 5, bgPaint);
                } else {
                    canvas.drawRect(0, line.top, line.width + 40, line.bottom - 5, bgPaint);
                }

                // The text slides left by one line width per second from exitStartTime, unclamped,
                // and is clipped to the shrinking bar.
                float percent = (localTime - line.exitStartTime) / 1000f;

                canvas.save();
                // During the 100 hold right is still 0, so the clip uses the pause-phase clip width.
                if (right == 0 && line.exitShrinkTime >= localTime) {
                    right = line.width + 20;
                }
                canvas.clipRect(0, line.top, right, line.bottom);
                canvas.drawText(line.text.toString(), -line.width * percent + 20, line.baseline, paint);
                canvas.restore();
            } else {
                // Lines that have not started exiting are drawn as during the hold.
                drawLine(canvas, line);
            }
        }
    }

    public static class BannerLine extends Line {

        private long rowDelay;
        private long wipeStart;
        private long stagger = 200;
        private float width;
        private long exitStartTime;
        private long exitShrinkTime;

        public BannerLine(Layout layout, int line, PointF offset) {
            super(layout, line, offset);
            // The width needs a non-empty line; it spans from the first character's x to the right
            // edge of the last character.
            width = charX[text.length() - 1] + charWidths[text.length() - 1] - charX[0];
            this.rowDelay = line * stagger;
            this.wipeStart = rowDelay + 200;

        }
    }
}
