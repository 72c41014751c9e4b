/*
 * Draws each line twice, with nothing that changes over time: a textColor copy tilted 45 degrees
 * about the X axis and enlarged 1.25 times, then a flat black copy on top at the normal position.
 * onLayoutChanged must collect the non-empty lines before onDraw walks them.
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

public class BuzzTextView extends AnimateTextView {

    private List<Line> lines;
    private Camera camera = new Camera();
    private Matrix matrix = new Matrix();

    public BuzzTextView(Context context) {
        super(context);
    }

    public BuzzTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    protected void onLayoutChanged(StaticLayout layout) {
        lines = new ArrayList<>();

        for (int i = 0; i < layout.getLineCount(); i++) {
            if (layout.getLineStart(i) == layout.getLineEnd(i)) {
                continue;
            }

            lines.add(new Line(layout, i, offset));
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        getLocalTime();
        canvas.drawColor(backgroundColor);

        for (Line line : lines) {
            paint.setColor(textColor);

            canvas.save();

            // Saving and restoring the camera keeps the 45 degree rotation from adding up across
            // lines and frames.
            camera.save();

            matrix.reset();
            camera.rotateX(45f);
            camera.getMatrix(matrix);
            camera.restore();

            float pivotX = getWidth() / 2f;
            float pivotY = line.top;

            // Resulting transform: move the pivot (view center x, line top) to the origin, scale
            // by 1.25, rotate, then move back.
            matrix.preScale(1.25f, 1.25f);

            matrix.preTranslate(-pivotX, -pivotY);
            matrix.postTranslate(pivotX, pivotY);

            // setMatrix replaces the canvas matrix instead of combining with it.
            canvas.setMatrix(matrix);

            // Drawn 8 px higher than the flat black copy.
            canvas.drawText(line.text.toString(), line.charX[0], line.baseline - 8, paint);
            canvas.restore();

            paint.setColor(0xff000000);

            canvas.drawText(line.text.toString(), line.charX[0], line.baseline, paint);
        }
    }
}
