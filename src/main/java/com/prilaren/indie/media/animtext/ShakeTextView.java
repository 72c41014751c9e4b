/*
 * Draws the text lines in place but at times offset 5 px up and left, which makes them jitter.
 * Whether a line shakes depends on where the base progress falls within each tenth of the run, and
 * on a frame counter shared by all lines and frames.
 */
package com.prilaren.indie.media.animtext;

import android.content.Context;
import android.graphics.Canvas;
import android.text.StaticLayout;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class ShakeTextView extends AnimateTextView {

    private List<Line> lines;
    private int shakeFrames = 4;

    public ShakeTextView(Context context) {
        super(context);
    }

    public ShakeTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayoutChanged(StaticLayout layout) {
        lines = new ArrayList<>();
        for(int i=0; i<layout.getLineCount(); i++){
            if(layout.getLineStart(i) != layout.getLineEnd(i)) {
                lines.add(new Line(layout, i, offset));
            }
        }

        duration = 1000;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawColor(backgroundColor);
        getLocalTime();
        for (Line line: lines) {
            // The fractional part of progress * 10 repeats ten times over the run; for progress
            // 0.37 it is about 0.7.
            float remain = progress*10  - (int)(progress*10);
            // Between 0.2 and 0.8 of each tenth, text stays still. Outside that window the shared
            // counter counts down once per line drawn: lines are drawn shifted until the counter
            // reaches 0, then drawn in place once, and the counter resets to 4.
            if(--shakeFrames <= 0 || (remain >= 0.2f && remain <= 0.8f) ){
                canvas.drawText(line.text.toString(), line.charX[0], line.baseline, paint);
                shakeFrames = 4;
            }else {
                canvas.drawText(line.text.toString(), line.charX[0] - 5f, line.baseline - 5f, paint);
            }
        }
    }
}
