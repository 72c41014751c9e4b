/*
 * Draws the laid-out text with no animation: onLayoutChanged keeps each non-empty line, and onDraw
 * fills the background and paints each line whole at its first character's x and baseline.
 */
package com.prilaren.indie.media.animtext;

import android.content.Context;
import android.graphics.Canvas;
import android.text.StaticLayout;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class TestTextView extends AnimateTextView {
    private List<Line> lines;

    public TestTextView(Context context) {
        super(context);
    }

    public TestTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSetup() {
        super.onSetup();
        // Padding is zeroed after the base setup, replacing the value it chose.
        padding = 0;
    }

    @Override
    protected void onLayoutChanged(StaticLayout staticLayout) {
        lines = new ArrayList<>();
        for (int l = 0; l < staticLayout.getLineCount(); l++) {
            //handles empty lines
            if (staticLayout.getLineStart(l) == staticLayout.getLineEnd(l)) {
                continue;
            }
            lines.add(new Line(staticLayout, l, offset));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawColor(backgroundColor);
        for (Line line : lines) {
            canvas.drawText(line.text.toString(), line.charX[0], line.baseline, paint);
        }
    }
}
