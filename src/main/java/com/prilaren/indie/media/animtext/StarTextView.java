/*
 * Animates text under a row of five star images: in the first 500 ms the stars appear one after
 * another, each growing from its centre over 100 ms, and after that the text is revealed word by
 * word, each word sliding down into its own box over 60 ms. onSetup loads the star asset.
 * onLayoutChanged then sizes the view, splits the layout into Line and MyWord entries with start
 * times, and derives starScale and duration from them; onDraw only reads that state. Word timing
 * is carried across lines in nextWordTime, so buildLines and buildWords have to run in layout
 * order.
 */
package com.prilaren.indie.media.animtext;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.StaticLayout;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * desc   :
 * <p>
 * 星星文字
 */
public class StarTextView extends AnimateTextView {

    public StarTextView(Context context) {
        super(context);
    }

    public StarTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    private Bitmap starBitmap;
    private Matrix starMatrix;
    private List<Line> lines;
    private List<MyWord> words;
    /**
     * Running start time in ms for the next word; buildLines resets it, and after the last line it
     * marks the end of the reveal, which init turns into duration.
     */
    private long nextWordTime = 300;
    /**
     * Vertical distance from the top of the first non-empty line to the bottom of the last one; a
     * star is drawn at one seventh of this height.
     */
    private float lineSpan;
    private float starScale;

    @Override
    protected void onSetup() {
        setBitmap("text/img/star.png");
    }

    @Override
    protected void onLayoutChanged(StaticLayout layout) {
        // 视图 全屏
        viewWidth = getResources().getDisplayMetrics().widthPixels;
        // Provisional square size; it stays only when the star asset failed to load, because the
        // code below returns early in that case.
        viewHeight = viewWidth;

        // 计算文字范围
        float left = Integer.MAX_VALUE;
        float right = 0;
        // Finds the widest horizontal extent over all lines: the smallest left edge and the
        // largest right edge.
        for (int i = 0; i < layout.getLineCount(); i++) {
            if (layout.getLineLeft(i) < left) {
                left = layout.getLineLeft(i);
            }
            if (layout.getLineRight(i) > right) {
                right = layout.getLineRight(i);
            }
        }

        // Without the star asset onDraw draws only the background, so nothing else is laid out.
        if (starBitmap == null) {
            return;
        }
        // 内边距
        defaultPadding = (layout.getHeight() / 7.0f) / starBitmap.getHeight() * starBitmap.getWidth() + 10;
        // defaultPadding first holds the width of one star scaled to a seventh of the layout
        // height, plus a 10 px gap, and the row needs five of these. If that row is wider than the
        // text, the difference becomes extra width so the stars fit: a 40 px pitch and 150 px of
        // text give 200 - 150 = 50. Otherwise the text is wide enough and nothing is added.
        if (defaultPadding * 5 > right - left) {
            // 如果文字宽度小于内边距宽度，给定内边距
            defaultPadding = defaultPadding * 5 - (right - left);
        } else {
            defaultPadding = 0;
        }

        // 视图尺寸
        viewWidth = right - left + defaultPadding;
        // Room above the text for the star row: one seventh of the layout height, using integer
        // division, plus 10 px.
        initialPadding = layout.getHeight() / 7 + 10;
        viewHeight = layout.getHeight() + initialPadding;

        // The extra width is split evenly between left and right, and the text is pushed down by
        // the star-row height; this offset is passed to every Line built below.
        offset = new PointF(defaultPadding / 2.0f, initialPadding);
        bounds = new RectF(left + offset.x, layout.getLineTop(0) + offset.y,
                right + offset.x, layout.getLineBottom(layout.getLineCount() - 1) + offset.y);


        // build lines & build words
        buildLines(layout);


        // init needs lineSpan and the final nextWordTime, so it must follow buildLines.
        init();
    }

    /**
     * 按行拆分
     */
    private void buildLines(StaticLayout l) {
        lines = new ArrayList<>();
        words = new ArrayList<>();
        // Words start at 500 ms, the moment the fifth star finishes growing in onDraw.
        nextWordTime = 500;
        for (int i = 0; i < l.getLineCount(); i++) {
            // Lines with no characters are skipped, so they get no Line, no words and no extra
            // delay.
            if (l.getLineStart(i) != l.getLineEnd(i)) {
                Line line = new Line(l, i, offset);
                lines.add(line);
                buildWords(line);
                // A 200 ms pause separates the last word of one line from the first word of the
                // next.
                nextWordTime += 200;
            }
        }

        lineSpan = lines.get(lines.size() - 1).bottom - lines.get(0).top;
    }

