/*
 * Draws a rectangle filled with a repeating dot pattern that rotates into place over the first 500
 * ms and then slowly grows, while the characters pop in one after another on top of it.
 * onLayoutChanged turns the layout into Line and MyChar records with start times 80 ms apart
 * beginning at 500 ms, sizes the rectangle and sets the duration. init paints a 16×16 tile with
 * one dot in textColor2 and wraps it in a repeating shader that paint9 uses to fill the rectangle.
 * setTextColor rebuilds that shader once layout has created paint9.
 */
package com.prilaren.indie.media.animtext;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.text.StaticLayout;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * textColor2 for the spot shader
 */
public class SpotTextView extends AnimateTextView {

    private List<Line> lines;
    /**
     * One entry per character in reading order, each with its own start time.
     */
    private List<MyChar> chars;
    /**
     * Fills the rectangle with the tiled dot shader.
     */
    private Paint paint9;

    private float rectWidth;
    private float rectHeight;

    private float layoutWidth;
    private float layoutHeight;
    private BitmapShader shader;
    private Bitmap tileBitmap;

    private int textColor2;
    private float textSize2;
    private Matrix transform = new Matrix();
    private Matrix scratchMatrix = new Matrix();
    /**
     * Running start time while characters are built; after the loop it equals 500 + 80 per
     * character.
     */
    private long startTime;

    public SpotTextView(Context context) {
        super(context);
    }

    public SpotTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSetup() {
        super.onSetup();
        // 40 dp of padding, which also narrows the rectangle.
        padding = getResources().getDisplayMetrics().density * 40f;
    }

    @Override
    protected void onLayoutChanged(StaticLayout layout) {
        float weightHeight = padding;

        lines = new ArrayList<>();
        chars = new ArrayList<>();
        // The first character starts when the rectangle's rotation ends.
        startTime = 500;

        for (int i = 0; i < layout.getLineCount(); i++) {
            if (layout.getLineStart(i) == layout.getLineEnd(i)) {
                continue;
            }
            Line line = new Line(layout, i, offset);
            lines.add(line);

            for (int j = 0; j < line.endIndex - line.startIndex; j++) {
                char subText = line.text.charAt(j);
                MyChar myChar = new MyChar(
                        subText,
                        line.charX[j],
                        line.top,
                        line.charX[j] + line.charWidths[j],
                        line.bottom,
                        line.baseline,
                        line.ascent
                );
                // Characters appear 80 ms apart: the first at 500 ms, the second at 580 ms, and so
                // on.
                myChar.setStartTime(startTime);
                startTime += 80;
                chars.add(myChar);
            }

        }
        paint9 = new Paint();
        paint9.setAntiAlias(true);
        // The dots take the text paint's current colour.
        textColor2 = paint.getColor();
        paint9.setColor(textColor);

        init();
        paint9.setShader(shader);

        layoutHeight = layout.getHeight();
        layoutWidth = layout.getWidth();
        rectHeight = layoutHeight / 3;
        // Rounds a third of the layout height up to a multiple of 16: a height of 100 gives 33.3,
        // which becomes 48.
        if (rectHeight % 16 != 0) {
            rectHeight = ((int) (rectHeight / 16) + 1) * 16;
        }

        // The rectangle overhangs the padding by 100 pixels but never exceeds the view width, then
        // is rounded down to a multiple of 16: 1000 − 200 + 100 = 900 becomes 896.
        rectWidth = viewWidth - weightHeight * 2 + 100;
        if (rectWidth > viewWidth) {
            rectWidth = viewWidth;
        }
        if (rectWidth % 16 != 0) {
            rectWidth = (int) (rectWidth / 16) * 16;
        }
        textSize2 = paint.getTextSize();
        // Leaves 2000 ms after the last character's start; 10 characters give 1300 + 2000 = 3300
        // ms.
        this.duration = startTime + 2000;
    }

    @Override
    public void setTextColor(int textColor) {
        super.setTextColor(textColor);
        // Before the first layout there is no paint9 to update; onLayoutChanged builds it later.
        if (paint9 == null) {
            return;
        }
        this.textColor2 = textColor;
        paint9.setColor(textColor);

        init();
        paint9.setShader(shader);

    }

