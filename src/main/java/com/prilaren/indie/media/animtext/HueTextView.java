/*
 * Fills the view black and draws every non-empty line in one colour that sweeps through a hue
 * cycle. onLayoutChanged fixes the duration at 5100 ms, and onDraw divides time by 5 so the cycle
 * spans colour steps 0 to 1020 through colorAt.
 */
package com.prilaren.indie.media.animtext;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.StaticLayout;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class HueTextView extends AnimateTextView {

    private List<Line> lines;

    public HueTextView(Context context) {
        super(context);
    }

    public HueTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayoutChanged(StaticLayout layout) {
        lines = new ArrayList<>();
        for (int l = 0; l < layout.getLineCount(); l++) {
            if (layout.getLineStart(l) == layout.getLineEnd(l)) continue;
            lines.add(new Line(layout, l, offset));
        }
        duration = 5100;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.BLACK);
        long t = getLocalTime();
        for (Line line : lines) {
            // Dividing by 5 maps 5100 ms onto the 1020 steps that colorAt covers.
            paint.setColor(colorAt(t / 5));
            canvas.drawText(line.text.toString(), line.charX[0], line.baseline, paint);
        }
    }

    /**
     * Four 255-step ramps: blue rises on full green; then red rises, green falls and blue is full;
     * then red is full, green rises and blue falls; then red falls on full green. Time 300 gives
     * rgb(45, 210, 255). Time beyond 1020 matches no branch and returns black.
     */
    public int colorAt(long time) {
        int red = 0;
        int green = 0;
        int blue = 0;
        if (time <= 255) {
            red = 0;
            green = 255;
            blue = (int) time;
        } else if (time <= 255 + 255 && time > 255) {
            red = (int) (time - 255);
            green = (int) (255 - (time - 255));
            blue = 255;
        } else if (time <= 255 + 510 && time > 255 + 255) {
            red = 255;
            green = (int) (time - 510);
            blue = (int) (255 - (time - 510));
        } else if (time <= 255 + 510 + 255 && time > 255 + 510) {
            red = (int) (255 - (time - 255 - 510));
            green = 255;
            blue = 0;
        }

        return Color.rgb(red, green, blue);
    }
}
