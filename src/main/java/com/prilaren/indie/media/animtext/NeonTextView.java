/*
 * Draws each text line with a pulsing glow: every frame the line is drawn four times, each with a
 * shadow shifted diagonally by 1.5 px, and the shadow blur rises and falls over the 4000 ms
 * duration set on layout.
 */
package com.prilaren.indie.media.animtext;

import android.content.Context;
import android.graphics.Canvas;
import android.text.StaticLayout;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class NeonTextView extends AnimateTextView {

    private List<Line> lines;

    public NeonTextView(Context context) {
        super(context);
        // Only this constructor sets a default color; the attribute constructor keeps whatever the
        // base class chose.
        this.textColor =  0xFFF15B6C;
    }

    public NeonTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayoutChanged(StaticLayout staticLayout) {
        lines = new ArrayList<>();

        for (int i = 0; i < staticLayout.getLineCount(); i++) {
            if (staticLayout.getLineStart(i) != staticLayout.getLineEnd(i)) {
                Line line = new Line(staticLayout, i, this.offset);
                lines.add(line);
            }
        }
        duration = 4000;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(backgroundColor);

        long currentTime = getLocalTime();
        for (Line line:lines)
        {
            if (currentTime <= 2000){
                // Integer blur radius: 5 at 0 ms, 25 at 2000 ms, then 45 - t/100 brings it back to
                // 5 at 4000 ms.
                drawGlowRing(canvas, currentTime/100 + 5, 1.5f, line);
            }else{
                drawGlowRing(canvas, 45 - currentTime/100, 1.5f, line);
            }
        }
    }


    public void drawWithOffset(Canvas canvas, float blur, float xOffset, float yOffset, Line line)
    {
        // The shadow is cleared after drawing so the shared paint does not carry it into other
        // draws.
        paint.setShadowLayer(blur, xOffset, yOffset, textColor);
        canvas.drawText(line.text.toString(), line.charX[0], line.baseline, paint);
        paint.clearShadowLayer();
    }

    /**
     * Four corner shadows stack into a ring around the glyphs; the text itself is drawn four times
     * at the same spot.
     */
    public void drawGlowRing(Canvas canvas, float blur, float offset, Line line)
    {
        drawWithOffset(canvas, blur, -offset, -offset, line);
        drawWithOffset(canvas, blur,  offset, -offset, line);
        drawWithOffset(canvas, blur, -offset,  offset, line);
        drawWithOffset(canvas, blur,  offset,  offset, line);
    }
}
