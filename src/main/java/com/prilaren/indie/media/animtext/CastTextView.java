/*
 * Grows each letter in from its line's middle at staggered start times and shrinks the letters
 * back out near the end of the run. Each letter is painted as a stripe-filled, white-shadowed copy
 * offset 6 px right, a background-colored copy over it, and the plain text. The stripes come from
 * an asset image that buildStripe tints, and the shader matrix scrolls them diagonally on each
 * frame. onLayoutChanged builds the CastLine start tables and maxEnd, which onDraw uses for both
 * the entrance and the exit.
 */
package com.prilaren.indie.media.animtext;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.prilaren.indie.util.BitmapUtil;

import java.util.ArrayList;
import java.util.List;

public class CastTextView extends AnimateTextView {

    private Matrix shaderMatrix = new Matrix();
    private BitmapShader stripeShader;
    private Bitmap stripeBitmap;

    private List<CastLine> lines;
    private TextPaint shaderPaint;
    private TextPaint tintPaint;
    private long maxEnd;
    /**
     * The exit runs this many times faster than the entrance, with entrance start offsets divided
     * by it.
     */
    private float delayScale = 2f;

    public CastTextView(Context context) {
        super(context);
    }

    public CastTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSetup() {
        shaderPaint = new TextPaint();

        tintPaint = new TextPaint();
        tintPaint.setColor(backgroundColor);
        // Must come after shaderPaint is created, since buildStripe installs the shader on it.
        buildStripe(0xfffa424b);
    }

