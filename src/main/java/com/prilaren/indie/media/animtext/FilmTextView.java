/*
 * Lays out the text as a vertically centered stack of word entries, flips them in one after
 * another and then swings the whole stack out. onLayoutChanged pairs short words with the next one
 * and scales each entry to a 100dp width. It spaces start times so every entry has started before
 * the exit and derives each entry's phase times. onDraw runs modStanding for the entry animation
 * or, during the last exitDuration milliseconds, modEnding, which moves every entry with one
 * shared transform so the stack turns and slides as a block.
 */
package com.prilaren.indie.media.animtext;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.AttributeSet;
import android.util.TypedValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FilmTextView extends AnimateTextView {

    private static List<String> fontFileNames = Arrays.asList(
            "Gibson-Bold.ttf",
            "JosefinSans-Bold.ttf",
            "JosefinSans-Regular.ttf",
            "LubalinGraphStd-Demi.ttf",
            "NexaBold.ttf",
            "PrettyMany.ttf"
    );
    private float maxWidth;
    private List<FilmWord> words;
    private boolean spaced;
    /**
     * Set to 800 ms by each layout; onDraw enters the exit once local time passes duration minus
     * this.
     */
    private long exitDuration;

    public FilmTextView(Context context) {
        super(context);
    }

    public FilmTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSetup() {
        autoSize = false;

        // The 50dp padding also bounds the stack height in onLayoutChanged; duration is fixed at 6
        // seconds.
        padding = 50 * getResources().getDisplayMetrics().density;
        duration = 6000L;
        setColors(new int[]{
                textColor,
                0xff46485F,
                0xff2E7BBF,
                0xfffce86d
        });
    }

    @Override
    public void setTextColor(int textColor) {
        setColors(new int[]{textColor, 0xff46485F, 0xff2E7BBF, 0xfffce86d});
        layoutText();
    }

    @Override
    public void setColors(int[] colors) {
        // Normalized to four colors because onLayoutChanged indexes them modulo 4; shorter arrays
        // repeat cyclically, so {a, b} becomes {a, b, a, b}, and null or empty arrays are kept as
        // given.
        this.colors = colors;
        if (colors == null || colors.length <= 0) {
            return;
        }
        if (colors.length == 4) {
            this.colors = colors;
        } else if (colors.length > 4) {
            this.colors = new int[]{colors[0], colors[1], colors[2], colors[3]};
        } else if (colors.length < 4) {
            this.colors = new int[4];
            for (int i = 0; i < 4; i++) {
                this.colors[i] = colors[i % colors.length];
            }
        }
    }

    @Override
    protected void onLayoutChanged(StaticLayout staticLayout) {
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 25, getResources().getDisplayMetrics());
        paint.setTextSize(textSize);

        maxWidth = 100 * getResources().getDisplayMetrics().density;

        text = text.replace("\t", " ");
        text = text.replace("\n", " ");

        String[] t = text.split("\\s+");

        words = new ArrayList<>();

        float spacing = 0;
        if (spaced) {
            spacing = 8;
        }

        float offsetY = 0;
        float originalOffsetY = 0;
        int colorIndex = 0;
        for (int i = 0; i < t.length; ++i) {
            String string = t[i];
            if (string.length() == 0) {
                continue;
            }

            FilmWord dw = new FilmWord();
            dw.text = string;

            dw.color = colors[(colorIndex++) % 4];
            paint.setTextSize(textSize);
            float width = paint.measureText(dw.text);
            // Words wider than two thirds of maxWidth stand alone; shorter ones are joined with
            // the next token, which the pre-increment consumes, and either way the font is scaled
            // so the entry's width equals maxWidth.
            if (width > 0.67F * maxWidth) {
                dw.fontSize = (maxWidth / width) * textSize;
            } else if (++i < t.length) {
                // Split point just past the joining space; 0 marks a one-word entry.
                dw.splitIndex = dw.text.length() + 1;
                dw.text = dw.text + " " + t[i];
                dw.secondColor = colors[(colorIndex++) % 4];
                width = paint.measureText(dw.text);
                dw.fontSize = (maxWidth / width) * textSize;
            } else {
                dw.fontSize = (maxWidth / width) * textSize;
            }
            paint.setTextSize(dw.fontSize);

            StaticLayout sl = new StaticLayout(dw.text, paint, 1000, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
            dw.width = sl.getLineRight(0);
            dw.baseline = offsetY + sl.getLineBaseline(0);

            originalOffsetY = offsetY;
            // Middle of the entry's line box, used as the rotation pivot height while drawing.
            dw.centerY = originalOffsetY + sl.getLineBottom(0)/2;

            if (dw.splitIndex > 0) {
                String secondPart = t[i];
                sl = new StaticLayout(secondPart, paint, 1000, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
                // The second word starts at the combined width minus its own width, so it is
                // right-aligned within the entry.
                dw.secondOffset = dw.width - sl.getLineRight(0);
            }
            words.add(dw);

            offsetY = dw.baseline + spacing;
            // Stops after the first entry whose baseline passes the view height less two paddings;
            // that entry is kept.
            if (offsetY > viewHeight - 2 * padding) {
                //写不下了
                log("字符串太长，后面的丢弃");
                break;
            }
        }

        // Turns the stack height held in offsetY into the shift that centers the stack vertically.
        offsetY = viewHeight / 2F - offsetY / 2;

        exitDuration = 800L;
        long endOffset = 500;
        long delta = 600;
        if (words.size() != 0) {
            // Start times are spread over the time left before the exit and a 500 ms tail, at most
            // 600 ms apart: with duration 6000 and 10 entries the step is 470 ms, while 5 entries
            // would give 940, capped to 600.
            delta = (duration - exitDuration - endOffset) / words.size();
            delta = Math.min(delta, 600);
        }
        long startOffset = 0;

        int index = 0;
        for (FilmWord word : words) {
            word.startTime = startOffset;
            startOffset += delta;

            word.baseline += offsetY;
            word.centerY += offsetY;
            // Entries below the view center animate for 800 ms; the others take 80 ms more per
            // place above the middle index, so with 6 entries index 0 gets 800 + 3 * 80 = 1040 ms.
            if (word.baseline > viewHeight / 2F) {
                word.span = 800L;
            } else {
                word.span = 800 + (words.size() / 2 - index) * (800 / 10);
            }
            // Each entry flips for its first 200 ms and settles for its last 200 ms; the middle
            // phase takes the rest of span.
            word.midStart = word.startTime + 200;
            word.midEnd = word.startTime + word.span - 200;
            index++;
        }
    }

    @Override
    protected void onFontChanged(Typeface font) {

    }

    @Override
    protected void onDraw(Canvas canvas) {
        long now = getLocalTime();
        canvas.drawColor(backgroundColor);
        // The exit also needs at least one entry, since modEnding pivots on the first entry's
        // center.
        boolean modEnding = words.size() > 0 && now > duration - exitDuration;
        if (modEnding) {
            modEnding(canvas, duration - now);
        } else {
            modStanding(canvas, now);
        }
    }

    /**
     * Draws every started entry in three phases keyed on midStart and midEnd. Phase one eases
     * scale from 5 to 0.6 and rotation from 45 to -10 degrees while entries below the center move
     * to their baseline and the others stay at the center. Phase two scales from 0.6 to 1.3 and
     * rotates from -10 to 5 degrees, and only upper entries slide linearly from the center to
     * their baseline. Phase three eases scale back to 1 and rotation to 0 at the baseline.
     */
    private void modStanding(Canvas canvas, long now) {
        for (FilmWord dw : words) {

            if (now < dw.startTime) {
                continue;
            }

            float offsetY = dw.baseline;
            float rotateDegree;
            float textWidth = dw.width;
            float scale;
            // Baseline-to-center distance at the starting scale of 5; subtracting it from the view
            // center puts the enlarged entry's center on the view center at the start.
            float shift = (dw.centerY - dw.baseline)*5;

            if (now < dw.midStart) {
                //第一阶段，翻转
                float proportion = (now - dw.startTime) * 1f / (dw.midStart - dw.startTime);
                proportion = easeOutCubic(proportion);
                scale = 5 + (-4.4f) * proportion;
                rotateDegree = 45 + (-55f) * proportion;
                if (dw.baseline > viewHeight / 2F) {
                    offsetY = viewHeight / 2F - shift + (dw.baseline - viewHeight / 2F + shift) * proportion;
                } else {
                    offsetY = viewHeight / 2F - shift + (viewHeight / 2F - viewHeight / 2F + shift) * proportion;
                }
            } else if (now < dw.midEnd) {
                //第二阶段 正飞向画面前方
                float proportion = (now - dw.midStart) * 1f / (dw.midEnd - dw.midStart);
                scale = 0.6f + 0.6999999f * proportion;
                rotateDegree = -10 + 15f * proportion;
                if (dw.baseline > viewHeight / 2F) {
                    offsetY = dw.baseline;
                } else {
                    offsetY = viewHeight / 2F + (dw.baseline - viewHeight / 2F) * proportion;
                }
            } else {
                //第三阶段 落地前晃动
                float proportion = (now - dw.midEnd) * 1f / (dw.startTime + dw.span - dw.midEnd);
                // Clamped so the entry stays at rest after its span ends.
                if (proportion > 1) {
                    proportion = 1;
                }
                proportion = easeOutCubic(proportion);
                // 1.3 minus this constant is 1.0 within float precision, so the entry ends at its
                // laid-out size.
                scale = 1.3f + (-0.29999995f) * proportion;
                rotateDegree = 5 + (-5f) * proportion;
            }

            // Recomputed at the current scale so the rotation pivot sits at the scaled entry's
            // vertical center, on the view's horizontal middle.
            shift = (dw.centerY - dw.baseline)*scale;

            canvas.save();
            canvas.translate(getWidth()/2, offsetY + shift);
            canvas.rotate(rotateDegree);
            canvas.translate(-getWidth()/2, -offsetY - shift);
            paint.setTextSize(dw.fontSize * scale);

            // The scaled entry stays horizontally centered, and the second word's offset scales
            // with it.
            float left = getWidth() / 2 - textWidth * scale / 2;
            paint.setColor(dw.color);
            if (dw.splitIndex == 0) {
                canvas.drawText(dw.text, left, offsetY, paint);
            } else {
                canvas.drawText(dw.text.substring(0, dw.splitIndex), left, offsetY, paint);
                paint.setColor(dw.secondColor);
                canvas.drawText(dw.text.substring(dw.splitIndex), left + dw.secondOffset * scale, offsetY, paint);
            }
            canvas.restore();
        }
    }

    /**
     * Moves all entries with one transform computed from time since the exit began. In the first
     * 250 ms the block eases to 0.7 scale, turns to 45 degrees and shifts left by a quarter of the
     * view width; for the rest it turns back to 0 and slides right from -viewWidth/4 to 3 *
     * viewWidth / 4, e.g. -250 to 750 px on a 1000 px view.
     */
    private void modEnding(Canvas canvas, long remainTime) {
        long sinceEnding = exitDuration - remainTime;

        //所有单词绕同一点（第一个单词的中心高度）旋转
        float startPosX = viewWidth / 2F - maxWidth / 2F;
        float targetPosY = words.get(0).centerY;

        for (FilmWord dw : words) {
            float rotation;
            float posX;
            float scale1;
            if (sinceEnding < 250) {
                float progress = sinceEnding * 1f / 250;
                progress = easeOutCubic(progress);
                scale1 = 1 + (-0.3f) * progress;
                rotation = progress * 45;
                posX = -viewWidth / 4F * progress;
            } else {
                // The second stage spans the remaining 550 ms of the 800 ms exit.
                float progress = (sinceEnding - 250) * 1f / (exitDuration - 250);
                progress = easeOutCubic(progress);
                scale1 = 0.7f;
                rotation = 45 + (-45f) * progress;
                posX = -viewWidth / 4F + (viewWidth * 3F / 4F + viewWidth / 4F) * progress;
            }
            canvas.save();
            canvas.translate(posX, 0);

            canvas.translate(startPosX, targetPosY);
            canvas.rotate(rotation);
            canvas.scale(scale1, scale1);
            canvas.translate(-startPosX, -targetPosY);

            paint.setTextSize(dw.fontSize);
            float finalCenterY = viewHeight / 2F;
            // Works out to the entry's own baseline, so entries keep their laid-out places inside
            // the moving block.
            float offsetY1 = dw.baseline - viewHeight / 2F + finalCenterY;

            float left = getWidth() / 2 - dw.width / 2;

            paint.setColor(dw.color);
            if (dw.splitIndex == 0) {
                canvas.drawText(dw.text, left, offsetY1, paint);
            } else {
                canvas.drawText(dw.text.substring(0, dw.splitIndex), left, offsetY1, paint);
                paint.setColor(dw.secondColor);
                canvas.drawText(dw.text.substring(dw.splitIndex), left + dw.secondOffset, offsetY1, paint);
            }

            canvas.restore();
        }
    }

    /**
     * Per-entry layout and timing state built by onLayoutChanged; drawing reads it without
     * changing it.
     */
    private static class FilmWord {
        public String text;
        public float fontSize;
        public float baseline;

        public float centerY;
        public float width;
        public int color;
        public int secondColor;
        public int splitIndex;
        public float secondOffset;

        public long startTime;
        public long span;

        public long midStart;
        public long midEnd;
    }

}
