/*
 * Animates a logo bitmap beside the text: the logo grows in, slides from about three quarters of
 * the view width to the left edge, and the text lines slide out from behind it into their laid-out
 * places. init loads and downscales the logo, and the logo's width sets padding, which
 * onLayoutChanged uses to lay out the text and build SocialLine records. onDraw chooses a phase
 * from the local time: 0–80 ms grow, 80–160 ms hold, 160–2660 ms slide, then a static final frame.
 */
package com.prilaren.indie.media.animtext;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class SocialTextView extends AnimateTextView {

    /**
     * Rebuilt on every layout change; empty layout lines are skipped.
     */
    private List<SocialLine> lines;
    /**
     * Cap in pixels for the logo's sides; onSetup resets it to 128 and setSize derives it from the
     * text size.
     */
    private float bitmapMaxSize = 128;
    private Bitmap bitmap;
    private float bitmapWidth;
    /**
     * Logo width plus 10; half of it becomes padding.
     */
    private float lineWidth;
    private Matrix matrix;

    public SocialTextView(Context context) {
        super(context);
    }

    public SocialTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSetup() {
        super.onSetup();
        // Restores the default cap before init so an earlier setSize value does not carry over.
        bitmapMaxSize = 128;
        init();
        padding = lineWidth / 2;
    }

    @Override
    public void setSize(float textSize) {
        super.setSize(textSize);
        // Cap is a quarter of the text size, but at least 40: textSize 100 gives 25, raised to 40;
        // textSize 240 gives 60.
        bitmapMaxSize = textSize / 4;
        bitmapMaxSize = Math.max(40, bitmapMaxSize);
        // Because the logo is already loaded, init only shrinks it further and never enlarges it
        // when the cap grows.
        init();
        this.padding = lineWidth / 2;
    }

    @Override
    protected void onLayoutChanged(StaticLayout layout) {
        // Text is laid out inside the padding on both sides, clamped to zero width for narrow
        // views.
        int contentWidth = Math.max(0, (int) (this.viewWidth - this.padding * 2));
        StaticLayout layout2 = new StaticLayout(text, paint, contentWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
        // Height of the whole block, from the top of the first line to the bottom of the last,
        // used to centre it vertically.
        int totalHeight = layout2.getLineBottom(layout2.getLineCount() - 1)
                - layout2.getLineTop(0);
        // Scans all lines for the leftmost and rightmost extents so bounds covers the union of the
        // lines.
        float minLeft = Integer.MAX_VALUE;
        float maxRight = 0;
        for (int i = 0; i < layout2.getLineCount(); i++) {
            if (layout2.getLineLeft(i) < minLeft) {
                minLeft = layout2.getLineLeft(i);
            }
            if (layout2.getLineRight(i) > maxRight) {
                maxRight = layout2.getLineRight(i);
            }
        }
        // Text starts two paddings from the left, leaving room for the logo that ends at the left
        // edge.
        offset = new PointF(this.padding * 2, this.viewHeight / 2f - totalHeight / 2);
        bounds = new RectF(minLeft + offset.x,
                layout2.getLineTop(0) + offset.y,
                maxRight + offset.x,
                layout2.getLineBottom(layout2.getLineCount() - 1) + offset.y);
        createLines(layout2);
    }

    private void createLines(StaticLayout textLayout) {
        lines = new ArrayList<>();
        for (int i = 0; i < textLayout.getLineCount(); i++) {
            // Lines with no characters produce no SocialLine, so onDraw never sees an empty line.
            if (textLayout.getLineStart(i) == textLayout.getLineEnd(i)) {
                continue;
            }
            SocialLine line = new SocialLine(textLayout, i, offset);
            lines.add(line);
        }
    }

    private void init() {
        matrix = new Matrix();
        // The asset is read only once; later calls reuse the already decoded bitmap.
        if (bitmap == null) {
            if (label == null || label.equals("")) {
                label = "text/img/logo_4.png";
            }
            setBitmap(label);
        }
        // Scales only when a side exceeds the cap; smaller logos keep their size.
        if (bitmap != null && (bitmap.getWidth() > bitmapMaxSize || bitmap.getHeight() > bitmapMaxSize)) {
            bitmap = scaleBitmap(bitmap);
        }
        bitmapWidth = bitmap == null ? 0 : bitmap.getWidth();
        lineWidth = bitmapWidth + 10;
        // Fixed total length in milliseconds, applied on every setup and size change.
        this.duration = 5000;
    }

    private void setBitmap(String asset) {
        // Cleared first so a failed open or decode leaves bitmap null, which onDraw treats as
        // nothing to draw.
        this.bitmap = null;
        try {
            InputStream in = getContext().getAssets().open(asset);
            this.bitmap = BitmapFactory.decodeStream(in);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private Bitmap scaleBitmap(Bitmap origin) {
        float maxLength = this.bitmapMaxSize;
        int height = origin.getHeight();
        int width = origin.getWidth();
        float scaleWidth;
        float scaleHeight;
        // Sets the shorter side to the cap and scales the longer one proportionally, truncated to
        // an integer. Example: 200×100 with cap 40 gives height 40 and width (int)(200·40/100)=80,
        // so both factors are 0.4.
        if (width > height) {
            scaleHeight = maxLength;
            scaleWidth = (int) (width * maxLength / height);
        } else {
            scaleWidth = maxLength;
            scaleHeight = (int) (height * maxLength / width);

        }
        scaleWidth = scaleWidth / width;
        scaleHeight = scaleHeight / height;
        Matrix transform = new Matrix();
        transform.postScale(scaleWidth, scaleHeight);
        return Bitmap.createBitmap(origin, 0, 0, width, height, transform, false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(backgroundColor);
        // Without a usable logo the frame shows only the background, with no text.
        if(bitmap == null || bitmap.isRecycled()) {
            return;
        }
        long time = getLocalTime();
        if (time < 80) {
            // Scale rises linearly from 0.5 at 0 ms to 1 at 80 ms.
            float scale = 0.5f + 0.5f * time / 80;
            matrix.setScale(scale, scale);
            // The logo's left edge moves from 0.5 to 0.25 of its width right of (0.75·viewWidth −
            // bitmapWidth).
            matrix.postTranslate(this.viewWidth * 0.75f - bitmapWidth + 0.5f * bitmapWidth * (1 - time * 0.5f / 80)
                    , this.viewHeight / 2f - bitmap.getHeight() / 2 * scale);
            canvas.drawBitmap(bitmap, matrix, paint);
        } else if(time < 160) {
            // Holds the position reached at 80 ms, a quarter of the logo width right of the start
            // point.
            matrix.setTranslate(getWidth()*0.75f - bitmapWidth + 0.5f * bitmapWidth * 0.5f
                    , getHeight()/2 - bitmap.getHeight()/2);
            canvas.drawBitmap(bitmap, matrix, paint);
        } else if(time < 160 + 2500) {

            // For the first 1700 ms of the slide the logo eases from 0.75·width − bitmapWidth to x
            // = 0.
            if(time < 80 + 80 + 1700) {
                matrix.setTranslate((getWidth()*0.75f - bitmapWidth)
                                        * (1 - easeOutPower((time - 80 - 80) / 1700f, 2.5f))
                        , getHeight()/2 - bitmap.getHeight()/2);
                canvas.drawBitmap(bitmap, matrix, paint);
                canvas.save();
                // Clips to the area right of the moving logo so text appears to come out from
                // behind it.
                canvas.clipRect(bitmapWidth + (getWidth()*0.75f-bitmapWidth)*(1 - easeOutPower((time - 80 - 80) / 1700f, 2.5f))
                        , 0, getWidth(), getHeight());
            } else {
                matrix.setTranslate(0, getHeight()/2 - bitmap.getHeight()/2);
                canvas.drawBitmap(bitmap, matrix, paint);
                // Saved without a clip so the restore below stays balanced in both branches.
                canvas.save();
            }
            for(SocialLine line : lines) {
                // Each line starts with its right edge near three quarters of the width, shifted
                // left by its random offset, and eases to its laid-out x over 2500 ms.
                float x = getWidth()*0.75f - line.textWidth - line.randomOffset;
                canvas.drawText(line.text.toString(), x - (x - line.charX[0]) * easeOutPower((time-80-80)/2500f, 2.5f), line.baseline, paint);
            }
            canvas.restore();
        } else {
            matrix.setTranslate(0, getHeight()/2 - bitmap.getHeight()/2);
            canvas.drawBitmap(bitmap, matrix, paint);
            for(SocialLine line : lines) {
                canvas.drawText(line.text.toString(), line.charX[0], line.baseline, paint);
            }

        }
    }

    /**
     * Adds the line's visible width and a per-line random stagger used by the slide.
     */
    public static class SocialLine extends Line {

        private float textWidth;
        private float randomOffset;

        public SocialLine(Layout layout, int line, PointF offset) {
            super(layout, line, offset);
            // A trailing space is left out, so the width runs from the first character's left edge
            // to the right edge of the last non-space character.
            if(text.charAt(text.length() - 1) == ' ') {
                textWidth = charX[charX.length - 2] + charWidths[charX.length - 2] - charX[0];
            } else {
                textWidth = charX[charX.length - 1] + charWidths[charX.length - 1] - charX[0];
            }
            // Between 0 and 20 pixels, chosen again each time the lines are rebuilt.
            randomOffset = (float) Math.random() * 20;
        }
    }
}
