/*
 * Pops the text in word by word, each word scaling up from zero about its center over 120 ms, with
 * starts 80 ms apart. Behind the text block, a box flashes between white and blue every 200 ms.
 * onLayoutChanged resets the timing, splits each non-empty line into positioned words and sets
 * duration from the last word's timing. onDraw then reads those words and the measured block size.
 * Word start times keep counting up across lines in reading order.
 */
package com.prilaren.indie.media.animtext;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.text.StaticLayout;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class BlueWhiteTextView extends AnimateTextView {
    private int highlightColor = 0xff1898de;

    private long wordStartTime;
    private long wordDuration;
    private long wordInterval;

    private float maxLineWidth;
    /**
     * Height from the first line's top to the last line's bottom, used to size the flashing box.
     */
    private float textHeight3;

    private List<Line> lines;
    private List<MyWord> words;
    private Paint fillPaint;

    private Matrix matrix;

    public BlueWhiteTextView(Context context) {
        super(context);
    }

    public BlueWhiteTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    protected void onLayoutChanged(StaticLayout layout) {
        init();

        buildLines(layout);

        fillPaint = new Paint();
        fillPaint.setColor(0xff0000ff);
        fillPaint.setStyle(Paint.Style.FILL);

        paint.setColor(0xff000000);

        matrix = new Matrix();

        // Runs after buildLines, when wordStartTime has moved one interval past the last word;
        // five words give 400 + 120 + 2000 = 2520 ms.
        duration = wordStartTime + wordDuration + 2000;
    }

    /**
     * Must run before buildLines, since splitWords advances wordStartTime from these values.
     */
    private void init() {
        wordStartTime = 0;
        wordDuration = 120;
        wordInterval = 80;
    }

    private void buildLines(StaticLayout layout) {
        lines = new ArrayList<>();
        words = new ArrayList<>();
        maxLineWidth = 0;

        for (int i = 0; i < layout.getLineCount(); i++) {
            if (layout.getLineStart(i) == layout.getLineEnd(i)) {
                continue;
            }

            Line line = new Line(layout, i, offset);
            lines.add(line);

            splitWords(line);

            // Right edge of the last character minus the first character's x.
            float lineWidth = line.charX[line.endIndex - line.startIndex - 1] + line.charWidths[line.endIndex - line.startIndex - 1] - line.charX[0];
            if (maxLineWidth < lineWidth) {
                maxLineWidth = lineWidth;
            }
        }

        textHeight3 = lines.get(lines.size() - 1).bottom - lines.get(0).top;
    }

    private void splitWords(Line line) {
        String text = line.text.toString();
        // Tabs and line breaks become spaces so that they end a word just as a space does.
        text = text.replace("\t", " ").replace("\n", " ");

        int index, wordStart = 0;
        while ((index = text.indexOf(" ")) != -1) {
            // Each word keeps its trailing space; for "ab cd" the first word is "ab " over
            // characters 0-2, and "cd" is left for the final word. Repeated spaces yield one-space
            // words.
            String word = text.substring(0, index + 1);

            words.add(new MyWord(word, wordStartTime, line.charX[wordStart], line.charX[wordStart + word.length() - 1] + line.charWidths[wordStart + word.length() - 1],
                    line.baseline, line.bottom, line.top));

            text = text.substring(index + 1);

            wordStart += word.length();
            wordStartTime += wordInterval;
        }

        // When a line ends in a separator, nothing is left after the loop, so no last word is
        // added.
        if (wordStart != line.text.length()) {
            String lastWord = text;
            words.add(new MyWord(lastWord, wordStartTime, line.charX[wordStart], line.charX[wordStart + text.length() - 1] + line.charWidths[wordStart + text.length() - 1],
                    line.baseline, line.bottom, line.top));
            wordStartTime += wordInterval;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        long localTime = getLocalTime();


        // Odd 200 ms periods use the highlight blue and even ones white.
        if ((localTime / 200) % 2 == 1) {
            fillPaint.setColor(highlightColor);
        } else {
            fillPaint.setColor(0xffffffff);
        }
        // The box is centered in the view, as wide as the widest line plus padding on each side
        // and as tall as the text block.
        canvas.drawRect((viewWidth - maxLineWidth) / 2 - padding, (viewHeight - textHeight3) / 2,
                (viewWidth - maxLineWidth) / 2 + maxLineWidth + padding, (viewHeight - textHeight3) / 2 + textHeight3, fillPaint);


        for (MyWord word : words) {
            // Words before their start time are not drawn; once wordDuration has passed they are
            // drawn at full size.
            if (localTime >= word.startTime && localTime < word.startTime + wordDuration) {
                float scaleX, scaleY;
                float pivotX = word.left + (word.right - word.left) / 2.0f;
                float pivotY = word.top + (word.bottom - word.top) / 2.0f;

                canvas.save();

                float progress = (localTime - word.startTime) / (float) wordDuration;
                scaleX = scaleY = progress;

                matrix.setScale(scaleX, scaleY);

                // Translating to the pivot, scaling and translating back makes the word grow about
                // its own center.
                matrix.preTranslate(-pivotX, -pivotY);
                matrix.postTranslate(pivotX, pivotY);

                canvas.concat(matrix);

                canvas.drawText(word.text, word.left, word.baseline, paint);

                canvas.restore();

            } else if (localTime >= word.startTime + wordDuration) {
                canvas.drawText(word.text, word.left, word.baseline, paint);
            }
        }


    }

}
