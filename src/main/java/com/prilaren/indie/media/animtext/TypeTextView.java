/*
 * Types the text out: a short cursor shows first, then one character appears every 200 ms with a
 * blinking cursor after it, and at the end all lines sit in place. onLayoutChanged builds lines
 * and per-character records through layoutChars and sets the duration; onDraw picks the phase from
 * the shared clock, drawing finished lines whole and the current line as a growing prefix.
 */
package com.prilaren.indie.media.animtext;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class TypeTextView extends AnimateTextView {
    private float spanLeft = viewWidth / 2;
    private float spanRight = viewWidth / 2;
    private Paint paint11;
    private List<MyChar> chars;
    private List<Line> lines;
    private Path path;
    private int completedLines = 0;
    private int drawnChars = 0;

    public TypeTextView(Context context) {
        super(context);
    }

    public TypeTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayoutChanged(StaticLayout staticLayout) {
        lines = new ArrayList<>();
        chars = new ArrayList<>();
        for (int l = 0; l < staticLayout.getLineCount(); l++) {
            //handles empty lines
            if (staticLayout.getLineStart(l) == staticLayout.getLineEnd(l)) {
                continue;
            }
            final Line line = new Line(staticLayout, l, offset);
            lines.add(line);
            layoutChars(line, l);
        }
        paint11 = new Paint();
        paint11.setColor(Color.WHITE);
        paint11.setStyle(Paint.Style.STROKE);
        paint11.setStrokeWidth(5f);
        path = new Path();

        // 200 ms per character plus 2 s of lead and hold; 10 characters give 4000 ms.
        duration = 2000 + chars.size() * 200;
        completedLines = 0;
        drawnChars = 0;
    }

    public void layoutChars(Line line, int lineIndex) {
        // Each line restarts at the view centre, and each character widens the span by half its
        // width on both sides, so its left and right bound the prefix up to it as if centred:
        // widths 10 and 20 in a 200 px view give 95 to 105, then 80 to 120.
        spanLeft = viewWidth / 2;
        spanRight = viewWidth / 2;
        for (int i = 0; i < line.endIndex - line.startIndex; i++) {
            MyChar myChar = new MyChar(line, i, lineIndex);
            spanLeft = spanLeft - myChar.width / 2;
            spanRight = spanRight + myChar.width / 2;
            myChar.setLeft(spanLeft);
            myChar.setRight(spanRight);
            chars.add(myChar);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (chars == null || lines == null) return;
        canvas.drawColor(backgroundColor);
        long localTime = getLocalTime();
        // First 500 ms: a 20 px cursor centred on the view at the first baseline, shown only after
        // 100 ms.
        if (localTime <= 500) {
            path.moveTo(viewWidth / 2 - 10, chars.get(0).baseline);
            path.lineTo(viewWidth / 2 + 10, chars.get(0).baseline);
            if (localTime > 100) {
                canvas.drawPath(path, paint11);
            }
            path.reset();
        } else if (localTime < chars.size() * 200 + 500) {
            drawnChars = 0;
            // One character every 200 ms after the 500 ms lead, clamped to a valid index.
            int charIndex = (int) ((localTime - 500) / 200);
            charIndex = Math.max(0, Math.min(chars.size() - 1, charIndex));
            if (chars.size() <= 0) return;
            if (completedLines != chars.get(charIndex).lineIndex) {
                completedLines = chars.get(charIndex).lineIndex;
            }
            // Lines before the current one are drawn whole, and their lengths sum in drawnChars to
            // turn the overall index into a position within the current line.
            for (int i = 0; i < completedLines; i++) {
                canvas.drawText(lines.get(i).text.toString(), lines.get(i).charX[0], lines.get(i).baseline, paint);
                drawnChars += lines.get(i).charX.length;
            }
            if (TextUtils.isEmpty(lines.get(completedLines).text) || chars.size() <= 0) return;
            int endIndex = charIndex + 1 - drawnChars;
            if (endIndex < 0) {
                endIndex = 0;
            } else if (endIndex >= lines.get(completedLines).text.length()) {
                endIndex = lines.get(completedLines).text.length();
            }
            if (charIndex >= 0 && charIndex < chars.size()) {
                // The prefix starts at the current character's left, keeping the typed part
                // centred; the cursor sits past its right edge and shows while localTime / 500 is
                // even, so it blinks every 500 ms.
                canvas.drawText(lines.get(completedLines).text, 0, endIndex, chars.get(charIndex).left, chars.get(charIndex).baseline, paint);
                int number = (int) (localTime / 500);
                if (number % 2 == 0) {
                    path.moveTo(chars.get(charIndex).right, chars.get(charIndex).baseline);
                    path.lineTo(chars.get(charIndex).right + 20, chars.get(charIndex).baseline);
                    canvas.drawPath(path, paint11);
                    path.reset();
                }
            }
        } else {
            // After the reveal each line is drawn at its layout position.
            for (Line line : lines) {
                canvas.drawText(line.text.toString(), line.charX[0], line.baseline, paint);
            }
        }
    }

    /**
     * Layout box of one character and its layout line index; left and right are set later to the
     * centred-prefix span from layoutChars.
     */
    public static class MyChar {
        private char character;

        private float left;
        private float right;
        private float startX;
        private float top;
        private float endX;
        private float width;
        private float bottom;
        private float baseline;
        private int lineIndex;

        public MyChar(Line line, int index, int lineIndex) {
            character = line.text.charAt(index);
            startX = line.charX[index];
            top = line.top;
            endX = line.charX[index] + line.charWidths[index];
            width = line.charWidths[index];
            bottom = line.bottom;
            baseline = line.baseline;
            this.lineIndex = lineIndex;
        }

        public void setLeft(float left) {
            this.left = left;
        }

        public void setRight(float right) {
            this.right = right;
        }
    }
}
