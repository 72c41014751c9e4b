/*
 * Splits the text into its first word, drawn large on one line, and the rest, drawn small on a
 * line beneath it. Each character gets a shuffled delay within one second and a colour from a
 * shuffled palette. onDraw shows each character once its delay has passed and stretches it
 * vertically by a decaying wave from getWaveOffset.
 */
package com.prilaren.indie.media.animtext;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SproutTextView extends AnimateTextView {

    private float smallTextSize;
    private float largeTextSize;
    private Line firstLine;
    private Line secondLine;
    /**
     * Palette of 15 colours, reshuffled for each line.
     */
    private List<Integer> colors2;
    private List<MyChar> chars;
    /**
     * Replaced for every line; only the delays of the line currently being built are kept here.
     */
    private List<Long> delays;
    private Matrix matrix = new Matrix();

    public SproutTextView(Context context) {
        super(context);
    }

    public SproutTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSetup() {
        super.onSetup();
        padding = getResources().getDisplayMetrics().density * 60f;
    }

    @Override
    protected void onLayoutChanged(StaticLayout layout) {
        super.onLayoutChanged(layout);
        // Tabs and newlines become spaces so the split yields words and the remainder stays one
        // run of text.
        text = text.replace("\t", " ");
        text = text.replace("\n", " ");
        String[] words = text.split("\\s+");

        smallTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 17f, getResources().getDisplayMetrics());
        largeTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 40f, getResources().getDisplayMetrics());
        // The paint size is set before each StaticLayout so character positions are measured at
        // the size onDraw will use.
        setTextSize(largeTextSize);
        StaticLayout subLayout = new StaticLayout(words[0],
                paint,
                (int) (viewWidth - padding * 2), Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);
        PointF tmpOffset = new PointF(padding, viewHeight / 2f - (subLayout.getLineBottom(0) - subLayout.getLineTop(0)) / 2);
        firstLine = new Line(subLayout, 0, tmpOffset);

        setTextSize(smallTextSize);
        int index0 = words[0].length();
        String subText = text.substring(index0);
        StaticLayout subLayout2 = new StaticLayout(subText,
                paint,
                (int) (viewWidth - padding * 2), Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);
        // The second line sits below centre by half of the first line's height plus 10 pixels.
        tmpOffset = new PointF(padding, viewHeight / 2f - (subLayout2.getLineBottom(0) - subLayout2.getLineTop(0)) / 2 + (subLayout.getLineBottom(0) - subLayout.getLineTop(0) + 10) / 2);
        secondLine = new Line(subLayout2, 0, tmpOffset);
        this.chars = new ArrayList<>();

        this.colors2 = Arrays.asList(
                -1423776,
                -11998631, -12260775, -11974166,
                -1422122, -2472470,
                -1404602,
                -12129593,
                -1399477,
                -4396476, -4396476,
                -10622650, -4396472, -12129593,
                -11670959);

        addLineChars(firstLine, 1);
        addLineChars(secondLine, 2);

    }

    public void addLineChars(Line line, int sizeType) {
        this.delays = new ArrayList<>();
        // Spreads start times evenly below one second: 9 characters give an interval of 100 and
        // delays 0 to 800 in random order.
        long interval = 1000 / (line.endIndex + 1);
        for (int m = 0; m < line.endIndex; m++) {
            delays.add(m * interval);
        }
        Collections.shuffle(this.colors2);
        Collections.shuffle(this.delays);
        // The character count is taken from line.endIndex, which works because each sub-layout
        // starts at index 0.
        for (int n = 0; n < line.endIndex; n++) {
            MyChar myChar = new MyChar(line, n, sizeType);
            myChar.setStartTime(delays.get(n));
            int index = n;
            // Wraps past the palette end as n modulo 14: n = 15 maps to index 1, so the 15th
            // colour is used only at n = 14.
            if (n > colors2.size() - 1) {
                index = n - n / (colors2.size() - 1) * (colors2.size() - 1);
            }
            myChar.setColor(colors2.get(index));
            // Characters from both lines collect in one list, the large word first.
            chars.add(myChar);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        long time = getLocalTime();
        canvas.drawColor(backgroundColor);

        for (MyChar myChar : chars) {
            // Characters whose delay has not yet passed are not drawn.
            if (myChar.startTime > time) {
                continue;
            }

            if(myChar.sizeType == 1) {
                paint.setTextSize(largeTextSize);
            } else {
                paint.setTextSize(smallTextSize);
            }

            canvas.save();
            paint.setColor(myChar.color);
            // With an x scale of 1, px has no effect; the stretch grows upward from the
            // character's bottom edge.
            float px = (myChar.right - myChar.x)/2;
            float py = myChar.bottom;
            float offset = getWaveOffset(time - myChar.startTime);
            // A wave offset of 5 stretches the glyph to 1.5 times its height, and a negative
            // offset squashes it.
            matrix.setScale(1, 1 + offset / 10);
            matrix.preTranslate(-px, -py);
            matrix.postTranslate(px, py);
            canvas.concat(matrix);
            canvas.drawText(myChar.character + "", myChar.x, myChar.baseline, paint);
            matrix.reset();
            canvas.restore();

        }
    }


    /**
     * Converts time to degrees at 1.2 ms per degree and picks a sine whose amplitude shrinks stage
     * by stage. First comes one positive hump peaking at 5 at 216 ms. Later stages swing with
     * amplitudes 3, 2, 1, 0.5, 0.3, 0.2 and 0.1, and the result stays 0 from 2160° (2592 ms) on.
     */
    public float getWaveOffset(long time) {
        double freq = 1.2;
        float offset = (float) (Math.PI / 180 * (time / freq));
        if (time / freq < 360.0f) {
            // Half frequency makes the first 360° a single positive bulge.
            return (float) (5 * Math.sin(offset * 0.5f));
        } else if(time / freq < 540.0f) {
            return (float) (-3f * Math.sin(offset));
        } else if(time / freq < 540.0f + 360.0f) {
            return (float) (-2 * Math.sin(offset));
        } else if(time / freq < 540.0f + 540.0f) {
            return (float) (-1 * Math.sin(offset));
        } else if(time / freq < 540.0f + 720.0f) {
            return (float) (-0.5 * Math.sin(offset));
        } else if(time / freq < 540.0f + 900.0f) {
            return (float) (-0.3 * Math.sin(offset));
        } else if(time / freq < 540.0f + 1260.0f) {
            return (float) (-0.2 * Math.sin(offset));
        } else if(time / freq < 540.0f + 1620.0f) {
            return (float) (-0.1 * Math.sin(offset));
        }
        return 0;
    }

    public static class MyChar {
        private char character;
        private float x;
        private float top;
        private float right;
        private float bottom;
        private float baseline;
        private long startTime;
        private int color;
        private int sizeType;

        public MyChar(Line line, int index, int sizeType) {
            this.character = line.text.charAt(index);
            this.x = line.charX[index];
            this.top = line.top;
            this.right = line.charX[index] + line.charWidths[index];
            this.bottom = line.bottom;
            this.baseline = line.baseline;
            this.sizeType = sizeType;
        }

        public void setStartTime(long startTime) {
            this.startTime = startTime;
        }

        public void setColor(int color) {
            this.color = color;
        }
    }

}
