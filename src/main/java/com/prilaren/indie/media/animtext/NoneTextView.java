/*
 * Draws the laid-out text without animation: non-empty lines are collected on layout change and
 * drawn every frame at their layout positions with the shared paint.
 */
package com.prilaren.indie.media.animtext;

import android.content.Context;
import android.graphics.Canvas;
import android.text.StaticLayout;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class NoneTextView extends AnimateTextView
{
    private List<Line> lines;
    
    public NoneTextView(Context context)
    {
        super(context);
    }
    
    public NoneTextView(Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    @Override
    protected void onLayoutChanged(StaticLayout staticLayout)
    {
        lines = new ArrayList<>();
        for (int i = 0; i < staticLayout.getLineCount(); i++)
        {
            // Skip lines with no characters.
            if (staticLayout.getLineStart(i) != staticLayout.getLineEnd(i))
            {
                lines.add(new Line(staticLayout, i, offset));
            }
        }
    }
    
    @Override
    protected synchronized void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        for (Line line : lines)
        {
            // Whole line drawn from the x of its first character.
            canvas.drawText(line.text.toString(), line.charX[0], line.baseline, paint);
        }
    }
    
    /**
     * Left empty so no animation starts; the view only redraws when invalidated otherwise.
     */
    @Override
    public void startAnimation()
    {
        // no animation
    }
}