    private void init() {
        final Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        // The tile bitmap is reused across calls unless it is missing or recycled.
        if (tileBitmap == null || tileBitmap.isRecycled()) {
            tileBitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        }
        final Canvas canvas = new Canvas(tileBitmap);
        paint.setColor(textColor2);
        // One dot of radius 2 at the tile centre, so repeating the tile gives a grid of dots 16
        // pixels apart.
        canvas.drawCircle(8, 8, 2, paint);
        shader = new BitmapShader(tileBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(backgroundColor);

        long time = getLocalTime();

        // Gives the text a glow in its own colour on every frame.
        paint.setShadowLayer(10, 0, 0, paint.getColor());
        if(time <= 500) {
            canvas.save();
            // Rotation runs from −45° at 0 ms to 0° at 500 ms, about the view centre through the
            // pre- and post-translations.
            transform.setRotate(-45 * (1 - time / 500f));
            transform.preTranslate(-viewWidth / 2f, -viewHeight / 2f);
            transform.postTranslate(viewWidth / 2f, viewHeight / 2f);
            canvas.concat(transform);
            canvas.drawRect(viewWidth / 2f - rectWidth / 2,
                    viewHeight / 2f - rectHeight / 2,
                    viewWidth / 2f + rectWidth / 2,
                    viewHeight / 2f + rectHeight / 2,
                    paint9);
            canvas.restore();
            transform.reset();
        } else {
            canvas.save();
            // Scale grows by 0.05 per 3500 ms after 500 ms, so 1.05 at 4000 ms, and keeps growing
            // after that.
            transform.setScale(1 + 0.05f * (time - 500) / 3500, 1 + 0.05f * (time - 500) / 3500);
            transform.preTranslate(-viewWidth/2f, -viewHeight/2f);
            transform.postTranslate(viewWidth/2f, viewHeight/2f);
            canvas.concat(transform);
            canvas.drawRect(viewWidth / 2f - rectWidth / 2,
                    viewHeight / 2f - rectHeight / 2,
                    viewWidth / 2f + rectWidth / 2,
                    viewHeight / 2f + rectHeight / 2,
                    paint9);
            for (MyChar subText : chars) {

                // During a character's first 200 ms it fades from alpha 0 to 255 and grows from
                // half to full text size. A character whose start time equals the current time is
                // not drawn yet.
                if (time > subText.startTime && time < subText.startTime + 200) {
                    long innerTime = time - subText.startTime;
                    canvas.save();
                    paint.setAlpha((int) ((0 + 1f * innerTime / 200) * 255));
                    paint.setTextSize(textSize2 * (1 - 0.5f * (1 - easeInPower(innerTime / 200f, 1))));
                    // The character rises from around centerY toward its final spot as the size
                    // factor grows.
                    canvas.drawText(subText.character + "", subText.x, subText.centerY - subText.height / 2 * (1 - 0.5f * (1 - easeInPower(innerTime / 200f, 1))), paint);
                    canvas.restore();
                    scratchMatrix.reset();
                    // Restores full alpha and size so the characters that follow, and later
                    // frames, draw at normal size.
                    paint.setAlpha(255);
                    paint.setTextSize(textSize2);
                } else if(time >= subText.startTime + 200) {
                    canvas.drawText(subText.character + "", subText.x, subText.baseline, paint);
                }
            }
            canvas.restore();
            transform.reset();
        }

    }

    public static class MyChar {
        private char character;
        private float x;
        private float top;
        private float right;
        private float bottom;
        private float baseline;
        private float centerY;
        private float height;
        private long startTime;

        /**
         * The height argument receives the line's ascent value, and centerY sits half of it from
         * the baseline.
         */
        public MyChar(char character, float left, float top,
                      float right, float bottom, float baseline, float height) {
            this.character = character;
            this.x = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
            this.baseline = baseline;
            this.height = height;
            this.centerY = baseline + height / 2;
        }

        public void setStartTime(long startTime) {
            this.startTime = startTime;
        }
    }
}
