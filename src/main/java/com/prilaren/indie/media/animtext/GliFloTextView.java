/*
 * Draws each non-empty line three times, in red, green and blue, with PorterDuff ADD blending, so
 * overlapping channels sum towards white while misaligned edges show coloured fringes. Each copy
 * bobs vertically on its own phase-shifted sine of time and sits at a fixed horizontal offset of
 * −1, 0 or +1 px. On Lollipop and later the passes go into an offscreen layer via saveLayer, so
 * the additive blending composites there; older versions only save the canvas.
 */
package com.prilaren.indie.media.animtext;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;
import android.os.Build;
import android.text.StaticLayout;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class GliFloTextView extends AnimateTextView {

    private Xfermode addXfermode = new PorterDuffXfermode(PorterDuff.Mode.ADD);
    private Matrix matrix = new Matrix();
    private Paint layerPaint;

    private List<Line> lines;

    public GliFloTextView(Context context) {
        super(context);
    }

    public GliFloTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    protected void onLayoutChanged(StaticLayout layout) {
        lines = new ArrayList<>();
        for (int l = 0; l < layout.getLineCount(); l++) {
            if (layout.getLineStart(l) == layout.getLineEnd(l)) continue;
            lines.add(new Line(layout, l, offset));

        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(backgroundColor);
        // Dividing by 1.8 slows the wobble relative to the clock.
        long t = (long) (getLocalTime() / 1.8);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            canvas.save();
        } else {
            canvas.saveLayer(0, 0, getWidth(), getHeight(), layerPaint);
        }
        // 0.017453… converts degrees to radians, and the 0.7 factor slows the angular rate. At t =
        // 0, red is sin(0.733) × 3 ≈ 2.0 px, green sin(3.665) × 3 = −1.5 px, and blue sin(2.199) ×
        // 3 ≈ 2.4 px.
        final double factor = 0.7;
        for (Line line : lines) {
            paint.setXfermode(addXfermode);
            // phase-shifted sine waves (in degrees) for each colour channel
            float d = (float) Math.sin((float) ((t + 60) * 0.017453292519943295) * factor);
            float r = (d * 3.0F);
            canvas.save();
            paint.setColor(Color.RED);
            // Alpha must be set after setColor, because setColor replaces the alpha with the
            // colour's own.
            paint.setAlpha(204);
            canvas.translate(-1, r);
            canvas.drawText(line.text.toString(), line.charX[0], line.baseline, paint);
            canvas.restore();
            d = (float) Math.sin((float) ((t + 300) * 0.017453292519943295) * factor);
            float g = (d * 3.0F);
            canvas.save();
            paint.setColor(Color.GREEN);
            paint.setAlpha(216);
            canvas.translate(0, g);
            canvas.drawText(line.text.toString(), line.charX[0], line.baseline, paint);
            canvas.restore();
            d = (float) Math.sin((float) ((t + 180) * 0.017453292519943295) * factor);
            float b = (d * 3.0F);
            canvas.save();
            paint.setColor(Color.BLUE);
            paint.setAlpha(204);
            canvas.translate(1, b);
            canvas.drawText(line.text.toString(), line.charX[0], line.baseline, paint);
            canvas.restore();
        }

        // Balances the save or saveLayer above; on the layer path this composites the additive
        // result onto the view.
        canvas.restore();
    }
}
