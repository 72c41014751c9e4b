/*
 * Shows one line of text at a time inside a coloured frame. The frame opens as a thin bar that
 * widens and then grows tall, resizes to each line's width as the lines take turns, and closes by
 * collapsing downward and then narrowing away. A line's words drop into a single clipped band from
 * above, stay, and after wordInterval drop out below while the next line's words arrive.
 * onLayoutChanged builds a DisplayLine with a start time for each non-empty line, and onDraw uses
 * those times for both the frame size and the word positions.
 */
package com.prilaren.indie.media.animtext;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.AttributeSet;

import com.prilaren.indie.util.ScreenUtil;

import java.util.ArrayList;
import java.util.List;

public class DisplayTextView extends AnimateTextView {

    private List<DisplayLine> lines;
    private float lineHeight;
    private float baseline;

    private long wordInterval;

    private Paint framePaint;

    /**
     * Opaque ARGB colour for the frame until setColors or setFrameColor replaces it.
     */
    private int frameColor = 0xff1bacfa;

    /**
     * Static, so all instances share the last values set in onLayoutChanged from display density.
     */
    private static float edgeGap;
    private static float gapSize;

    public DisplayTextView(Context context) {
        super(context);
    }

    public DisplayTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSetup() {
        padding = ScreenUtil.dp2px(30);
        setTextColor(textColor);

        framePaint = new Paint();
        framePaint.setStyle(Paint.Style.FILL);

        setFrameColor(frameColor);
    }

    @Override
    public void setColors(int[] colors) {
        this.colors = colors;
        if (colors != null && colors.length > 0) {
            setTextColor(colors[0]);
            setFrameColor(colors[1 % colors.length]);
        }
    }

    public void setFrameColor(int frameColor) {
        framePaint.setColor(frameColor);
    }

