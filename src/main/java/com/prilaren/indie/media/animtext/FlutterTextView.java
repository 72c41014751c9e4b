/*
 * Shows the first word large with the rest of the text small beneath it, each character popping in
 * and bouncing vertically. onLayoutChanged turns tabs and newlines into spaces and lays out the
 * first word and the rest as separate centred layouts. It then makes a MyChar for every character,
 * and the start time restarts after each space. onDraw draws only characters whose start has
 * passed, sizes the paint by sizeType and stretches each glyph vertically by bounceScale of its
 * age.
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
import java.util.List;

public class FlutterTextView extends AnimateTextView {

    private float smallSize;
    private float largeSize;
    private List<MyChar> chars;
    private Line firstLine;
    private Line secondLine;
    private Matrix scaleMatrix = new Matrix();

    public FlutterTextView(Context context) {
        super(context);
    }

    public FlutterTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public static class MyChar {
        private char character;
        private float left;
        private float right;
        private float top;
        private float bottom;
        /**
         * 1 for the large first word, 2 for the rest.
         */
        private int sizeType;
        private long startTime;
        private float baseline;

        public MyChar(Line line, int index, int size) {
            character = line.text.charAt(index);
            left = line.charX[index];
            top = line.top;
            right = line.charX[index] + line.charWidths[index];
            // bottom takes the line's baseline and baseline takes the line's bottom. onDraw draws
            // the text at the first and anchors the stretch on the second.
            bottom = line.baseline;
            baseline = line.bottom;
            sizeType = size;
        }

        public void setStartTime(long startTime) {
            this.startTime = startTime;
        }
    }

    @Override
    protected void onSetup() {
        super.onSetup();
        padding = 60 * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onLayoutChanged(StaticLayout layout) {
        super.onLayoutChanged(layout);

        text = text.replace("\t", " ");
        text = text.replace("\n", " ");

        // str[0] is the first word; restText is everything after it, leading space included.
        String[] str = text.split("\\s+");

        smallSize = 17;
        smallSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, smallSize, getResources().getDisplayMetrics());
        largeSize = 40;
        largeSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, largeSize, getResources().getDisplayMetrics());
        setTextSize(largeSize);

        StaticLayout firstTextLayout = new StaticLayout(str[0], paint, (int) (viewWidth - 2 * padding), Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
        // Centres the large line vertically in the view.
        PointF firstOffset = new PointF(padding, viewHeight / 2f - (firstTextLayout.getLineBottom(0) - firstTextLayout.getLineTop(0)) / 2);
        firstLine = new Line(firstTextLayout, 0, firstOffset);

        setTextSize(smallSize);
        String restText = text.substring(str[0].length());
        StaticLayout secondTextLayout = new StaticLayout(restText, paint, (int) (viewWidth - 2 * padding), Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
        // The small line's centre lands half the large line's height below the view centre, at the
        // large line's bottom edge.
        PointF secondOffset = new PointF(padding, viewHeight / 2f - (secondTextLayout.getLineBottom(0) - secondTextLayout.getLineTop(0)) / 2 + (firstTextLayout.getLineBottom(0) - firstTextLayout.getLineTop(0)) / 2);
        secondLine = new Line(secondTextLayout, 0, secondOffset);

        chars = new ArrayList<>();
        buildChars(firstLine, 1);
        buildChars(secondLine, 2);
        // The rest can wrap; its later lines animate like the first.
        for (int i = 1; i < secondTextLayout.getLineCount(); i++) {
            buildChars(new Line(secondTextLayout, i, secondOffset), 2);
        }
    }

    /**
     * Appends one MyChar per character of the line, tagged with the given size type.
     */
    public void buildChars(Line line, int size) {
        long nextCharStart = 0;
        int charInterval = 60;
        // Timing restarts after each space, so all words animate in parallel. Example: "ab cd"
        // starts a, b, space, c, d at 0, 60, 120, 0, 60.
        for (int i = 0; i < line.text.length(); i++) {
            MyChar c = new MyChar(line, i, size);
            c.setStartTime(nextCharStart);
            chars.add(c);
            nextCharStart += charInterval;
            // 32 is the space character.
            if (c.character == 32) {
                nextCharStart = 0;
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        long time = getLocalTime();
        canvas.drawColor(backgroundColor);

        for (MyChar myChar : chars) {
            // Characters whose start time has not arrived are not drawn at all.
            if (myChar.startTime <= time) {
                if (myChar.sizeType == 1) {
                    paint.setTextSize(largeSize);
                } else {
                    paint.setTextSize(smallSize);
                }

                canvas.save();

                // With a horizontal scale of 1, px has no effect. The stretch is anchored at py,
                // so the glyph grows upward from there.
                float px = (myChar.right - myChar.left) / 2f;
                float py = myChar.baseline;
                // bounceScale peaks at 5, so the glyph is stretched to at most 1.5 times its
                // height.
                float bounceScale = bounceScale(time - myChar.startTime) / 10f;
                scaleMatrix.setScale(1, 1 + bounceScale);
                // The translations on either side make the scale act about (px, py).
                scaleMatrix.preTranslate(-px, -py);
                scaleMatrix.postTranslate(px, py);
                canvas.concat(scaleMatrix);
                canvas.drawText(myChar.character + "", myChar.left, myChar.bottom, paint);
                scaleMatrix.reset();

                canvas.restore();
            }
        }
    }

    // Damped oscillation: the amplitude shrinks step by step as the angle grows.
    public float bounceScale(long time) {
        // Example: time 216 gives angle 180, sin 90° = 1 and y = 5. Past angle 2160, which is time
        // 2592, the glyph rests at normal height.
        double angle = time / 1.2;
        double radians = (float) (Math.PI / 180 * angle);
        double y;
        if (angle < 360) {
            // At half speed the first band is a single positive hump from 0 up to 5 and back.
            y = 5 * Math.sin(radians * 0.5);
        } else if (angle < 540) {
            y = -3 * Math.sin(radians);
        } else if (angle < 720 + 180) {
            y = -2 * Math.sin(radians);
        } else if (angle < 1080) {
            y = -1 * Math.sin(radians);
        } else if (angle < 1260) {
            y = -0.5 * Math.sin(radians);
        } else if (angle < 1440) {
            y = -0.3 * Math.sin(radians);
        } else if (angle < 1800) {
            y = -0.2 * Math.sin(radians);
        } else if (angle < 2160) {
            y = -0.1 * Math.sin(radians);
        } else {
            return 0;
        }
        return (float) y;
    }
}