    /**
     * 按单词拆分行
     */
    private void buildWords(Line line) {
        int wordStart = 0;
        String text = line.text.toString();
        // Tabs and newlines become spaces so that they split words; each is replaced by a single
        // character, so positions in text still line up with the indexes of charX and charWidths.
        text = text.replace("\t", " ");
        text = text.replace("\n", " ");

        int index;
        // Each pass cuts off one word together with its trailing space. For "ab cd", index 2 gives
        // "ab ", spanning charX[0] to charX[2] + charWidths[2]; text then becomes "cd" and
        // wordStart becomes 3.
        while ((index = text.indexOf(" ")) != -1) {
            String word = text.substring(0, index + 1);
            words.add(new MyWord(word, nextWordTime, line.charX[wordStart], line.charX[wordStart + word.length() - 1] + line.charWidths[wordStart + word.length() - 1],
                    line.baseline, line.bottom, line.top));

            text = text.substring(index + 1);
            wordStart += word.length();

            // Words start 60 ms apart, the same as the slide time in onDraw, so each word finishes
            // as the next one begins.
            nextWordTime += 60;
        }

        // Whatever follows the last space is the final word ("cd" spanning charX[3] to charX[4] +
        // charWidths[4] in the example above); when the line ends with a space, wordStart already
        // equals the length and nothing is added.
        if (wordStart != line.text.length()) {
            words.add(new MyWord(text, nextWordTime, line.charX[wordStart], line.charX[wordStart + text.length() - 1] + line.charWidths[wordStart + text.length() - 1],
                    line.baseline, line.bottom, line.top));
            nextWordTime += 60;
        }
    }


    private void init() {

        starMatrix = new Matrix();
        // Scales the star so its height is one seventh of lineSpan.
        starScale = lineSpan / 7f / starBitmap.getHeight();

        // Total length is the time after the last word and the last line gap, plus 60 ms and a
        // 2000 ms hold with everything shown.
        duration = nextWordTime + 60 + 2000;
    }

    /**
     * 设置颜色（其实是设置图片）
     */
    public void setBitmap(String textColor) {
        // The argument is an asset path, not a colour. The field is cleared first so that a failed
        // open or decode leaves it null, which onLayoutChanged and onDraw treat as having no
        // stars.
        starBitmap = null;
        try {
            InputStream inputStream = getContext().getAssets().open(textColor);
            starBitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        long time = getLocalTime();
        // The background is filled on every frame; if the bitmap is missing or recycled, nothing
        // else is drawn.
        canvas.drawColor(backgroundColor);
        if (starBitmap == null || starBitmap.isRecycled()) {
            return;
        }

        // 500 ms 开始
        if (time < 500) {
            // step counts the stars that have fully grown, one per 100 ms; at 250 ms two are full
            // and the third is drawn at scale 0.5.
            int step = (int) (time / 100f);
            for (int i = 0; i < step; i++) {
                starMatrix.setScale(starScale, starScale);
                // Star i's left edge lies (2.5 - i) star widths plus 10 px gaps left of the view
                // centre, so stars 0 to 4 form a row roughly centred, with its bottom on the top
                // of the first line.
                starMatrix.postTranslate(getWidth() / 2 - (starScale * starBitmap.getWidth() + 10) * (2.5f - i),
                        lines.get(0).top - starScale * starBitmap.getHeight());
                canvas.drawBitmap(starBitmap, starMatrix, paint);
            }


            // 100 ms
            float scale = (time - 100f * step) / 100f;
            // Shifting by half the star's full size times (1 - scale) keeps the growing star
            // centred on the spot where the full star will sit.
            float offset = 1 - scale;

            starMatrix.setScale(starScale * scale, starScale * scale);
            starMatrix.postTranslate(getWidth() / 2 - (starScale * starBitmap.getWidth() + 10) * (2.5f - step) + starScale * starBitmap.getWidth() / 2 * offset,
                    lines.get(0).top - starScale * starBitmap.getHeight() + starScale * starBitmap.getHeight() / 2 * offset);
            canvas.drawBitmap(starBitmap, starMatrix, paint);
        } else {
            // 500 ms 之后
            for (int i = 0; i < 5; i++) {
                starMatrix.setScale(starScale, starScale);
                starMatrix.postTranslate(getWidth() / 2 - (starScale * starBitmap.getWidth() + 10) * (2.5f - i),
                        lines.get(0).top - starScale * starBitmap.getHeight());
                canvas.drawBitmap(starBitmap, starMatrix, paint);
            }

            // Each word is hidden before its startTime, slides in for 60 ms, and is then drawn at
            // rest.
            for (MyWord word : words) {
                if (time > word.startTime && time < word.startTime + 60) {
                    long duration = time - word.startTime;
                    canvas.save();
                    canvas.clipRect(word.left, word.top, word.right, word.bottom);
                    // Inside the word's clip box, the baseline moves from the line top to its real
                    // position, reaching halfway at 30 ms, so the glyphs enter from above the box.
                    canvas.drawText(word.text, word.left,
                            word.baseline - (word.baseline - word.top) * (1 - duration / 60f),
                            paint);
                    canvas.restore();
                } else if (time >= word.startTime + 60) {
                    canvas.drawText(word.text, word.left, word.baseline, paint);
                }
            }
        }
    }
}