    @Override
    protected void onLayoutChanged(StaticLayout layout) {
        // The time between the opening and closing wipes is split evenly among the lines: with
        // duration 3000 and 3 lines each gets (3000 − 600) / 3 = 800 ms, starting at 300, 1100 and
        // 1900.
        wordInterval = (duration - DisplayLine.wipeDuration * 2) / layout.getLineCount();
        lines = new ArrayList<>();
        for (int i = 0; i < layout.getLineCount(); i++) {
            if (layout.getLineStart(i) == layout.getLineEnd(i)) {
                continue;
            }

            lines.add(new DisplayLine(layout, i, offset, wordInterval * i + DisplayLine.wipeDuration));
        }

        // Every line is drawn into the same band, so only the first line's height and baseline are
        // used.
        lineHeight = layout.getLineBottom(0) - layout.getLineTop(0);
        baseline = layout.getLineBaseline(0);

        gapSize = 10 * getResources().getDisplayMetrics().density;
        edgeGap = 3 * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        long localTime = getLocalTime();
        canvas.drawColor(backgroundColor);

        float frameHeight = lineHeight + gapSize * 2;
        float frameTop = (getHeight() - lineHeight) / 2 - gapSize;
        float frameWidth = 0;

        // Opening: in the first half the bar widens from 0 to the first line's width plus gaps
        // while staying edgeGap tall; in the second half it grows to full height. At 75 ms the bar
        // is half width.
        if (localTime < DisplayLine.wipeDuration) {
            float linear = localTime * 1f / DisplayLine.wipeDuration;
            frameWidth = lines.get(0).width + gapSize * 2;
            if (linear < 0.5f) {
                frameWidth = frameWidth * linear * 2;
                frameHeight = edgeGap;
            } else {
                frameHeight = edgeGap + (frameHeight - edgeGap) * (linear - 0.5f) * 2;
            }

        } else if (localTime > duration - DisplayLine.wipeDuration) {
            float linear = (localTime - duration + DisplayLine.wipeDuration) * 1f / DisplayLine.wipeDuration;
            frameWidth = lines.get(lines.size() - 1).width + gapSize * 2;
            // The first half of the closing keeps the bottom edge fixed while the top descends
            // until only edgeGap remains; the second half shrinks that bar's width to zero.
            if (linear < 0.5f) {
                // the frame collapses towards its bottom edge
                float shift = (frameHeight - edgeGap) * linear * 2;
                frameTop = frameTop + shift;
                frameHeight = frameHeight - shift;
            } else {
                frameTop = frameTop + frameHeight - edgeGap;
                frameHeight = edgeGap;
                frameWidth = frameWidth * (1 - (linear - 0.5f) * 2);
            }
        } else {
            DisplayLine displayLine;
            // Every started line sets the width, so the latest started line wins; within 100 ms of
            // a line's start the width blends from the previous line's, and the loop stops there.
            for (int i = 0; i < lines.size(); i++) {
                displayLine = lines.get(i);
                if (displayLine.wordStarts == null || displayLine.wordStarts.length == 0) {
                    continue;
                }

                // Frame and words both run 60 ms ahead of the line's start time.
                long wordStart = displayLine.wordStarts[0] - 60;
                if (localTime >= wordStart) {
                    frameWidth = displayLine.width + gapSize * 2;
                    if (localTime <= wordStart + 100) {
                        if (--i > -1) {
                            DisplayLine preLine = lines.get(i);
                            float preWidth = preLine.width + gapSize * 2;
                            frameWidth = preWidth + (frameWidth - preWidth) * ((localTime - wordStart) * 1f / 100);
                        }
                        break;
                    }
                }
            }
        }

        canvas.drawRect(
                getWidth() / 2 - frameWidth / 2,
                frameTop,
                getWidth() / 2 + frameWidth / 2,
                frameTop + frameHeight,
                framePaint);

        // Clipping to the text band hides words while they are above or below it.
        canvas.clipRect(
                getWidth() / 2 - frameWidth / 2,
                (getHeight() - lineHeight) / 2,
                getWidth() / 2 + frameWidth / 2,
                (getHeight() - lineHeight) / 2 + lineHeight
        );

        float xOffset;
        float yOffset;
        float linear;
        for (DisplayLine line : lines) {
            for (int i = 0; i < line.words.length; i++) {
                long wordStart = line.wordStarts[i] - 60;
                if (localTime < wordStart) {
                    continue;
                }
                // After wordInterval the word leaves: it moves down by lineHeight times the eased
                // progress and stops being drawn once progress passes 1.
                if (localTime >= wordStart + wordInterval) {
                    linear = (localTime - wordStart - wordInterval) * 1f / line.wordDurations[i];
                    if (linear > 1) {
                        continue;
                    }

                    linear = easeOutQuad(linear);
                    yOffset = (baseline + (getHeight() - lineHeight) / 2) + lineHeight * linear;
                    xOffset = line.wordX[i];
                    canvas.drawText(line.words[i], xOffset, yOffset, paint);
                    continue;
                }

                linear = (localTime - wordStart) * 1f / (line.wordDurations[i]) ;

                linear = linear > 1 ? 1 : linear;
                // Entering: the word sits lineHeight × (eased − 1) from its resting baseline, so
                // an eased value of 0 places it one line height above.
                linear = easeInOutQuad(linear) - 1;

                yOffset = (baseline + (getHeight() - lineHeight) / 2) + lineHeight * linear;
                xOffset = line.wordX[i];
                canvas.drawText(line.words[i], xOffset, yOffset, paint);
            }
        }

    }

    public static class DisplayLine extends Line {

        public long startTime;
        /**
         * Static and shared by every view; onLayoutChanged and onDraw both read it.
         */
        public static long wipeDuration = 300;

        public float width;
        public String[] words;
        public long[] wordStarts;
        public long[] wordDurations;
        public float[] wordX;

        public DisplayLine(Layout layout, int lineNumber, PointF offset, long startTime) {
            super(layout, lineNumber, offset);

            this.startTime = startTime;
            // Visual width from the left of the first glyph to the right of the last; the line
            // must be non-empty.
            width = charX[text.length() - 1] + charWidths[text.length() - 1] - charX[0];
            // Splitting on single spaces gives empty words for repeated spaces, which keeps
            // xOffset aligned because each word advances it by its length + 1.
            words = text.toString().split(" ");
            wordStarts = new long[words.length];
            wordDurations = new long[words.length];
            wordX = new float[words.length];

            int xOffset = 0;
            for (int i = 0; i < words.length; i++) {
                // Words start 50 ms apart; with 4 words the durations are 140, 160, 180 and 200
                // ms.
                wordStarts[i] = startTime + i * 50;
                // [0.6,1]
                wordDurations[i] = (long) (200 * (0.6f + (((i + 1) * 0.4 / words.length))));
                wordX[i] = charX[xOffset];
                xOffset += words[i].length() + 1;
            }
        }
    }
}
