/*
 * Draws text with a funnel image under its last line, both bobbing together in 550 ms cycles.
 * onSetup loads the image from the app assets, setTextColor recolours it, and onLayoutChanged
 * sizes the view and image scale from the layout before init fixes the cycle timings and duration.
 * onDraw alternates between even cycles, where the bounce amount rises, and odd ones, where it
 * falls.
 */
package com.prilaren.indie.media.animtext;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.text.StaticLayout;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class FunnelTextView extends AnimateTextView {
    /**
     * Loaded in onSetup and replaced by a tinted copy on each text colour change; layout and
     * drawing read its size, so it must be loaded before onLayoutChanged.
     */
    private Bitmap funnelBitmap;

    private ArrayList<Line> lines;
    private float totalHeight;
    /**
     * A sixth of the text height; scale makes the funnel image that tall.
     */
    private float segmentHeight;
    private float scale;

    private Matrix matrix;
    //Funnel dropping
    private float phaseDuration;
    private float holdDuration;
    private float cycleDuration;

    public FunnelTextView(Context context) {
        super(context);
    }

    public FunnelTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSetup() {
        getBitmap();
    }

    @Override
    protected void onLayoutChanged(StaticLayout layout) {
        // A square screen-width size is set first, then replaced below by the text width plus
        // padding and the text height plus funnel space.
        viewWidth = getResources().getDisplayMetrics().widthPixels;
        viewHeight = viewWidth;

        // Widest horizontal extent over all lines, empty ones included: xL is the smallest line
        // left, xR the largest line right.
        float xL = Integer.MAX_VALUE;
        float xR = 0;
        for (int i = 0; i < layout.getLineCount(); i++) {
            if (layout.getLineLeft(i) < xL) {
                xL = layout.getLineLeft(i);
            }
            if (layout.getLineRight(i) > xR) {
                xR = layout.getLineRight(i);
            }
        }

        segmentHeight = layout.getHeight() / 6f;
        scale = segmentHeight / funnelBitmap.getHeight();

        viewWidth = xR - xL + padding * 2;
        // Extra height for the funnel added to the layout height; offset pushes the text down by 5
        // percent of the unscaled image height.
        initialPadding = funnelBitmap.getHeight() * (scale + 0.05f);
        viewHeight = layout.getHeight() + initialPadding;

        offset = new PointF(padding, funnelBitmap.getHeight() * 0.05f);
        bounds = new RectF(xL + offset.x, layout.getLineTop(0) + offset.y, xR + offset.x,
                layout.getLineBottom(layout.getLineCount() - 1) + offset.y);

        lines = new ArrayList<>();
        for (int i = 0; i < layout.getLineCount(); i++) {
            if (layout.getLineStart(i) != layout.getLineEnd(i)) {
                lines.add(new Line(layout, i, offset));
            }
        }
        matrix = new Matrix();
        init();
    }

    private void init() {
        // Recomputes the height from the first kept line's top to the last one's bottom, replacing
        // the layout-based values; needs at least one non-empty line.
        totalHeight = lines.get(lines.size() - 1).bottom - lines.get(0).top;
        segmentHeight = totalHeight / 6f;
        scale = segmentHeight / funnelBitmap.getHeight();

        // 漏斗掉落
        phaseDuration = 150;
        holdDuration = 400;
        cycleDuration = phaseDuration + holdDuration;

        // Ten cycles of 550 ms, so 5500 ms.
        duration = (long) (cycleDuration * 10);
    }

    private void getBitmap() {
        // 获取funnel图片
        funnelBitmap = null;
        try {
            // If the asset cannot be opened, the stack trace is printed and funnelBitmap stays
            // null.
            InputStream is = getContext().getAssets().open("text/img/funnel.png");
            funnelBitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setTextColor(int textColor) {
        super.setTextColor(textColor);
        // 修改funnel颜色
        funnelBitmap = tintBitmap(funnelBitmap, textColor);
    }

    public static Bitmap tintBitmap(Bitmap inBitmap, int tintColor) {
        if (inBitmap == null) {
            return null;
        }
        // Draws into a new bitmap of the same size and config; the input bitmap is left unchanged.
        Bitmap outBitmap = Bitmap.createBitmap(inBitmap.getWidth(), inBitmap.getHeight(), inBitmap.getConfig());
        Canvas canvas = new Canvas(outBitmap);
        Paint paint = new Paint();
        // SRC_IN keeps each pixel's alpha from the image and takes the colour from tintColor, so
        // the funnel becomes a solid shape in that colour and re-tinting a tinted copy works the
        // same.
        PorterDuffColorFilter filter = new PorterDuffColorFilter(tintColor,     PorterDuff.Mode.SRC_IN);
        paint.setColorFilter(filter);
        canvas.drawBitmap(inBitmap, 0, 0, paint);
        return outBitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float gT = getLocalTime();
        // 漏斗掉落
        if ((gT / cycleDuration) % 2 < 1) {
            float factor = (gT % cycleDuration <= phaseDuration ? gT % cycleDuration / phaseDuration : 1) * 0.05f;
            matrix.setScale(scale + factor, scale + factor);
            // The image grows by factor over its base scale and stays centred on the view width;
            // its top and the text baselines both rise by factor times the unscaled image height.
            matrix.postTranslate(getWidth() / 2 - funnelBitmap.getWidth() * (scale + factor) / 2, lines.get(lines.size() - 1).bottom - funnelBitmap.getHeight() * factor);
            canvas.drawBitmap(funnelBitmap, matrix, paint);
            for (Line line : lines) {
                canvas.drawText(line.text.toString(), line.charX[0], line.baseline - funnelBitmap.getHeight() * factor, paint);
            }
        } else {
            // Mirror of the rising branch, returning to factor 0 after 150 ms and holding there.
            float factor = (1 - (gT % cycleDuration <= phaseDuration ? gT % cycleDuration / phaseDuration : 1)) * 0.05f;
            matrix.setScale(scale + factor, scale + factor);
            matrix.postTranslate(getWidth() / 2 - funnelBitmap.getWidth() * (scale + factor) / 2, lines.get(lines.size() - 1).bottom - funnelBitmap.getHeight() * factor);
            canvas.drawBitmap(funnelBitmap, matrix, paint);
            for (Line line : lines) {
                canvas.drawText(line.text.toString(), line.charX[0], line.baseline - funnelBitmap.getHeight() * factor, paint);
            }
        }
    }
}
