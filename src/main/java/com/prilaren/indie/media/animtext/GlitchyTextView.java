/*
 * Renders a glitch effect: each line is drawn as red, green and blue copies at offsets that change
 * every 60 ms, then overdrawn in white through a scrolling scanline texture. init builds a striped
 * bitmap and wraps it in a repeating BitmapShader. onDraw shifts that shader down by the elapsed
 * milliseconds each frame and briefly skews the canvas between 1500 and 1600 ms. Because init
 * needs viewWidth for the bitmap width, it runs from onLayoutChanged.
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
import android.text.StaticLayout;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class GlitchyTextView extends AnimateTextView {

    private List<Line> lines;

    private BitmapShader shader;
    private Bitmap shaderBitmap;

    private Matrix skewMatrix = new Matrix();
    private Matrix translateMatrix = new Matrix();


    public GlitchyTextView(Context context) {
        super(context);
    }

    public GlitchyTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    protected void onLayoutChanged(StaticLayout layout) {
        lines = new ArrayList<>();
        for (int l = 0; l < layout.getLineCount(); l++) {
            if (layout.getLineStart(l) == layout.getLineEnd(l)) continue;
            lines.add(new Line(layout, l, offset));
        }

        init();
    }

    private void init() {
        Paint shaderPaint = new Paint();

        shaderPaint.setStyle(Paint.Style.FILL);

        // Reuses the existing bitmap unless it is missing or recycled, so its width is fixed the
        // first time it is created.
        if (shaderBitmap == null || shaderBitmap.isRecycled()) {
            shaderBitmap = Bitmap.createBitmap((int) viewWidth, 300, Bitmap.Config.ARGB_8888);
        }
        Canvas c = new Canvas(shaderBitmap);
        c.drawColor(Color.WHITE);
        shaderPaint.setColor(Color.BLACK);
        // A three-pixel black band on white. With REPEAT tiling, one band falls every 300 px.
        c.drawRect(0, 1, (int) viewWidth, 4, shaderPaint);

        shader = new BitmapShader(shaderBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.BLACK);
        long t = getLocalTime();
        // Moves the scanlines down one pixel per millisecond of local time.
        translateMatrix.setTranslate(0, t);
        shader.setLocalMatrix(translateMatrix);
        for (Line line : lines) {

            // Steps through the five offsets every 60 ms. Green and blue are one and two steps
            // ahead, so the three copies never coincide. At t = 250, d is 4: red at (4, −4), green
            // at (0, 0), blue at (−4, 4).
            long d = (t / 60) % 5;
            // Skews left for 1500–1550 ms and right for 1550–1600 ms. At exactly 1550 neither
            // range matches.
            if (t > 1500 && t < 1550) {
                skewMatrix.setSkew(-0.20f, 0.0f);
            }
            if (t > 1550 && t < 1600) {
                skewMatrix.setSkew(0.20f, 0.0f);
            }
            canvas.save();
            canvas.concat(skewMatrix);
            drawOffsetText(canvas, Color.RED, d, line);
            drawOffsetText(canvas, Color.GREEN, (d + 1) % 5, line);
            drawOffsetText(canvas, Color.BLUE, (d + 2) % 5, line);

            // The shader supplies the striped fill for this pass and is cleared straight after, so
            // the next line's coloured copies draw plainly.
            paint.setColor(Color.WHITE);
            paint.setShader(shader);
            canvas.drawText(line.text.toString(), line.charX[0], line.baseline, paint);
            paint.setShader(null);
            canvas.restore();
            // Resetting keeps the skew from carrying into frames outside the two windows.
            skewMatrix.reset();
        }
    }

    public void drawOffsetText(Canvas canvas, int color, long d, Line line) {
        paint.setColor(color);
        // Offsets 0 to 4 map to centre, down-left, up-left, down-right and up-right by 4 px; any
        // other value draws nothing.
        if (d == 0) {
            canvas.save();
            canvas.drawText(line.text.toString(), line.charX[0], line.baseline, paint);
            canvas.restore();
        } else if (d == 1) {
            canvas.save();
            canvas.translate(-4, 4);
            canvas.drawText(line.text.toString(), line.charX[0], line.baseline, paint);
            canvas.restore();
        } else if (d == 2) {
            canvas.save();
            canvas.translate(-4, -4);
            canvas.drawText(line.text.toString(), line.charX[0], line.baseline, paint);
            canvas.restore();
        } else if (d == 3) {
            canvas.save();
            canvas.translate(4, 4);
            canvas.drawText(line.text.toString(), line.charX[0], line.baseline, paint);
            canvas.restore();
        } else if (d == 4) {
            canvas.save();
            canvas.translate(4, -4);
            canvas.drawText(line.text.toString(), line.charX[0], line.baseline, paint);
            canvas.restore();
        }
    }
}
