/*
 * Drops each word of each line up from below into place, one word after another, then fades
 * everything out over the last 600 ms. onLayoutChanged builds a JumpLine per non-empty line, split
 * into words with start times staggered per line and per word. onDraw eases each word's vertical
 * offset over 680 ms inside a clip around its line.
 */
package com.prilaren.indie.media.animtext;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

public class JumpTextView extends AnimateTextView {

    private List<JumpLine> jumpLines;

    private long totalDuration;

    public JumpTextView(Context context) {
        super(context);
    }

    public JumpTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayoutChanged(StaticLayout layout) {
        jumpLines = new ArrayList<>();

        for (int l = 0; l < layout.getLineCount(); l++) {
            if (layout.getLineStart(l) == layout.getLineEnd(l)) continue;
            JumpLine jumpLine = new JumpLine(layout, l, offset);
            if (jumpLine.words.length > 0) {
                jumpLines.add(jumpLine);
                // The line's last word finishes one charDuration after it starts.
                long lineTime = jumpLine.wordStartTimes[jumpLine.words.length - 1] + JumpLine.charDuration;
                if (totalDuration < lineTime)  totalDuration = lineTime;
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        long t = getLocalTime();

        canvas.drawColor(backgroundColor);
        if (t > duration - 600) {
            // Alpha falls linearly from 255 to 0; 300 ms into the fade gives 127. This branch
            // keeps the paint's current colour and changes only its alpha.
            float progress = 1.0F - (t - (duration - 600)) * 1.0F / 600;
            paint.setAlpha((int) (255F * progress));
            for (JumpLine line : jumpLines) {
                for (int w = 0; w < line.words.length; w++) {
                    canvas.drawText(line.words[w], line.wordX[w], line.baseline, paint);
                }
            }

        } else {
            // Setting the colour also restores full text alpha after any earlier fade.
            paint.setColor(textColor);
                for (JumpLine line : jumpLines) {

                    canvas.save();
                    // The clip runs from one line-height above the top down to the bottom. Words
                    // still below their line are hidden, while overshoot above it stays visible.
                    canvas.clipRect(0, line.top * 2 - line.bottom, getWidth(), line.bottom);

                    for (int w = 0; w < line.words.length; w++) {
                        long start = line.wordStartTimes[w];
                        if (t < start) continue;
                        float progress = (t - start) * 1.0F / JumpLine.charDuration;
                        if (progress > 1) progress = 1;
                        // The word is lowered by the line height times one minus the eased
                        // progress, so it reaches its baseline once progress hits 1.
                        progress = 1.0F - easeOutBackSine(progress);
                        float height = line.bottom - line.top;

                        canvas.drawText(line.words[w], line.wordX[w], line.baseline + height * progress, paint);
                    }
                    canvas.restore();
                }

        }
    }

    public static class JumpLine extends Line {
        public String[] words;
        public float[] wordX;
        public long[] wordStartTimes;

        public long lineDelay;

        public static long charDuration = 680;

        public JumpLine(Layout layout, int line, PointF offset) {
            super(layout, line, offset);
            // Uses the layout line index, so skipped empty lines still add 200 ms each to the
            // delay of the lines after them.
            lineDelay = line * 200;
            words = text.toString().split(" ");
            wordStartTimes = new long[words.length];
            wordX = new float[words.length];
            int j = 0;
            for (int i = 0; i < words.length; i++) {

                wordStartTimes[i] = lineDelay + (i * 100);
                // Assumes words are separated by single characters: j skips each word's length
                // plus one. For "hi there", the x positions come from charX[0] and charX[3].
                // Consecutive spaces produce empty words that advance j by one.
                wordX[i] = charX[j];
                j += (words[i].length() + 1);
            }
        }
    }
}
