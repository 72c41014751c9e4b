/*
 * Reveals text word by word with a fade-in. Each layout change splits every non-empty line into
 * words and gives each word a start offset. The offsets are shuffled, so words appear in random
 * order rather than reading order. onDraw then fades each word from transparent to opaque over
 * 2000 time units once its start is reached. The total duration comes from how many 300-unit steps
 * the offsets took, and the word list must be built in onLayoutChanged before onDraw can run.
 */
package com.prilaren.indie.media.animtext;

import android.content.Context;
import android.graphics.Canvas;
import android.text.StaticLayout;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class QuoteTextView extends AnimateTextView {

    private List<Line> lines;
    private List<MyWord> words;
    /**
     * Candidate start offsets built in reading order by init, then shuffled and handed out to
     * words.
     */
    private List<Long> wordStarts;
    /**
     * Number of times init advanced the offset by 300; it sizes the duration.
     */
    private long stepCount;

    public QuoteTextView(Context context) {
        super(context);
    }

    public QuoteTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayoutChanged(StaticLayout layout) {
        lines = new ArrayList<>();
        words = new ArrayList<>();
        wordStarts = new ArrayList<>();
        stepCount = 0;
        for(int i=0; i < layout.getLineCount(); i++){
            // A line whose start index equals its end index holds no characters and is skipped.
            if(layout.getLineStart(i) != layout.getLineEnd(i)) {
                Line line = new Line(layout, i, offset);
                lines.add(line);
                splitWords(line);
            }
        }
        init();

        // The largest start is at most stepCount * 300, so the last fade ends by stepCount * 300 +
        // 2000, leaving at least 1500 fully shown; for example, 4 steps give 4700.
        duration = stepCount * 300 + 3500;
    }

    /**
     * Each word records the running sum, then the sum may grow by 300. For five words where the
     * fourth steps and the fifth does not, the offsets are 0, 300, 600, 900, 1200 and stepCount is
     * 4.
     */
    public void init() {
        long sum = 0;

        for(int i=0; i< words.size(); i++) {
            wordStarts.add(sum);
            // The first three words always advance the clock; later words advance only on a coin
            // flip, so neighbours can share a start time.
            if(i > 2) {
                if (randomInt(2) == 1) {
                    sum += 300;
                    stepCount++;
                }
            }else {
                sum += 300;
                ++stepCount;
            }
        }

        // Shuffling keeps the same set of offsets but detaches them from word order.
        Collections.shuffle(wordStarts);

        for(int i=0; i<words.size(); i++){
            // Replaces the placeholder start of 1000 that splitWords gave each word.
            words.get(i).startTime = wordStarts.get(i);
        }

    }

    /**
     * Returns a value from 0 up to max - 1.
     */
    public int randomInt(int max){
        Random rand = new Random();
        return rand.nextInt(max);
    }

    /**
     * Tabs and newlines become spaces so they also split words. Each word keeps its trailing
     * space, and start counts characters into the line so that charX gives the word's x. For
     * example, "to be" yields "to " at charX[0] and "be" at charX[3].
     */
    private void splitWords(Line line) {
        String text = line.text.toString().replace("\t", " ").replace("\n", " ");
        int start = 0;
        while (true) {
            int end = text.indexOf(" ");
            if (end == -1) {
                // A line ending in a space leaves start equal to the length, so no empty final
                // word is added.
                if (start != line.text.length()) {
                    words.add(new MyWord(text, 1000, line.baseline, line.charX[start]));
                }
                break;
            } else {
                end = end + 1;
                String word = text.substring(0, end);
                words.add(new MyWord(word, 1000, line.baseline, line.charX[start]));
                text = text.substring(end);
                // Advancing by the word's length, space included, keeps start aligned with the
                // charX indices.
                start += word.length();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawColor(backgroundColor);
        long time = getLocalTime();

        for(MyWord word: words){
            // Alpha rises linearly with elapsed time; 1000 units after its start, a word is drawn
            // at alpha 127.
            if(time >= word.startTime && time < word.startTime + 2000){
                long timeDiff = time - word.startTime;
                paint.setAlpha((int) (timeDiff / 2000f * 255));
                canvas.drawText(word.text + "", word.x, word.baseline, paint);
            }else if(time >= word.startTime + 2000){
                paint.setAlpha(255);
                canvas.drawText(word.text + "", word.x, word.baseline, paint);
            }
        }
    }

    /**
     * A word's text and baseline position, plus the start time that init assigns to it.
     */
    public static class MyWord{
        private float x;
        private float baseline;
        private long startTime;
        private String text;

        public MyWord(String text, long startTime, float baseline, float x){
            this.text = text;
            this.startTime = startTime;
            this.baseline = baseline;
            this.x = x;
        }
    }
}
