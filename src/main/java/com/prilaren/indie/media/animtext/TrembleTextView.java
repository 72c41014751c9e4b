/*
 * Makes each character wobble on its own clock in a 1.5 s loop: skewing and stretching, tipping
 * back in 3D, then skewing the other way. onLayoutChanged runs the base layout, then turns each
 * non-empty line into per-character records with a random speed and tilt; onDraw clears the
 * background and hands the shared clock time to drawChar for each one. The matrix and camera
 * fields are shared by every draw and reset after each character.
 */
package com.prilaren.indie.media.animtext;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.text.StaticLayout;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class TrembleTextView extends AnimateTextView {
    private List<MyChar> chars;
    private List<Line> lines;

    public TrembleTextView(Context context) {
        super(context);
    }

    public TrembleTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayoutChanged(StaticLayout staticLayout) {
        super.onLayoutChanged(staticLayout);

        lines = new ArrayList<>();
        chars = new ArrayList<>();
        for (int l = 0; l < staticLayout.getLineCount(); l++) {
            //handles empty lines
            if (staticLayout.getLineStart(l) == staticLayout.getLineEnd(l)) {
                continue;
            }
            final Line line = new Line(staticLayout, l, offset);
            lines.add(line);

            // Indices are relative to the line start, matching line.text and the position arrays.
            for (int i = 0; i < line.endIndex - line.startIndex; i++) {
                MyChar myChar = new MyChar(line.text.charAt(i), line.charX[i], line.top,
                        line.charX[i] + line.charWidths[i], line.bottom, line.baseline);
                // Speed is 1.0 to 2.9 and tilt 0.5 to 1.4 in steps of 0.1, drawn anew on each
                // layout, so characters move out of step.
                myChar.setSpeed((randomInt(20) + 10) / 10f);
                myChar.setTilt((randomInt(10) + 5) / 10f);
                chars.add(myChar);
            }
        }

        // drawChar uses this camera, so it must exist before the first draw.
        camera = new Camera();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawColor(backgroundColor);
        long localTime = getLocalTime();
        for (MyChar myChar : chars) {
            drawChar(myChar, canvas, localTime);
        }
    }

    private Matrix matrix = new Matrix();
    private Camera camera;

    public void drawChar(MyChar myChar, Canvas canvas, long localTime) {
        float tilt = myChar.tilt;
        // Faster characters run the loop sooner; the wrap keeps the phase in 0 to 1499 ms, so
        // speed 2.0 at 1000 ms gives 2000, then 500.
        long charTime = (long) (localTime * myChar.speed);
        if (charTime >= 1500) {
            charTime = charTime - charTime / 1500 * 1500;
        }

        // Six 250 ms phases, each mirrored by the next so the shape returns to rest: at tilt 1.0
        // and 100 ms the skew is 0.1 and the height 1.1 times, peaking at 0.25 and 1.25 at 250 ms.
        if (charTime < 250) {
            canvas.save();
            matrix.setSkew(tilt * charTime / 1000, 0);
            matrix.preScale(1, (float) charTime / 1000 * tilt + 1);
            // The translations put the pivot's y at the character's bottom, so stretch and skew
            // leave its bottom edge where it was.
            matrix.preTranslate(-(myChar.right - myChar.left) / 2, -myChar.bottom);
            matrix.postTranslate((myChar.right - myChar.left) / 2, myChar.bottom);
            canvas.concat(matrix);
            canvas.drawText(myChar.character + "", myChar.left, myChar.baseline, paint);
            canvas.restore();
            matrix.reset();
        } else if (charTime < 500) {
            canvas.save();
            long reverseTime = 500 - charTime;
            matrix.setSkew(tilt * reverseTime / 1000, 0);
            matrix.preScale(1, (float) reverseTime / 1000 * tilt + 1);
            matrix.preTranslate(-(myChar.right - myChar.left) / 2, -myChar.bottom);
            matrix.postTranslate((myChar.right - myChar.left) / 2, myChar.bottom);
            canvas.concat(matrix);
            canvas.drawText(myChar.character + "", myChar.left, myChar.baseline, paint);
            canvas.restore();
            matrix.reset();
        } else if (charTime < 750) {
            canvas.save();
            // Saving and restoring the camera keeps rotations from adding up between characters;
            // at 750 ms the tip reaches 45 degrees times tilt, 63 degrees at tilt 1.4.
            camera.save();
            camera.rotateX((float)(charTime - 500) / 250 * 45 * tilt);
            camera.getMatrix(matrix);
            // Rotation pivots on the baseline rather than the bottom.
            matrix.preTranslate(-(myChar.right - myChar.left) / 2, -myChar.baseline);
            matrix.postTranslate((myChar.right - myChar.left) / 2, myChar.baseline);
            canvas.concat(matrix);
            canvas.drawText(myChar.character + "", myChar.left, myChar.baseline, paint);
            canvas.restore();
            matrix.reset();
            camera.restore();
        } else if (charTime < 1000) {
            canvas.save();
            camera.save();
            camera.rotateX((float)(1000 - charTime) / 250 * 45 * tilt);
            camera.getMatrix(matrix);
            matrix.preTranslate(-(myChar.right - myChar.left) / 2, -myChar.baseline);
            matrix.postTranslate((myChar.right - myChar.left) / 2, myChar.baseline);
            canvas.concat(matrix);
            canvas.drawText(myChar.character + "", myChar.left, myChar.baseline, paint);
            canvas.restore();
            matrix.reset();
            camera.restore();
        } else if (charTime < 1250) {
            canvas.save();
            long delta = charTime - 1000;
            // Negative skew leans the character the other way in the last two phases.
            matrix.setSkew(-(float)delta / 1000 * tilt, 0);
            matrix.preScale(1, (float)delta / 1000 * tilt + 1);
            matrix.preTranslate(-(myChar.right - myChar.left) / 2, -myChar.bottom);
            matrix.postTranslate((myChar.right - myChar.left) / 2, myChar.bottom);
            canvas.concat(matrix);
            canvas.drawText(myChar.character + "", myChar.left, myChar.baseline, paint);
            matrix.reset();
            canvas.restore();
        } else if (charTime < 1500) {
            canvas.save();
            long delta = 1500 - charTime;
            matrix.setSkew(-(float)delta / 1000 * tilt, 0);
            matrix.preScale(1, (float)delta / 1000 * tilt + 1);
            matrix.preTranslate(-(myChar.right - myChar.left) / 2, -myChar.bottom);
            matrix.postTranslate((myChar.right - myChar.left) / 2, myChar.bottom);
            canvas.concat(matrix);
            canvas.drawText(myChar.character + "", myChar.left, myChar.baseline, paint);
            matrix.reset();
            canvas.restore();
        }
    }

    /**
     * Returns 0 to max - 1 from a new Random on each call.
     */
    public int randomInt(int max) {
        return new Random().nextInt(max);
    }

    /**
     * One character's glyph box plus the speed and tilt that set its own pace and amount of
     * motion.
     */
    public static class MyChar {
        private char character;
        private float left;
        private float top;
        private float right;
        private float bottom;
        private float baseline;

        private float speed;
        private float tilt;

        public MyChar(char character, float left, float top, float right, float bottom, float baseline) {
            this.character = character;
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
            this.baseline = baseline;
        }

        public void setSpeed(float speed) {
            this.speed = speed;
        }

        public void setTilt(float tilt) {
            this.tilt = tilt;
        }
    }
}
