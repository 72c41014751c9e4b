/*
 * Reveals each line with a white box that grows behind it. Black text then slides in from the
 * right edge, clipped to the box, and finally each box scales up from 80% to full size. Lines
 * start 100 time units apart; onLayoutChanged sets these offsets and derives holdTime and duration
 * from them. onDraw picks a phase by time: the staggered reveal up to holdTime, a 200-unit
 * scale-up, then a static frame.
 */
package com.prilaren.indie.media.animtext;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class RetroTextView extends AnimateTextView {

    private List<RetroLine> lines;
    private Paint paint7;
    private Matrix matrix = new Matrix();
    /**
     * End of the reveal phase. With three lines the starts are 0, 100 and 200, the loop leaves
     * startTime at 300, and holdTime is 1500; the last text finishes sliding at 1300.
     */
    private long holdTime;

    public RetroTextView(Context context) {
        super(context);
    }

    public RetroTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayoutChanged(StaticLayout layout) {
        lines = new ArrayList<>();

        long startTime = 0;
        for(int i=0; i<layout.getLineCount(); i++){
            if(layout.getLineStart(i) != layout.getLineEnd(i)) {
                lines.add(new RetroLine(layout, i, offset, startTime));
                // After the loop, startTime is one step past the last line's start.
                startTime += 100;
            }
        }

        // White fill for the boxes; the text paint is set to black so it reads on them.
        paint7 = new Paint();
        paint7.setColor(0xffffffff);

        paint.setColor(0xff000000);

        // For three lines the duration is 3300, which leaves the static frame shown after the 1700
        // scale-up ends.
        duration = 3000 + startTime;
        holdTime = startTime + 1200;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        long time = getLocalTime();
        canvas.drawColor(backgroundColor);

        if(time <= holdTime) {
            for (RetroLine line : lines) {
                float left = line.left;
                float top = line.top;
                float right = line.right;
                float bottom = line.bottom;

                float centerX = viewWidth / 2f;
                float centerY = (bottom - top) / 2 + top;

                canvas.save();
                // During the reveal everything is drawn at 80% size.
                matrix.setScale(0.8f, 0.8f);

                // Moving the centre to the origin before scaling and back after makes the scale
                // pivot on the line centre instead of the canvas corner.
                matrix.preTranslate(-centerX, -centerY);
                matrix.postTranslate(centerX, centerY);
                canvas.concat(matrix);

                float rectRight = right;
                long timeDiff = time - line.startTime;

                // A line that has not started yet draws nothing, but it still needs the restore
                // that pairs with the save above.
                if (time < line.startTime) {
                    canvas.restore();
                    continue;
                }

                if (timeDiff <= 1000) {
                    // The elapsed time is replaced by the eased fraction times the elapsed time.
                    // Both rectangle edges are scaled by timeDiff/1000, so the box reaches its
                    // full left and right bounds at 1000.
                    timeDiff = (long) (easeInOutSine((time - line.startTime) / 1000f) * (time - line.startTime));
                    canvas.drawRect(left * timeDiff / 1000f, top,
                            right * timeDiff / 1000f, bottom, paint7);

                    // The box's current right edge, used to clip the sliding text so it never
                    // shows outside the box.
                    rectRight = right * timeDiff / 1000f;
                } else {
                    canvas.drawRect(left, top, right, bottom, paint7);
                }

                // The text runs 100 units behind its box.
                timeDiff = time - line.startTime - 100;
                if (time < line.startTime + 100) {
                    canvas.restore();
                    continue;
                }
                if (timeDiff <= 1000) {
                    timeDiff = (long) (easeInOutSine((time - line.startTime - 100) / 1000f) * (time - line.startTime - 100));

                    // The text's left edge moves from viewWidth to charX[0]. With width 1000,
                    // charX[0] of 200 and an eased timeDiff of 500, it sits at 600.
                    float textLeft = viewWidth - (viewWidth - line.charX[0]) * timeDiff / 1000f;
                    // Text is drawn only once its left edge lies inside the box, and the clip cuts
                    // whatever passes rectRight.
                    if (textLeft <= rectRight) {
                        canvas.save();
                        canvas.clipRect(textLeft, top, rectRight, bottom);
                        canvas.drawText(line.text.toString(), textLeft, line.baseline, paint);
                        canvas.restore();
                    }

                } else {
                    canvas.drawText(line.text.toString(), line.charX[0], line.baseline, paint);
                }

                canvas.restore();
            }
        }else if(time <= holdTime + 200){
            for (RetroLine line : lines) {

                float left = line.left;
                float top = line.top;
                float right = line.right;
                float bottom = line.bottom;

                float centerX = line.textWidth / 2 + line.charX[0];
                float centerY = (bottom - top) / 2 + top;

                canvas.save();
                matrix.setScale((time - holdTime) / 200f * 0.2f + 0.8f, (time - holdTime) / 200f * 0.2f + 0.8f);

                matrix.preTranslate(-centerX, -centerY);
                matrix.postTranslate(centerX, centerY);
                // The clip is set before the matrix is applied, so it stays at the box's unscaled
                // bounds while the content grows inside it.
                canvas.clipRect(left, top, right, bottom);

                canvas.concat(matrix);

                canvas.drawRect(left, top, right, bottom, paint7);
                canvas.drawText(line.text.toString(), line.charX[0], line.baseline, paint);

                canvas.restore();
            }
        }else{
            for (RetroLine line : lines){
                canvas.drawRect(line.left, line.top, line.right, line.bottom, paint7);
                canvas.drawText(line.text.toString(), line.charX[0], line.baseline, paint);
            }
        }
    }

    /**
     * The box spans the measured text plus 20 px on each side. For example, charX[0] of 100 and a
     * last character at 300 with width 10 give a textWidth of 210, a left of 80 and a right of
     * 330.
     */
    public static class RetroLine extends Line{

        private float left;
        private float right;
        private float span;
        private float textWidth;
        private long startTime;

        public RetroLine(Layout layout, int lineIndex, PointF offset, long startTime) {
            super(layout, lineIndex, offset);

            left = charX[0] - 20;
            // A trailing space is left out of the width by measuring up to the second-to-last
            // character; the text must be non-empty for charAt to work.
            if(text.charAt(text.length() -1) == ' ' ){
                textWidth = charX[charX.length -2] + charWidths[charX.length -2] - charX[0];
            }else{
                textWidth = charX[charX.length -1] + charWidths[charX.length -1] - charX[0];
            }
            right = textWidth + charX[0]  + 20;
            span = right - left;
            this.startTime = startTime;
        }
    }
}
