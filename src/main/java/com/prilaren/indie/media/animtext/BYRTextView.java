/*
 * Pops in each word of the text, growing it from zero to full size around its own center, over a
 * bar whose color and the text color rotate every 300 ms. onLayoutChanged resets the word timing
 * and splits every non-empty layout line into words, each starting 80 ms after the previous one.
 * It also records the widest line and the text height for the bar, and derives the duration from
 * the last word's start. onDraw picks the colors from the local time, then draws the bar and each
 * word according to its time window.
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

public class BYRTextView extends AnimateTextView {

    private ArrayList<Line> lines;
    private ArrayList<MyWord> words;
    /**
     * maxWidth is the widest line's ink width and textHeight2 is the span from the first line's
     * top to the last line's bottom; together they size the bar.
     */
    private float maxWidth;
    private float textHeight2;
    /**
     * Word timing in ms: each word starts wordStep after the previous one, across line breaks, and
     * grows over wordDuration.
     */
    private long nextWordTime;
    private long wordDuration;
    private int wordStep;

    private int colorOne = 0xFF172882;
    private int colorTwo = 0xFFEAAD20;
    private int colorThree = 0xFFF5263C;
    private Paint paint3;

    private Matrix matrix;

    public BYRTextView(Context context) {
        super(context);
    }


    public BYRTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayoutChanged(StaticLayout staticLayout) {
        // The timing must be reset before buildLines, which hands out start times from
        // nextWordTime.
        init();
        buildLines(staticLayout);

        paint3 = new Paint();
        paint3.setColor(0xFF0000FF);
        paint3.setStyle(Paint.Style.FILL);

        paint.setColor(0xff000000);

        matrix = new Matrix();

        // After splitting, nextWordTime equals the word count × 80, so 10 words give 800 + 120 +
        // 2000 = 2920 ms.
        duration = nextWordTime + wordDuration + 2000;
    }

    private void init() {
        nextWordTime = 0;
        wordStep = 80;
        wordDuration = 120;
    }

    private void buildLines(StaticLayout staticLayout) {
        lines = new ArrayList<>();
        words = new ArrayList<>();
        maxWidth = 0;

        for (int i = 0; i < staticLayout.getLineCount(); i++) {
            if (staticLayout.getLineStart(i) == staticLayout.getLineEnd(i)) {
                continue;
            }
            Line line = new Line(staticLayout, i, offset);
            lines.add(line);

            splitWords(line);

            // 测量最大宽度
            float width = line.charX[line.endIndex - line.startIndex - 1] + line.charWidths[line.endIndex - line.startIndex - 1] - line.charX[0];
            if (maxWidth < width) {
                maxWidth = width;
            }
        }
        // This needs at least one non-empty line; with none, lines.get(-1) throws.
        textHeight2 = lines.get(lines.size() - 1).bottom - lines.get(0).top;
    }

    private void splitWords(Line line) {
        String text = line.text.toString();
        // 处理tab
        text = text.replace("\t", " ");
        // Tabs and newlines become spaces one for one, so indices in text still match charX and
        // charWidths.
        text = text.replace("\n", " ");

        int charStart = 0;
        int index = text.indexOf(" ");
        // Each piece runs up to and including its next space, so repeated spaces yield
        // single-space words. For example, "hi you" gives "hi " over chars 0–2, and the rest,
        // "you", starts at char 3.
        while (index != -1) {
            // 每个单词 从这一行开始的index
            // 末尾包含 空格
            String partString = text.substring(0, index + 1);

            // The word's box runs from its first character's x to the right edge of its last
            // character, trailing space included.
            MyWord word = new MyWord(partString, nextWordTime, line.charX[charStart],
                    line.charX[charStart + partString.length() - 1] + line.charWidths[charStart + partString.length() - 1],
                    line.baseline, line.bottom, line.top);
            words.add(word);

            text = text.substring(index + 1);
            charStart += partString.length();


            nextWordTime += wordStep;
            index = text.indexOf(" ");
        }

        // 剩余部分
        if (charStart != line.text.length()) {
            // Text left after the last space becomes the final word. When the line ends in a space
            // or newline, charStart already equals the length and nothing is added.
            MyWord word = new MyWord(text, nextWordTime, line.charX[charStart],
                    line.charX[charStart + text.length() - 1] + line.charWidths[charStart + text.length() - 1],
                    line.baseline, line.bottom, line.top);
            words.add(word);

            nextWordTime += wordStep;
        }
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        long localTime = getLocalTime();


        // Colors cycle every 300 ms through three states, and the bar and text never share a
        // color; t = 700 gives index 2, which is bar colorTwo and text colorOne.
        int colorIndex = (int) (localTime /300 % 3);
        if (colorIndex == 1) {
            paint3.setColor(colorOne);
            paint.setColor(colorThree);

        } else if (colorIndex == 2) {
            paint3.setColor(colorTwo);
            paint.setColor(colorOne);

        }else{
            paint3.setColor(colorThree);
            paint.setColor(colorTwo);
        }

        // The bar is centered horizontally on viewWidth with padding on each side of maxWidth, and
        // centered vertically over textHeight2.
        canvas.drawRect((viewWidth - maxWidth) / 2 - padding,
                (viewHeight - textHeight2) / 2,
                (viewWidth - maxWidth) / 2 + maxWidth + padding,
                (viewHeight - textHeight2) / 2 + textHeight2, paint3);

        float centerX;
        float centerY;
        for (MyWord word : words) {
            if (localTime >= word.startTime && localTime < word.startTime + wordDuration) {
                centerX = (word.right - word.left) / 2 + word.left;
                centerY = (word.bottom - word.top) / 2 + word.top;

                canvas.save();

                // The scale grows linearly from 0 to 1 over 120 ms about the word's center, so at
                // 60 ms the word is half size. preTranslate and postTranslate move the center to
                // the origin, scale, and move it back.
                float percent = (localTime - word.startTime) * 1f / wordDuration;
                matrix.setScale(percent, percent);
                matrix.preTranslate(-centerX, -centerY);
                matrix.postTranslate(centerX, centerY);
                canvas.concat(matrix);
                canvas.drawText(word.text, word.left, word.baseline, paint);

                canvas.restore();
            } else if (localTime >= word.startTime + wordDuration) {
                canvas.drawText(word.text, word.left, word.baseline, paint);
            }
        }
    }

}
