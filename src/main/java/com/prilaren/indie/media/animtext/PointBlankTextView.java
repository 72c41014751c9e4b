/*
 * Slides lines down into their slots one after another, then slides them on downward out of view
 * before the end of duration. onLayoutChanged assigns each line a start time and computes
 * totalDuration. onDraw picks the entry or exit phase from getLocalTime(), and drawLineAt clips
 * each line to its own slot.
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

public class PointBlankTextView extends AnimateTextView
{
    private List<PointBlankLine> lines;
    
    private long lineDelay;
    private long lineDuration;
    private float timeScale = 1.6f;
    private long totalDuration;
    
    public PointBlankTextView(Context context)
    {
        super(context);
    }
    
    public PointBlankTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    @Override
    protected void onLayoutChanged(StaticLayout staticLayout)
    {
        // Timing shrinks for long texts: with up to 5 lines the factor is 1 (200 ms delay, 500 ms
        // slide), with 20 lines it is 0.5 (100 ms, 250 ms).
        lineDelay = (long) (Math.sqrt(5.0 / Math.max(staticLayout.getLineCount(), 5)) * 200);
        lineDuration = (long) (Math.sqrt(5.0 / Math.max(staticLayout.getLineCount(), 5)) * 500);
        
        lines = new ArrayList<>();
        totalDuration = 0;
        
        long lastLineDelay = 0;
        for (int i = 0; i < staticLayout.getLineCount(); i++)
        {
            if (staticLayout.getLineStart(i) != staticLayout.getLineEnd(i))
            {
                // A line may not start before the list entry two places earlier finishes; with 3
                // lines start times are 0, 200 and max(400, 0+500) = 500, giving totalDuration
                // 1000.
                if (i > 1)
                {
                    lastLineDelay = lines.get(i - 2).startTime + lineDuration;
                }
                PointBlankLine line = new PointBlankLine(staticLayout, i, offset);
                lines.add(line);
                line.startTime = i * lineDelay;
                if (line.startTime < lastLineDelay)
                {
                    line.startTime = lastLineDelay;
                }
                if (line.startTime + lineDuration > totalDuration)
                {
                    totalDuration = line.startTime + lineDuration;
                }
            }
        }
    }
    
    @Override
    protected void onDraw(Canvas canvas)
    {
        long currentTime = getLocalTime();
        canvas.drawColor(backgroundColor);
        
        // The exit replays the schedule 1.6 times faster and ends at duration; with totalDuration
        // 1000 it begins 625 ms before the end.
        if (currentTime > duration - totalDuration / timeScale)
        {
            currentTime = currentTime - duration + (long) (totalDuration / timeScale);
            for (PointBlankLine line : lines)
            {
                // Start times and slide length are both divided by timeScale; lines past 1 are
                // gone and skipped, lines not yet leaving are clamped to 0 and shown at rest.
                float time = (currentTime - line.startTime / timeScale) * 1.0f / lineDuration * timeScale;
                if (time > 1.0f)
                {
                    continue;
                }
                if (time < 0)
                {
                    time = 0.0f;
                }
                drawLineAt(canvas, line, easeInOutQuad(time) + 1.0f);
            }
        }
        else
        {
            for (PointBlankLine line : lines)
            {
                // Entry: lines not yet started are hidden and finished ones held at time 1.
                if (currentTime < line.startTime)
                {
                    continue;
                }
                float time = (currentTime - line.startTime) * 1.0f / lineDuration;
                if (time > 1.0f)
                {
                    time = 1.0f;
                }
                drawLineAt(canvas, line, easeInOutQuad(time));
            }
        }
    }
    
    private void drawLineAt(Canvas canvas, PointBlankLine line, float time)
    {
        // Time 0 puts the baseline one line height above its slot, 1 on it, 2 one line height
        // below; anything outside the slot is hidden by the clip.
        float y = line.top + (line.bottom - line.top) * time + line.baseline - line.bottom;
        canvas.save();
        canvas.clipRect(0, line.top, getWidth(), line.bottom);
        canvas.drawText(line.text.toString(), line.charX[0], y, paint);
        canvas.restore();
    }
    
    public static class PointBlankLine extends Line
    {
        /**
         * Local time in ms when this line's entry begins.
         */
        public long startTime;
        
        public PointBlankLine(Layout layout, int lineIndex, PointF offset)
        {
            super(layout, lineIndex, offset);
        }
    }
}
