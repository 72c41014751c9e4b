/*
 * Animates text word by word, each word sliding up into its own box in turn, while an icon from
 * the app assets, tinted to the text color, stacks up above the first line, holds and clears in a
 * repeating cycle. onLayoutChanged sizes the view, builds lines and words through createLines and
 * splitWords, then loads, scales and tints the icon. scaleBitmap reads lineSpan, so the lines must
 * be built before the icon is prepared. onDraw reads the shared clock and paints the icon before
 * the words.
 */
package com.prilaren.indie.media.animtext;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.text.StaticLayout;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class SwipeUpTextView extends AnimateTextView {
    private List<MyWord> words;
    private List<Line> lines;
    /**
     * Start time of the next word; it grows by 80 ms per word across all lines, so after layout it
     * holds the total stagger.
     */
    private long wordTime;
    private long cycleDuration;
    private Bitmap swipeImage;
    private Paint paint10;
    private Matrix imageMatrix;
    /**
     * Half the height of the first kept line; the icon's shorter side is scaled to this.
     */
    private float lineSpan;

    public SwipeUpTextView(Context context) {
        super(context);
    }

    public SwipeUpTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayoutChanged(StaticLayout staticLayout) {
        viewWidth = getResources().getDisplayMetrics().widthPixels;
        viewHeight = viewWidth;

        // The smallest left and largest right over all lines set the width, so every line fits,
        // with padding added on both sides.
        float minLeft = Integer.MAX_VALUE;
        float maxRight = 0;
        for (int i = 0; i < staticLayout.getLineCount(); i++) {
            if (staticLayout.getLineLeft(i) < minLeft) {
                minLeft = staticLayout.getLineLeft(i);
            }
            if (staticLayout.getLineRight(i) > maxRight) {
                maxRight = staticLayout.getLineRight(i);
            }
        }
        viewWidth = maxRight - minLeft + padding * 2;

        // The top margin is one and a half line heights plus 10 px, leaving room for the icons
        // stacked above the first line; with integer division a 41 px line gives 20 * 3 + 10 = 70.
        initialPadding = (staticLayout.getLineBottom(0) - staticLayout.getLineTop(0)) / 2 * 3 + 10;
        viewHeight = staticLayout.getHeight() + initialPadding;
        offset = new PointF(padding, initialPadding);
        bounds = new RectF(minLeft + offset.x, staticLayout.getLineTop(0) + offset.y,
                maxRight + offset.x, staticLayout.getLineBottom(staticLayout.getLineCount() - 1) + offset.y);

        createLines(staticLayout);

        if (label == null || label.equals("")) {
            label = "text/img/swipe_1.png";
        }
        loadImage(label);
        if (swipeImage != null && !swipeImage.isRecycled()) {
            swipeImage = scaleBitmap(swipeImage);
            swipeImage = tintBitmap(swipeImage, paint.getColor());
            imageMatrix = new Matrix();
            paint10 = new Paint();
            cycleDuration = 1520;
            long wordsDuration = wordTime + 80 + 2000;
            // Length is the word stagger plus the last word's 80 ms slide plus a 2 s hold, rounded
            // up to whole icon cycles, with one extra cycle even on an exact fit: 5 words give 400
            // + 80 + 2000 = 2480, 2480 / 1520 = 1, plus one, so 3040 ms.
            duration = (wordsDuration / cycleDuration + 1) * cycleDuration;
        }
    }

    private void createLines(StaticLayout staticLayout) {
        lines = new ArrayList<>();
        words = new ArrayList<>();
        wordTime = 0;
        for (int l = 0; l < staticLayout.getLineCount(); l++) {
            //handles empty lines
            if (staticLayout.getLineStart(l) == staticLayout.getLineEnd(l)) {
                continue;
            }
            final Line line = new Line(staticLayout, l, offset);
            lines.add(line);
            splitWords(line);
        }
        lineSpan = (lines.get(0).bottom - lines.get(0).top) / 2;
    }

    private void splitWords(Line line) {
        String allText = line.text.toString();
        // Tabs and newlines become spaces so they split words too; each word keeps its trailing
        // space, which keeps currStart in step with the line's character positions.
        allText = allText.replace("\t", " ");
        allText = allText.replace("\n", " ");

        int currStart = 0;
        int spaceIndex;

        while ((spaceIndex = allText.indexOf(" ")) != -1) {
            String text = allText.substring(0, spaceIndex + 1);
            // The box runs from the left of the word's first character to the right edge of its
            // last; in "Hi there", "Hi " covers characters 0 to 2.
            words.add(new MyWord(text, wordTime, line.charX[currStart],
                    line.charX[currStart + text.length() - 1] + line.charWidths[currStart + text.length() - 1],
                    line.baseline, line.bottom, line.top));
            allText = allText.substring(spaceIndex + 1);
            currStart += text.length();
            wordTime += 80;
        }

        // Text after the last space forms a final word; if the line ends in a space or newline,
        // the loop has used it all and nothing is added.
        if (currStart != line.text.length()) {
            words.add(new MyWord(allText, wordTime, line.charX[currStart],
                    line.charX[currStart + allText.length() - 1] + line.charWidths[currStart + allText.length() - 1],
                    line.baseline, line.bottom, line.top));
            wordTime += 80;
        }
    }

    public void loadImage(String name) {
        swipeImage = null;
        try {
            InputStream inputStream = getContext().getAssets().open(name);
            swipeImage = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private Bitmap scaleBitmap(Bitmap origin) {
        // The shorter side becomes lineSpan and the longer one follows in proportion, truncated to
        // whole pixels: 200 x 100 with lineSpan 20 gives 40 x 20. A zero-sized bitmap is returned
        // unchanged.
        float fitSize = lineSpan;
        int width = origin.getWidth();
        int height = origin.getHeight();
        if (width * height == 0) return origin;
        float scaleWidth;
        float scaleHeight;
        if (width > height) {
            scaleHeight = fitSize;
            scaleWidth = (int) ((fitSize * width) / height);
        } else {
            scaleWidth = fitSize;
            scaleHeight = (int) ((fitSize * height) / width);
        }
        float scale1 = scaleWidth / width;
        float scale2 = scaleHeight / height;
        Matrix matrix = new Matrix();
        matrix.postScale(scale1, scale2);
        Bitmap ret = Bitmap.createBitmap(origin, 0, 0, width, height, matrix, false);
        return ret;
    }

    @Override
    public void setTextColor(int textColor) {
        super.setTextColor(textColor);
        swipeImage = tintBitmap(swipeImage, textColor);
    }

    /**
     * Draws through a SRC_IN color filter onto a new bitmap of the same size and config, so each
     * pixel keeps its alpha but takes the given color. Returns null for a null or recycled input.
     */
    public static Bitmap tintBitmap(Bitmap inBitmap, int color) {
        if (inBitmap == null || inBitmap.isRecycled()) return null;
        Bitmap outBitmap = Bitmap.createBitmap(inBitmap.getWidth(), inBitmap.getHeight(), inBitmap.getConfig());
        Canvas canvas = new Canvas(outBitmap);
        Paint paint = new Paint();
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(inBitmap, 0, 0, paint);
        return outBitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        long localTime = getLocalTime();
        canvas.save();
        drawImage(localTime, canvas);
        drawWords(localTime, canvas);
        canvas.restore();
    }

    private void drawWords(long localTime, Canvas canvas) {
        MyWord currWord;
        for (int i = 0; i < words.size(); i++) {
            currWord = words.get(i);
            // In its 80 ms window a word is clipped to its box and rises from one ascent below its
            // baseline to it; at 40 ms it sits half an ascent low. Up to its start it is not
            // drawn, and afterwards it rests on the baseline.
            if (localTime > currWord.startTime && localTime < currWord.startTime + 80) {
                long wordTime = localTime - currWord.startTime;
                canvas.save();
                canvas.clipRect(currWord.left, currWord.top, currWord.right, currWord.bottom);
                float wordY = currWord.baseline + (currWord.baseline - currWord.top) * (1 - wordTime / 80f);
                canvas.drawText(currWord.text, currWord.left, wordY, paint);
                canvas.restore();
            } else if (localTime >= currWord.startTime + 80) {
                canvas.drawText(currWord.text, currWord.left, currWord.baseline, paint);
            }
        }
    }

    private void drawImage(long localTime, Canvas canvas) {
        if (swipeImage == null || swipeImage.isRecycled()) return;
        // Per 1520 ms cycle: up to 360 ms the icons appear one every 120 ms, up to 860 ms all
        // three hold, up to 1220 ms they vanish one every 120 ms, then none show. Icon k sits k
        // icon heights above the first line, centred on the view.
        localTime = localTime % cycleDuration;
        if (localTime < 360) {
            int count = (int) (localTime / 120);
            for (int i = 0; i < count; i++) {
                paint10.setAlpha(255);
                imageMatrix.setTranslate(getWidth() / 2 - swipeImage.getWidth() / 2, lines.get(0).top - swipeImage.getHeight() * (i + 1));
                canvas.drawBitmap(swipeImage, imageMatrix, paint10);
            }
            // The newest icon fades in: at 250 ms two are opaque and the third has alpha (250 -
            // 240) / 120 * 255 = 21.
            int iAlpha = (int) ((float) (localTime - count * 120) / 120 * 255);
            paint10.setAlpha(iAlpha);
            imageMatrix.setTranslate(getWidth() / 2 - swipeImage.getWidth() / 2, lines.get(0).top - swipeImage.getHeight() * (count + 1));
            canvas.drawBitmap(swipeImage, imageMatrix, paint10);
            return;
        }

        if (localTime <= 360 + 500) {
            for (int i = 0; i < 3; i++) {
                paint10.setAlpha(255);
                imageMatrix.setTranslate(getWidth() / 2 - swipeImage.getWidth() / 2, lines.get(0).top - swipeImage.getHeight() * (i + 1));
                canvas.drawBitmap(swipeImage, imageMatrix, paint10);
            }
            return;
        }

        if (localTime < 1220) {
            long disappearTime = localTime - (360 + 500);
            int count = (int) (disappearTime / 120);
            // Icons above the fading one stay opaque, so the lowest goes first: at 1000 ms
            // disappearTime is 140, count is 1, icon 3 is opaque and icon 2 has alpha (1 - 20/120)
            // * 255 = 212.
            for (int i = count; i < 2; i++) {
                paint10.setAlpha(255);
                imageMatrix.setTranslate(getWidth() / 2 - swipeImage.getWidth() / 2, lines.get(0).top - swipeImage.getHeight() * (3 - (i - count)));
                canvas.drawBitmap(swipeImage, imageMatrix, paint10);
            }
            int iAlpha = (int) ((1 - (float) (disappearTime - count * 120) / 120) * 255);
            paint10.setAlpha(iAlpha);
            imageMatrix.setTranslate(getWidth() / 2 - swipeImage.getWidth() / 2, lines.get(0).top - swipeImage.getHeight() * (count + 1));
            canvas.drawBitmap(swipeImage, imageMatrix, paint10);
            return;
        }
    }
}