    private void buildStripe(int color) {
        Bitmap original = BitmapUtil.loadAssetBitmap("text/img/tiaowen.png");
        // A double-size canvas filled with the color; DST_IN then keeps that color only where the
        // stretched asset is opaque, giving tinted stripes.
        stripeBitmap = Bitmap.createBitmap(original.getWidth() * 2, original.getHeight() * 2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(stripeBitmap);
        canvas.drawColor(color);

        Paint paint = new Paint();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawBitmap(original, new Rect(0, 0, original.getWidth(), original.getHeight()),
                new Rect(0, 0, stripeBitmap.getWidth(), stripeBitmap.getHeight()), paint);

        stripeShader = new BitmapShader(stripeBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        // The source bitmap is no longer needed once it has been drawn into stripeBitmap.
        original.recycle();
        shaderPaint.setShader(stripeShader);
    }

    @Override
    public void setColors(int[] colors) {
        this.colors = colors;
        if (colors != null && colors.length > 0) {
            setTextColor(colors[0]);
            // With one color, 1 % 1 is 0, so the stripes match the text color; each call reloads
            // the asset and builds a new bitmap.
            setStripeColor(colors[1 % colors.length]);
        }
    }

    public void setStripeColor(int color) {
        buildStripe(color);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void setTextSize(float textSize) {
        super.setTextSize(textSize);
        shaderPaint.setTextSize(textSize);
        tintPaint.setTextSize(textSize);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Letter spacing is measured in ems, so a text size of 60 gives 0.04 em.
            shaderPaint.setLetterSpacing(textSize / 1500f);
            tintPaint.setLetterSpacing(textSize / 1500f);
        }

        // White shadow offset down and right by one twelfth of the text size.
        shaderPaint.setShadowLayer(6, textSize / 12f, textSize / 12f, Color.WHITE);
    }

    @Override
    protected void onFontChanged(Typeface typeface) {
        // Copies the typeface already set on paint, so the layered copies match the main text.
        shaderPaint.setTypeface(paint.getTypeface());
        tintPaint.setTypeface(paint.getTypeface());
    }

    @Override
    protected void onLayoutChanged(StaticLayout layout) {
        lines = new ArrayList<>();
        maxEnd = 0;

        for (int i = 0; i < layout.getLineCount(); i++) {
            if (layout.getLineStart(i) == layout.getLineEnd(i)) {
                continue;
            }

            CastLine line = new CastLine(layout, i, offset);
            lines.add(line);
            // The last character has the latest start, since starts never decrease within a line.
            long lineEnd = line.charStarts[line.text.length() - 1] + CastLine.charDuration;
            if (maxEnd < lineEnd)
                maxEnd = lineEnd;
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        long localTime = getLocalTime();

        // Stripes drift left by 1 px per 20 ms (integer division); preRotate makes them diagonal.
        shaderMatrix.setTranslate(-localTime / 20, 0);
        shaderMatrix.preRotate(-45);
        if (stripeShader != null)
            try {
                stripeShader.setLocalMatrix(shaderMatrix);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        canvas.drawColor(backgroundColor);

        // The exit phase begins maxEnd / 2 before duration; with maxEnd 652 it starts 326 ms
        // before the end.
        if (localTime > duration - maxEnd / delayScale) {
            long passedTime = localTime - duration + (long) (maxEnd / delayScale);

            for (CastLine line : lines) {
                for (int i = 0; i < line.text.length(); i++) {

                    // Each letter shrinks from full size to 0 over 200 ms, starting at half its
                    // entrance offset; a negative scale means the letter is already gone, and a
                    // scale above 1 means it has not started shrinking.
                    float scale = 1f - ((passedTime - line.charStarts[i] / delayScale) / CastLine.charDuration) * delayScale;
                    if (scale < 0) continue;
                    scale = scale > 1f ? 1f : scale;
                    drawLetter(canvas, line, i, scale);
                }
            }
        } else {
            for (CastLine line : lines) {
                for (int i = 0; i < line.text.length(); i++) {
                    // Starts are nondecreasing within a line, so the first letter that has not
                    // started ends the line.
                    if (localTime < line.charStarts[i]) {
                        break;
                    }

                    // The letter grows from 0 to full size over charDuration, 400 ms.
                    float scale = (localTime - line.charStarts[i]) / (float) CastLine.charDuration;
                    scale = scale > 1f ? 1f : scale;
                    drawLetter(canvas, line, i, scale);
                }
            }
        }
    }

    /**
     * Resizes all three paints on every call; the next drawLetter overwrites the sizes.
     */
    private void drawLetter(Canvas canvas, CastLine line, int index, float scale) {
        shaderPaint.setTextSize(textSize * scale);
        tintPaint.setTextSize(textSize * scale);
        paint.setTextSize(textSize * scale);

        float y = (line.top + line.bottom) / 2f;
        // At scale 0 the letter sits at its cell's horizontal center, and at scale 1 at its
        // laid-out x.
        float charCenterX = line.charX[index] + line.charWidths[index] / 2f * (1f - scale);
        // The baseline moves from the line's vertical middle to the real baseline as scale grows.
        float drawY = y + (line.baseline - y) * scale;
        String text = String.valueOf(line.text.charAt(index));
        // Drawn back to front: the striped copy with its shadow, a background-colored copy at the
        // same spot, then the plain letter 6 px left of both.
        canvas.drawText(text, charCenterX + 6, drawY, shaderPaint);
        canvas.drawText(text, charCenterX + 6, drawY, tintPaint);
        canvas.drawText(text, charCenterX, drawY, paint);
    }

    public static class CastLine extends Line {
        private static long stagger = 70;
        public static long charDuration = 400;
        public long[] charStarts;

        public CastLine(Layout layout, int lineIndex, PointF offset) {
            super(layout, lineIndex, offset);
            charStarts = new long[text.length()];

            // Lines start charDuration / 2 apart; subtracting stagger makes the first step land
            // exactly on that offset.
            long currentStart = lineIndex * charDuration / 2 - stagger;

            float tmp = text.length() - 1;
            float a = stagger / tmp / tmp;

            for (int i = 0; i < text.length(); i++) {
                currentStart = (long) (currentStart + (stagger - a * i * i));
                charStarts[i] = currentStart;
            }
        }
    }
}
