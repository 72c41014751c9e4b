/*
 * Reveals multi-line text through slanted strips: a layer holding the text has rectangles rotated
 * 30 degrees cut out of it, each rectangle shrinks to nothing in turn so the text shows, and in
 * the closing phase the strips widen again at double speed to hide it. onLayoutChanged derives
 * column count, timing and per-line delays from the text bounds. onDraw rebuilds maskPath every
 * frame through drawMaskColumn, then clears it from an offscreen layer filled by drawLines. A
 * faint offset shadow of each line fades in during the opening phase.
 */
package com.prilaren.indie.media.animtext;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

public class DaringTextView extends AnimateTextView {

    private List<DaringLine> daringLines;
    private List<MaskColumn> maskColumns;
    private float columnWidth;

    private long columnDuration;
    private long maskDuration;
    private long lineFadeDuration;

    /**
     * The drain phase runs this many times faster than the reveal and lasts maskDuration divided
     * by it.
     */
    private float speedFactor = 2;

    private Path maskPath;
    private Paint clearPaint;

    private int shadowColor;

    public DaringTextView(Context context) {
        super(context);
    }

    public DaringTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSetup() {
        clearPaint = new Paint();
        // CLEAR erases whatever the path covers, turning maskPath into holes in the text layer.
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        clearPaint.setStyle(Paint.Style.FILL);
        clearPaint.setColor(Color.WHITE);

        setShadowColor(Color.BLACK);
        padding = 10 * getResources().getDisplayMetrics().density;
    }

    @Override
    public void setColors(int[] colors) {
        this.colors = colors;
        if (colors != null && colors.length > 0) {
            setTextColor(colors[0]);
            // With one colour, 1 % 1 is 0, so the shadow takes the text colour.
            setShadowColor(colors[1 % colors.length]);
        }
    }

    public void setShadowColor(int shadowColor) {
        this.shadowColor = shadowColor;
    }

    @Override
    protected void onLayoutChanged(StaticLayout layout) {
        computeBounds(layout);
        maskPath = new Path();

        duration = 4000;
        // The diagonal of the bounds sets how far the columns reach, since the strips are drawn
        // rotated.
        float boundsLength = (float) Math.sqrt(bounds.width() * bounds.width() + bounds.height() * bounds.height());
        columnWidth = 40 * (getContext().getResources().getDisplayMetrics().density);
        int numColumns = (int) Math.ceil(boundsLength / columnWidth);
        // With 20 columns the factor sqrt(5/20) is 0.5, giving 150 ms between column starts and
        // 350 ms per column; 5 or fewer columns keep the full 300 and 700 ms.
        long columnDelay = (long) (300 * Math.sqrt(5.0 / Math.max(numColumns, 5)));
        columnDuration = (long) (700 * Math.sqrt(5.0 / Math.max(numColumns, 5)));

        maskColumns = new ArrayList<>();
        for (int i = 0; i < numColumns; i++) {
            MaskColumn column = new MaskColumn();
            column.delay = i * columnDelay;
            column.x = bounds.left + i * columnWidth;
            maskColumns.add(column);
        }
        // Time from the first column start to the last column finish: 19 × 150 + 350 = 3200 ms in
        // that example.
        maskDuration = (numColumns - 1) * columnDelay + columnDuration;
        // Line fades overlap by 20% and are sized so the last line finishes at half the mask
        // duration: for 2 lines, 1600 / 1.8 ≈ 888 ms per fade and 710 ms between starts.
        lineFadeDuration = (long) (maskDuration / 2 / (layout.getLineCount() * 0.8f + 0.2f));
        long lineDelay = (long) (lineFadeDuration * 0.8f);

        daringLines = new ArrayList<>();
        for (int i = 0; i < layout.getLineCount(); i++) {
            if (layout.getLineStart(i) == layout.getLineEnd(i)) {
                continue;
            }

            DaringLine daringLine = new DaringLine(layout, i, offset);
            // The delay uses the layout index, so a skipped empty line still keeps its slot in the
            // schedule.
            daringLine.delay = i * lineDelay;
            daringLines.add(daringLine);
        }
    }

