/*
 * Lays out the text as a vertical stack of word entries and animates them dropping into place,
 * then flying toward the viewer during the last exitDuration milliseconds. onLayoutChanged splits
 * the text on whitespace and joins a short word with the one after it. It scales each entry's font
 * so its width matches maxWidth, stacks the entries and centers the stack, and layoutWord then
 * derives each entry's bounce timings and heights. onDraw reads those DropWord fields: entries
 * start from the bottom of the stack upward, each falling from the top, overshooting below its
 * baseline, bouncing above it and settling. In the exit phase every entry grows and fades on its
 * own random delay and span, drawn from sortedWords in ascending scale order.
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
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.List;

public class DropTextView extends AnimateTextView {

    private static List<String> fontFileNames = Arrays.asList(
            "Gibson-Bold.ttf",
            "JosefinSans-Bold.ttf",
            "JosefinSans-Regular.ttf",
            "LubalinGraphStd-Demi.ttf",
            "NexaBold.ttf",
            "PrettyMany.ttf"
    );
    private float maxWidth;
    /**
     * Entries from top to bottom in text order; layoutWord and the drop phase look up neighbours
     * by index here, while sortedWords holds the same objects and is re-sorted by scale on every
     * exit frame.
     */
    private List<DropWord> words;
    private List<DropWord> sortedWords;
    private boolean spaced;
    /**
     * Length in ms of the closing fly-out; onDraw switches to it once local time passes duration
     * minus this value.
     */
    private long exitDuration = 1100L;

    public DropTextView(Context context) {
        super(context);
    }

    public DropTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSetup() {
        autoSize = false;
        // onLayoutChanged picks colors by index modulo 4, so the palette starts with the text
        // color followed by three fixed colors.
        setColors(new int[]{
                textColor,
                0xff46485F,
                0xff2E7BBF,
                0xfffce86d
        });
    }

    @Override
    public void setTextColor(int textColor) {
        // Replaces the whole palette, not just its first entry, so colors set earlier through
        // setColors are discarded.
        setColors(new int[]{textColor, 0xff46485F, 0xff2E7BBF, 0xfffce86d});
        layoutText();
    }

    @Override
    public void setColors(int[] colors) {
        // Normalizes the palette to exactly four entries because layout indexes it modulo 4; a
        // null or empty array is stored as given and the method returns early.
        this.colors = colors;
        if (colors == null || colors.length <= 0) {
            return;
        }
        if (colors.length == 4) {
            this.colors = colors;
        } else if (colors.length > 4) {
            this.colors = new int[]{colors[0], colors[1], colors[2], colors[3]};
        } else if (colors.length < 4) {
            // Shorter arrays repeat cyclically: {a, b} becomes {a, b, a, b} and {a, b, c} becomes
            // {a, b, c, a}.
            this.colors = new int[4];
            for (int i = 0; i < 4; i++) {
                this.colors[i] = colors[i % colors.length];
            }
        }
    }

    @Override
    protected void onLayoutChanged(StaticLayout staticLayout) {
        // Base size of 25sp in pixels, used to measure each word before its own font size is
        // derived.
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 25, getResources().getDisplayMetrics());
        paint.setTextSize(textSize);

        // Every entry is scaled to about this width, 50dp; at density 2 it is 100 px.
        maxWidth = 50 * getResources().getDisplayMetrics().density;

        // The text field itself is rewritten, so the stored text keeps spaces in place of tabs and
        // newlines.
        text = text.replace("\t", " ");
        text = text.replace("\n", " ");

        // Leading whitespace yields an empty first token, which the loop below skips.
        String[] t = text.split("\\s+");

        words = new ArrayList<>();
        sortedWords = new ArrayList<>();

        float lineSpacing = 0;
        if (spaced) {
            lineSpacing = 8;
        }

        float offsetY = 0;
        float originalOffsetY = 0;
        int colorIndex = 0;
        for (int i = 0; i < t.length; ++i) {
            String string = t[i];
            if (string.length() == 0) {
                continue;
            }

            DropWord dw = new DropWord();
            dw.text = string;

            // Each entry takes the next palette color and a paired entry takes a second one below,
            // so the cycle advances per word, not per entry.
            dw.color = colors[(colorIndex++) % 4];
            paint.setTextSize(textSize);
            float width = paint.measureText(dw.text);
            // A word wider than two thirds of maxWidth stands alone and is scaled to fill it: with
            // maxWidth 100 px and base size 50 px, a 125 px word gets 40 px. A shorter word is
            // joined with the following token, which the pre-increment of i consumes so the outer
            // loop skips it; the last token, with nothing after it, is scaled alone.
            if (width > 0.67F * maxWidth) {
                dw.fontSize = (maxWidth / width) * textSize;
            } else if (++i < t.length) {
                // splitIndex points past the joining space, so substring(0, splitIndex) is the
                // first word plus the space and substring(splitIndex) is the second word; 0 marks
                // a one-word entry.
                dw.splitIndex = dw.text.length() + 1;
                dw.text = dw.text + " " + t[i];
                dw.secondColor = colors[(colorIndex++) % 4];
                width = paint.measureText(dw.text);
                dw.fontSize = (maxWidth / width) * textSize;
            } else {
                dw.fontSize = (maxWidth / width) * textSize;
            }
            paint.setTextSize(dw.fontSize);

            // A single-line layout measures the entry at its final font size, giving its drawn
            // width and the distance from its top to its baseline.
            StaticLayout sl = new StaticLayout(dw.text, paint, 1000, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
            dw.width = sl.getLineRight(0);
            dw.baseline = offsetY + sl.getLineBaseline(0);

            originalOffsetY = offsetY;
            dw.top = originalOffsetY;
            dw.bottom = sl.getLineBottom(0);

            if (dw.splitIndex > 0) {
                String secondPart = t[i];
                sl = new StaticLayout(secondPart, paint, 1000, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
                // The second word is drawn from the combined width minus its own width, which
                // right-aligns it within the entry.
                dw.secondOffset = dw.width - sl.getLineRight(0);
            }
            words.add(dw);
            sortedWords.add(dw);

            // The next entry's top is this entry's baseline plus the optional 8 px spacing.
            offsetY = dw.baseline + lineSpacing;
            // Stops once the stack passes the view height less four paddings; the entry that
            // crossed the limit is kept and the remaining words are dropped.
            if (offsetY > viewHeight - 4 * padding) {
                //写不下了
                log("字符串太长，后面的丢弃");
                break;
            }
        }

        // offsetY now holds the stack height and becomes the shift that centers the stack:
        // viewHeight 1000 and stack height 400 give 300.
        offsetY = viewHeight / 2F - offsetY / 2;
        int index = 0;
        for (DropWord word : words) {
            // Later entries start sooner: with 5 entries, index 0 starts at 500 ms and index 4 at
            // 100 ms, so the stack fills from the bottom.
            word.startTime = (words.size() - index) * 100;
            word.baseline += offsetY;
            word.top += offsetY;
            word.bottom += offsetY;

            // Must follow this entry's baseline shift, since overshootY and undershootY are
            // derived from it; neighbours are read only for font size, which is already final.
            layoutWord(index, word);
            // Exit timing: each entry waits 0 to 300 ms into the exit phase, then grows over 200
            // to 800 ms.
            word.delay = (long) (300 * Math.random());
            word.span = (long) (200 + 600 * Math.random());

            ++index;
        }
    }

    /**
     * Per-entry layout and animation state, filled by onLayoutChanged and layoutWord and updated
     * by onDraw; its natural order is ascending scale, so the exit phase paints the largest
     * entries last, on top.
     */
    private static class DropWord implements Comparable {
        /**
         * Each entry's drop length in ms, shared by all entries: 350 ms falling, 210 ms bouncing
         * up, then settling until startTime + 700.
         */
        public static long duration = 700;

        public String text;
        public float fontSize;
        public float baseline;
        public float top;
        public float bottom;
        public float width;
        public int color;
        public int secondColor;
        public int splitIndex;
        public float secondOffset;

        public long startTime;

        public long midStart;   //落到基线下方的时刻
        public long midEnd;     //弹回到基线上方的时刻
        public float overshootY;    //落到基线下方时的Y
        public float undershootY;   //弹回到基线上方时的Y

        public long delay;  //消失时的飞出开始时刻
        public long span; //消失时飞出的时长

        /**
         * Recomputed on every exit frame and read only while drawing that frame.
         */
        public float scale;
        public float alpha;

        @Override
        public int compareTo(Object o) {
            return compareByScale((DropWord) o);
        }

        public int compareByScale(DropWord obj) {
            return obj.scale > scale ? -1 : 1;
        }
    }

    /**
     * With these depths the exit scale is 1 + 2 * ratio squared, reaching 3 when the squared ratio
     * is 1; scaleFactor * 1.5 caps it at 4.5.
     */
    private float baseDepth = 1000;
    private float endDepth = baseDepth * 3;
    private float scaleFactor = 3;

    /**
     * overshootY sits a quarter of the next, lower entry's font size below the baseline and
     * undershootY a quarter of the previous, upper entry's size above it; the last and first
     * entries use their own size. Baseline 300 and a next size of 40 give overshootY 310.
     */
    private void layoutWord(int index, DropWord dw) {
        dw.midStart = dw.startTime + (long) (DropWord.duration * 0.5);
        dw.midEnd = dw.midStart + (long) (DropWord.duration * 0.3);

        float upperHeight;
        if (index == words.size() - 1)
            upperHeight = dw.fontSize;
        else {
            DropWord next = words.get(index + 1);
            upperHeight = next.fontSize;
        }
        dw.overshootY = dw.baseline + upperHeight / 4;
        float lowerHeight;
        if (index == 0)
            lowerHeight = dw.fontSize;
        else {
            DropWord previous = words.get(index - 1);
            lowerHeight = previous.fontSize;
        }
        dw.undershootY = dw.baseline - lowerHeight / 4;
    }

    @Override
    protected void onFontChanged(Typeface font) {

    }

    @Override
    protected void onDraw(Canvas canvas) {
        long now = getLocalTime();
        canvas.drawColor(backgroundColor);
        // now is rebased to time since the exit began: duration 5000 and now 4500 give 600.
        if (now > (duration - exitDuration)) {
            now = now - duration + exitDuration;
            for (DropWord word : words) {
                // Negative until the entry's delay has passed, then clamped to 0; squaring makes
                // growth and fading accelerate.
                float ratio = (now - word.delay) * 1f / (word.span);
                if (ratio < 0) {
                    ratio = 0;
                }
                ratio = ratio * ratio;
                word.scale = ((endDepth - baseDepth) * ratio + baseDepth) / baseDepth;
                if (word.scale > scaleFactor * 1.5) {
                    word.scale = scaleFactor * 1.5F;
                }
                // Alpha stays 1 until the squared ratio passes 0.3 and reaches 0 at 1.3, where the
                // scale is 3.6.
                word.alpha = 1.3F - ratio;
                if (word.alpha > 1) {
                    word.alpha = 1;
                } else if (word.alpha < 0) {
                    word.alpha = 0;
                }
            }
            try {
                Collections.sort(sortedWords);
                for (DropWord word : sortedWords) {
                    if (word.alpha == 0) {
                        continue;
                    }
                    paint.setColor(word.color);
                    // setColor also sets alpha from the color, so the fade is applied after it,
                    // and again after secondColor.
                    paint.setAlpha((int) (255 * word.alpha));
                    paint.setTextSize(word.fontSize * word.scale);

                    // Positions spread away from the view center as the entry grows: baseline 600,
                    // center 500 and scale 2 give 700; horizontally the entry stays centered.
                    float baseline = viewHeight / 2F + (word.baseline - viewHeight / 2F) * word.scale;
                    float left = viewWidth / 2F - word.width * word.scale / 2;
                    if (word.splitIndex == 0) {
                        canvas.drawText(word.text, left, baseline, paint);
                    } else {
                        canvas.drawText(word.text.substring(0, word.splitIndex), left, baseline, paint);
                        paint.setColor(word.secondColor);
                        paint.setAlpha((int) (255 * word.alpha));
                        canvas.drawText(word.text.substring(word.splitIndex), left + word.secondOffset * word.scale, baseline, paint);
                    }
                }
            } catch (ConcurrentModificationException e) {
                e.printStackTrace();
            }
        } else {
            paint.setColor(textColor);
            // Entries are walked bottom to top; lastTop holds the top of the entry drawn just
            // before, the one below, starting at the view height.
            float lastTop = viewHeight;
            for (int i = words.size() - 1; i > -1; i--) {
                DropWord dw = words.get(i);
                if (now >= dw.startTime) {
                    float offsetY;
                    if (now < dw.midStart) {//第一阶段，从画面顶部落到基线下方
                        float ratio = (now - dw.startTime) * 1f / (dw.midStart - dw.startTime);
                        // Eased out, so the fall is fast at first and slows as it nears
                        // overshootY.
                        ratio = easeOutCubic(ratio);
                        offsetY = dw.overshootY * ratio;
                        // If the falling entry would pass more than 30 px below the top of the
                        // entry beneath, it is pinned to three quarters of that top plus a quarter
                        // of its own position, and midStart and overshootY move so the bounce
                        // starts there next frame; lastTop 200 and offsetY 240 give 210.
                        if ((offsetY - lastTop) > 30) {
                            float delta = offsetY / 4;
                            offsetY = lastTop * 3 / 4 + delta;
                            dw.midStart = now;
                            dw.overshootY = offsetY;
                        }
                    } else if (now < dw.midEnd) {//第二阶段，从基线下方弹回到基线上方
                        float ratio = (now - dw.midStart) * 1f / (dw.midEnd - dw.midStart);
                        ratio = easeInOutCubic(ratio);
                        offsetY = dw.overshootY + (dw.undershootY - dw.overshootY) * ratio;
                    } else {//第三阶段，回落到基线
                        // Clamped so the entry rests on its baseline once its 700 ms drop ends.
                        float ratio = (now - dw.midEnd) * 1f / (dw.startTime + DropWord.duration - dw.midEnd);
                        if (ratio > 1) {
                            ratio = 1;
                        }
                        ratio = easeOutCubic(ratio);
                        offsetY = dw.undershootY + (dw.baseline - dw.undershootY) * ratio;
                    }

                    // Entries are horizontally centered; a pair's second word is drawn at
                    // secondOffset from the same left edge.
                    float left = getWidth() / 2 - dw.width / 2;
                    paint.setTextSize(dw.fontSize);
                    paint.setColor(dw.color);
                    if (dw.splitIndex == 0) {
                        canvas.drawText(dw.text, left, offsetY, paint);
                    } else {
                        canvas.drawText(dw.text.substring(0, dw.splitIndex), left, offsetY, paint);
                        paint.setColor(dw.secondColor);
                        canvas.drawText(dw.text.substring(dw.splitIndex), left + dw.secondOffset, offsetY, paint);
                    }
                    lastTop = dw.top;
                }
            }
        }
    }
}
