/*
 * Reveals the laid-out text one character at a time, each character fading in over 400 ms while
 * shrinking from eight times its size to normal about its own center. onLayoutChanged turns each
 * non-empty line of the StaticLayout into per-character boxes with start times 80 ms apart and
 * sets duration to the last start plus 1000 ms; onDraw reads those boxes and times every frame.
 */
package com.prilaren.indie.media.animtext;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.text.StaticLayout;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class FallTextView extends AnimateTextView {

    private List<Line> lines;
    private List<MyChar> chars;
    private Matrix matrix = new Matrix();
    /**
     * Running start time handed to the next character; reset on each layout.
     */
    private long startOffset = 0;

    public FallTextView(Context context) {
        super(context);
    }

    public FallTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayoutChanged(StaticLayout staticLayout) {
        super.onLayoutChanged(staticLayout);

        lines = new ArrayList<>();
        chars = new ArrayList<>();
        startOffset = 0;
        for (int i = 0; i < staticLayout.getLineCount(); i++) {
            // Lines with no characters are skipped and use up no start time.
            if (staticLayout.getLineStart(i) == staticLayout.getLineEnd(i)) {
                continue;
            }

            Line line = new Line(staticLayout, i, offset);
            lines.add(line);
            int charCount = line.endIndex - line.startIndex;
            for (int c = 0; c < charCount; c++) {
                char character = line.text.charAt(c);

                // The box spans the character's x offset to that offset plus its width, between
                // the line's top and bottom, and the glyph is drawn on the line baseline.
                MyChar myChar = new MyChar(character, line.charX[c], line.top, line.charX[c] + line.charWidths[c], line.bottom, line.baseline);
                myChar.setStartTime(startOffset);
                startOffset += 80;
                chars.add(myChar);
            }
        }
        // The animation ends one second after the last character begins: 10 characters start from
        // 0 to 720 ms, giving 1720 ms.
        duration = chars.get(chars.size() - 1).startTime + 1000;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawColor(backgroundColor);

        long localTime = getLocalTime();

        for (MyChar cc : chars) {
            if (localTime < cc.startTime) {
                continue;
            }

            if (localTime < cc.startTime + 400) {
                canvas.save();
                long sinceStart = localTime - cc.startTime;
                // Linear fade: 200 ms after its start a character's alpha is 127.
                paint.setAlpha((int) (255 * (sinceStart / 400f)));

                float pivotX = cc.left + ((cc.right - cc.left) / 2);
                float pivotY = cc.top + ((cc.bottom - cc.top) / 2);

                float scale = 8;
                // Linear from 8 down to 1; at 200 ms the scale is 4.5.
                scale = 8 + (sinceStart / 400f) * (1 - scale);
                matrix.postScale(scale, scale, pivotX, pivotY);
                canvas.concat(matrix);

                canvas.drawText(cc.character + "", cc.left, cc.baseline, paint);
                // postScale accumulates on the shared matrix, so it is reset after each character.
                matrix.reset();
                canvas.restore();
                continue;
            }

            paint.setAlpha(255);
            canvas.drawText(cc.character + "", cc.left, cc.baseline, paint);
        }
    }

    public static class MyChar {
        private char character;
        private float left;
        private float top;
        private float right;
        private float bottom;
        private float baseline;

        private long startTime;

        public MyChar(char c, float left, float top, float right, float bottom, float baseline) {
            this.character = c;
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
            this.baseline = baseline;
        }

        public void setStartTime(long startTime) {
            this.startTime = startTime;
        }
    }

}