    private void computeBounds(StaticLayout layout) {
        float minLeft = Integer.MAX_VALUE;
        float maxRight = 0;
        for (int i = 0; i < layout.getLineCount(); i++) {
            if (layout.getLineLeft(i) < minLeft) {
                minLeft = layout.getLineLeft(i);
            }
            if (layout.getLineRight(i) > maxRight) {
                maxRight = layout.getLineRight(i);
            }
        }

        // Text sits padding pixels in from the top left, and bounds are the union of line extents
        // shifted by that offset.
        offset = new PointF(padding, padding);
        bounds = new RectF(minLeft + offset.x, layout.getLineTop(0) + offset.y,
                maxRight + offset.x, layout.getLineBottom(layout.getLineCount() - 1) + offset.y);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        long localTime = getLocalTime();
        canvas.drawColor(backgroundColor);

        // Build the mask
        maskPath.reset();

        boolean inDrain = false;
        float alpha;
        float progress;
        // Drain begins maskDuration / speedFactor before the end; time is rebased to zero there,
        // and each column's delay and progress are scaled by speedFactor.
        if (localTime > duration - maskDuration / speedFactor) {
            inDrain = true;
            localTime = localTime - duration + (long) (maskDuration / speedFactor);
            for (MaskColumn column : maskColumns) {
                progress = ((localTime - column.delay / speedFactor) * 1f / columnDuration) * speedFactor;
                // Before a column's turn progress is 0, which gives width 0 and no strip; past 1
                // the strip grows wider than columnWidth, so neighbours overlap and cover the text
                // completely.
                progress = progress < 0 ? 0 : progress;
                drawMaskColumn(column, 1 - progress);
            }
        } else {
            // The shadow is drawn straight onto the canvas, outside the layer, so the mask never
            // clears it; its alpha rises to 34 over each line's fade.
            canvas.translate(-5, 10);
            this.paint.setColor(shadowColor);
            for (DaringLine line : daringLines) {
                if (localTime < line.delay) {
                    continue;
                }
                progress = (localTime - line.delay) * 1f / lineFadeDuration;
                progress = progress > 1 ? 1 : progress;
                alpha = progress;
                this.paint.setAlpha((int) (alpha * 17 * 2));
                canvas.drawText(line.text.toString(), line.charX[0], line.baseline, this.paint);
            }
            this.paint.setColor(textColor);
            this.paint.setAlpha(255);
            canvas.translate(5, -10);

            for (MaskColumn column : maskColumns) {
                progress = (localTime - column.delay) * 1f / columnDuration;
                // Finished columns add nothing, leaving that strip of text fully shown.
                if (progress > 1) {
                    continue;
                }
                drawMaskColumn(column, progress);
            }
        }

        // CLEAR only erases inside this offscreen layer, so the background drawn earlier survives
        // where strips are cut.
        canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);
        drawLines(canvas, inDrain);

        // Rotating after the text is drawn tilts only the mask strips.
        canvas.rotate(30);
        canvas.drawPath(maskPath, clearPaint);
        canvas.restore();
    }

    private void drawMaskColumn(MaskColumn column, float progress) {
        // The strip is centred on column.x with width columnWidth × (1 − progress): full width at
        // 0, nothing at 1.
        float left = column.x - columnWidth / 2 * (1 - progress);
        float right = column.x + columnWidth / 2 * (1 - progress);
        if (left < right) {
            // Each strip reaches from −screenWidth to screenWidth vertically, so its length does
            // not depend on the text height.
            maskPath.addRect(left, -screenWidth, right, screenWidth, Path.Direction.CW);
        }
    }

    private void drawLines(Canvas canvas, boolean withPadding) {
        // In the drain phase the shadow is drawn inside the layer at a fixed alpha of 34, so the
        // widening strips erase it along with the text.
        if (withPadding) {
            paint.setColor(shadowColor);
            paint.setAlpha(34);
            canvas.translate(-5, 10);
            for (Line line : daringLines) {
                canvas.drawText(line.text.toString(), line.charX[0], line.baseline, paint);
            }
            paint.setColor(textColor);
            canvas.translate(5, -10);
        }

        for (Line line : daringLines) {
            canvas.drawText(line.text.toString(), line.charX[0], line.baseline, paint);
        }
    }

    /**
     * One mask strip: its centre x and its start delay within the phase.
     */
    private static class MaskColumn {
        public float x;
        public long delay;
    }

    private static class DaringLine extends Line {

        public long delay;

        public DaringLine(Layout layout, int lineNumber, PointF offset) {
            super(layout, lineNumber, offset);
        }
    }

}
