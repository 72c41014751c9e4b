/*
 * Rolls each character of the text one full turn around a horizontal axis with a 3D Camera, then
 * leaves it upright. onLayoutChanged builds a list of characters with their bounds and gives each
 * one a delay factor that stretches its roll. onDraw derives each character's angle from the local
 * time and that factor, and draws it through the camera's matrix until the roll completes.
 */
package com.prilaren.indie.media.animtext;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.text.StaticLayout;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class RollingTextView extends AnimateTextView {

    private List<Line> lines;
    private List<MyChar> chars;
    private Camera camera;
    private Matrix matrix = new Matrix();
    private float charDelay;

    public RollingTextView(Context context) {
        super(context);
    }

    public RollingTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayoutChanged(StaticLayout layout) {
        super.onLayoutChanged(layout);

        lines = new ArrayList<>();
        chars = new ArrayList<>();

        // The first delay is a random value from 1.0 to 1.9 in tenths.
        charDelay =  (randomInt(10) + 10) / 10f;

        for(int i=0; i < layout.getLineCount(); i++){
            if(layout.getLineStart(i) != layout.getLineEnd(i)) {
                PointF offset = this.offset;
                Line line = new Line(layout, i, offset);
                lines.add(line);
                // Characters are read from the start of the line's text, and the matching charX
                // and charWidths entries give their boxes.
                for(int j=0; j < line.endIndex - line.startIndex; j++){
                    MyChar ch = new MyChar(line.text.charAt(j), line.charX[j], line.top,
                            line.charX[j] + line.charWidths[j], line.bottom, line.baseline);
                    ch.setDelay(charDelay);
                    // The delay drops by 0.1 per character and wraps back to 1.7 once the next
                    // value would fall below 1. The sequence continues across lines, so
                    // neighbouring characters finish at staggered times.
                    if(charDelay - 0.1 < 1f){
                        charDelay = 1.8f;
                    }
                    charDelay = charDelay - 0.1f;
                    chars.add(ch);
                }
            }
        }

        duration = 4000;

        camera = new Camera();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawColor(backgroundColor);
        long time = getLocalTime();
        for(MyChar ch: chars){
            // A character with delay 1.5 finishes its roll after time 1080 (time / 2 / 1.5 > 360)
            // and is then drawn flat.
            if(time / 2f / ch.delay > 360){
                canvas.drawText(ch.ch + "", ch.left, ch.baseline, paint);
            }else {
                camera.save();
                // The angle is the eased progress times the raw angle, reaching about a full turn
                // as progress nears 1.
                camera.rotateX(-(time / 2f / ch.delay) * easeInPower(time/2f/ch.delay/ 360, 1f));

                float centerX = (ch.right - ch.left) / 2 + ch.left;
                // The pivot sits 5 px above the box centre.
                float centerY = (ch.bottom - ch.top) / 2 + ch.top - 5;

                camera.getMatrix(matrix);
                // Translating to the pivot and back makes the rotation turn about the character
                // centre instead of the canvas origin.
                matrix.preTranslate(-centerX, -centerY);
                matrix.postTranslate(centerX, centerY);

                canvas.save();
                // Clipping to the character's row keeps the rotated glyph from spilling into other
                // lines; the extra 10 px allow some overhang on the right.
                canvas.clipRect(0, ch.top, ch.right + 10, ch.bottom);
                canvas.concat(matrix);
                canvas.drawText(ch.ch + "", ch.left, ch.baseline, paint);

                canvas.restore();
                // Resetting the matrix and restoring the camera clears this character's rotation
                // before the next one.
                matrix.reset();
                camera.restore();
            }
        }
    }

    public int randomInt(int max){
        Random rand = new Random();
        return rand.nextInt(max);
    }

    /**
     * A character with its box, baseline and the delay factor that stretches its roll.
     */
    public static class MyChar{
        private char ch;
        private float left;
        private float top;
        private float right;
        private float bottom;
        private float baseline;
        private float delay;

        public MyChar(char ch, float left, float top, float right, float bottom, float baseline){
            this.ch = ch;
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
            this.baseline = baseline;
        }

        public void setDelay(float delay){
            this.delay = delay;
        }
    }
}
