/*
 * Draws text three times per frame: a drop-shadowed copy, a plain copy in the text colour, and a
 * copy filled with a tiled dot pattern that scrolls downward over time. In the last 600 ms the
 * shadow is dropped and the other two fade out together. The pattern is a 50 by 50 bitmap wrapped
 * in a repeating BitmapShader on dotPaint, rebuilt whenever the dot colour changes. onDraw moves
 * the pattern by updating the shader's local matrix.
 */
package com.prilaren.indie.media.animtext;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

public class DotTextView extends AnimateTextView {

    private TextPaint dotPaint;
    private TextPaint shadowPaint;

    private BitmapShader dotShader;
    /**
     * Reused each frame to translate the shader.
     */
    private Matrix shaderMatrix = new Matrix();

    private Bitmap dotBitmap;

    private List<Line> lines;

    public DotTextView(Context context) {
        super(context);
    }

    public DotTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSetup() {
        font = Typeface.DEFAULT;

        dotPaint = new TextPaint();
        shadowPaint = new TextPaint();

        setDotColor(Color.RED);
        setShadowColor(Color.GREEN);
    }

    private void buildDotShader(int dotColor) {
        // This local paint only paints circles into the bitmap; the field dotPaint is the one that
        // receives the shader.
        Paint dotPaint = new Paint();
        dotPaint.setColor(dotColor);
        dotPaint.setStyle(Paint.Style.FILL);

        // The bitmap is allocated once and redrawn in place on later colour changes, unless it has
        // been recycled.
        if (dotBitmap == null || dotBitmap.isRecycled()) {
            dotBitmap = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        }

        Canvas dotCanvas = new Canvas(dotBitmap);
        // Quarter circles at the four corners plus one in the middle; once tiled, the corners join
        // into whole dots, giving a staggered grid.
        dotCanvas.drawCircle(0, 0, 10, dotPaint);
        dotCanvas.drawCircle(0, 50, 10, dotPaint);
        dotCanvas.drawCircle(50, 0, 10, dotPaint);
        dotCanvas.drawCircle(50, 50, 10, dotPaint);
        dotCanvas.drawCircle(25, 25, 10, dotPaint);

        dotShader = new BitmapShader(dotBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

        this.dotPaint.setShader(dotShader);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public void setColors(int[] colors) {
        this.colors = colors;
        if (colors != null && colors.length > 0) {
            setTextColor(colors[0]);
            setDotColor(colors[1 % colors.length]);
            // With two colours, 2 % 2 is 0, so the shadow takes the text colour; with one colour
            // all three are the same.
            setShadowColor(colors[2 % colors.length]);
        }
    }

    public void setDotColor(int dotColor) {
        buildDotShader(dotColor);
    }

    public void setShadowColor(int shadowColor) {
        // Shadow with blur radius 1, offset 3 px right and 3 px down.
        shadowPaint.setShadowLayer(1, 3, 3, shadowColor);
    }

    @Override
    protected void setTextSize(float textSize) {
        super.setTextSize(textSize);
        dotPaint.setTextSize(textSize);
        shadowPaint.setTextSize(textSize);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Letter spacing in ems grows with size: textSize 60 gives 0.04 em; it is applied only
            // on API 21 and above.
            dotPaint.setLetterSpacing(textSize / 1500);
            shadowPaint.setLetterSpacing(textSize / 1500);
        }
    }

    @Override
    protected void onFontChanged(Typeface typeface) {
        // Copies the typeface from the base paint so all three layers use the same glyphs.
        dotPaint.setTypeface(paint.getTypeface());
        shadowPaint.setTypeface(paint.getTypeface());
    }

    @Override
    protected void onLayoutChanged(StaticLayout layout) {
        lines = new ArrayList<>();
        for (int i = 0; i < layout.getLineCount(); i++) {
            if (layout.getLineStart(i) == layout.getLineEnd(i)) {
                continue;
            }

            Line line = new Line(layout, i, offset);
            lines.add(line);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        long localTime = getLocalTime();

        // Integer division moves the pattern down one pixel per 20 ms, one whole tile per second.
        shaderMatrix.setTranslate(0, localTime / 20);
        dotShader.setLocalMatrix(shaderMatrix);

        canvas.drawColor(backgroundColor);

        float alpha;
        if (localTime > duration - 600) {
            // Alpha falls linearly from 1 to 0 over the final 600 ms; halfway through it is 0.5,
            // or 127.
            alpha = 1 - (localTime - duration + 600) * 1f / 600;
            paint.setAlpha((int) (alpha * 255));
            dotPaint.setAlpha((int) (alpha * 255));
            for (Line line : lines) {
                canvas.drawText(line.text.toString(), line.charX[0], line.baseline, paint);
                canvas.drawText(line.text.toString(), line.charX[0], line.baseline, dotPaint);
            }
        } else {
            // Full opacity is restored each frame because the fading branch lowers it on the
            // shared paints.
            paint.setAlpha(255);
            dotPaint.setAlpha(255);
            shadowPaint.setAlpha(255);
            for (Line line : lines) {
                canvas.drawText(line.text.toString(), line.charX[0], line.baseline, shadowPaint);
                canvas.drawText(line.text.toString(), line.charX[0], line.baseline, paint);
                canvas.drawText(line.text.toString(), line.charX[0], line.baseline, dotPaint);
            }
        }
    }
}
