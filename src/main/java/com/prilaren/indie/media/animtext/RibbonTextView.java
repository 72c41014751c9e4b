/*
 * Draws two stroked paths that trace a ribbon-like frame around the text block. The text then
 * unfolds from the block's horizontal centre line. Each path grows in three stages whose lengths
 * are diagonal, maxExtent and diagonal, and their sum is totalDuration. onLayoutChanged computes
 * all of this geometry from the layout and view width, using init for the line measurements.
 * onDraw advances the paths with eased time, draws the two halves of the text sliding apart from
 * the middle during the second half, and shows the finished frame and plain text after
 * totalDuration.
 */
package com.prilaren.indie.media.animtext;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import java.util.ArrayList;

public class RibbonTextView extends AnimateTextView {

    private ArrayList<RibbonLine> ribbonLines;
    private RibbonLine firstLine;
    private RibbonLine lastLine;
    /**
     * Kept so that init and onDraw can read the layout height and build extra lines.
     */
    private StaticLayout layout;
    /**
     * Stroke paint for the ribbon, 4 px wide, coloured like the text.
     */
    private Paint paint8;
    /**
     * Ribbon progress is measured in the same units as local time, so elapsed time compares
     * directly with this sum.
     */
    private float totalDuration;

    /**
     * Both paths are rebuilt from scratch on every frame.
     */
    private Path leftPath;
    private Path rightPath;
    private float leftSum = 0;
    private float rightSum = 0;

    private int halfCount;
    private float top;
    private float bottom;
    /**
     * The vertical centre of the text block; the text halves are clipped at it and the ribbon
     * corners are placed around it.
     */
    private float middle;
    private float firstOffset;

    /**
     * Widest line plus 200, capped at the view width; with a widest line of 500 and a width of
     * 1080 it is 700.
     */
    private float maxExtent;
    /**
     * Computed from the block height plus 60 and from maxExtent - 100; it sets how long each
     * slanted stage lasts.
     */
    private float diagonal;
    /**
     * Divisors chosen so that when step reaches diagonal, a slanted segment has moved exactly 50
     * px across and the block height plus 60 px vertically, landing on its corner.
     */
    private float slopeX;
    private float slopeY;

    public RibbonTextView(Context context) {
        super(context);
    }

    public RibbonTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSetup() {
        super.onSetup();
        // Sets the base padding to 40 dp converted to pixels.
        padding = 40 * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onLayoutChanged(StaticLayout layout) {
        // Must be stored before init, which may build a RibbonLine from it.
        this.layout = layout;
        ribbonLines = new ArrayList<>();
        for(int i=0; i<layout.getLineCount(); i++){
            if(layout.getLineStart(i) != layout.getLineEnd(i)) {
                ribbonLines.add(new RibbonLine(layout, i, offset));
            }
        }

        // init must run before diagonal and the slopes are computed, because they depend on
        // maxExtent.
        init();

        // Needs at least one non-empty line; otherwise get(0) throws IndexOutOfBoundsException.
        top = ribbonLines.get(0).top;
        bottom = ribbonLines.get(ribbonLines.size() - 1).bottom;
        middle = top + (bottom - top) / 2;

        paint8 = new Paint();
        paint8.setColor(paint.getColor());
        paint8.setStyle(Paint.Style.STROKE);
        paint8.setAntiAlias(true);
        paint8.setStrokeWidth(4);

        leftPath = new Path();
        rightPath = new Path();

        diagonal = (float) Math.sqrt(
                Math.pow((layout.getHeight()  + 60), 2) + Math.pow((viewWidth - (viewWidth - maxExtent + 100) / 2) -
                        ((viewWidth - maxExtent + 100) / 2), 2));

        // Stage one draws the slant, stage two the horizontal edge of length maxExtent, and stage
        // three the return slant.
        totalDuration = diagonal + maxExtent + diagonal;

        slopeX = diagonal / ((viewWidth - maxExtent + 100) / 2 - (viewWidth - maxExtent) / 2);
        slopeY = diagonal / (layout.getHeight() + 60);
    }

    private void init(){
        firstLine = ribbonLines.get(0);
        if(ribbonLines.size() == 1){
            lastLine = new RibbonLine(layout, 0, offset);
            lastLine.weight = 0;
        }else {
            lastLine = ribbonLines.get(1);
        }

        leftSum = 0;
        rightSum = 0;
        maxExtent = 0;
        for(int i=0; i < ribbonLines.size(); i++){
            // With three lines, index 0 counts toward leftSum and indices 1 and 2 toward rightSum.
            if(i < ribbonLines.size() / 2){
                leftSum += ribbonLines.get(i).weight;
            }else{
                rightSum += ribbonLines.get(i).weight;
            }

            if(maxExtent < ribbonLines.get(i).extent){
                maxExtent = ribbonLines.get(i).extent;
            }
        }

        firstLine.weight = leftSum;
        lastLine.weight = rightSum;

        halfCount = ribbonLines.size() / 2;
        firstOffset = firstLine.span;

        // The extra 200 leaves room beyond the text for the frame's horizontal edges.
        maxExtent = maxExtent + 200 ;
        if(maxExtent > viewWidth) maxExtent = viewWidth;
    }

    @Override
    public void setTextColor(int color) {
        super.setTextColor(color);
        // paint8 does not exist until the first layout, so a colour set earlier is picked up when
        // it copies the text paint.
        if(paint8 != null)
            paint8.setColor(color);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(backgroundColor);
        long time = getLocalTime();

        drawRibbon(canvas, time);

        // In the second half of the run, each copy of the text is drawn shifted by half the block
        // height times the remaining fraction. With a height of 200, totalDuration of 2000 and
        // time 1500, the shift is 100 * (1 - 500/1000) = 50.
        if(time / totalDuration > 0.5 && time <= totalDuration) {
            long timeDiff = (long) (time - totalDuration / 2);
            canvas.save();
            // The upper copy is pushed down and clipped above middle, and the lower copy is pushed
            // up and clipped below it, so the text opens outward from the centre line.
            canvas.clipRect(0, 0, viewWidth, middle);
            for(int i=0; i<ribbonLines.size(); i++) {
                canvas.drawText(ribbonLines.get(i).text.toString(), ribbonLines.get(i).charX[0],
                        ribbonLines.get(i).baseline + layout.getHeight() / 2 * (1 - (timeDiff / (totalDuration / 2))), paint);
            }
            canvas.restore();

            canvas.save();
            canvas.clipRect(0, middle, viewWidth, viewHeight);
            for(int i=0; i<ribbonLines.size(); i++) {
                canvas.drawText(ribbonLines.get(i).text.toString(), ribbonLines.get(i).charX[0],
                        ribbonLines.get(i).baseline - layout.getHeight() / 2 * (1 - (timeDiff / (totalDuration / 2))), paint);
            }
            canvas.restore();
        }else if(time / totalDuration > 1){
            for(int i=0; i<ribbonLines.size(); i++) {
                canvas.drawText(ribbonLines.get(i).text.toString(), ribbonLines.get(i).charX[0],
                        ribbonLines.get(i).baseline, paint);
            }
        }
    }

    private void drawRibbon(Canvas canvas, long time) {
        // After the animation, both paths are drawn complete: a slant, the full horizontal edge
        // and the return slant.
        if (time > totalDuration) {
            leftPath.reset();
            rightPath.reset();
            leftPath.moveTo((viewWidth - maxExtent + 100) / 2, middle + layout.getHeight() / 2 + 40);
            rightPath.moveTo(viewWidth - (viewWidth - maxExtent + 100) / 2, middle - layout.getHeight() / 2 - 40);
            leftPath.lineTo((viewWidth - maxExtent) / 2, middle - layout.getHeight() / 2 - 20);
            leftPath.lineTo(viewWidth - (viewWidth - maxExtent) / 2, middle - layout.getHeight() / 2 - 20);
            leftPath.lineTo(viewWidth - (viewWidth - maxExtent + 100) / 2, middle + layout.getHeight() / 2 + 40);
            rightPath.lineTo(viewWidth - (viewWidth - maxExtent) / 2, middle + layout.getHeight() / 2 + 20);
            rightPath.lineTo((viewWidth - maxExtent) / 2, middle + layout.getHeight() / 2 + 20);
            rightPath.lineTo((viewWidth - maxExtent + 100) / 2, middle - layout.getHeight() / 2 - 40);

            canvas.drawPath(leftPath, paint8);
            canvas.drawPath(rightPath, paint8);
        }else {
            // Easing maps time onto a distance along the three stages, which run for diagonal,
            // maxExtent and diagonal units.
            float step = easeInOutSine(time / totalDuration) * totalDuration;
            // Stage one: each path runs from its inner starting point toward an outer corner, the
            // left path up and left, the right path down and right.
            if (step <= diagonal) {
                leftPath.reset();
                rightPath.reset();
                leftPath.moveTo((viewWidth - maxExtent + 100) / 2, middle + layout.getHeight() / 2 + 40);
                rightPath.moveTo(viewWidth - (viewWidth - maxExtent + 100) / 2, middle - layout.getHeight() / 2 - 40);

                leftPath.lineTo((viewWidth - maxExtent + 100) / 2 - step / slopeX, middle + layout.getHeight() / 2 + 40 - step / slopeY);
                rightPath.lineTo(viewWidth - (viewWidth - maxExtent + 100) / 2 + step / slopeX, middle - layout.getHeight() / 2 - 40 + step / slopeY);

                canvas.drawPath(leftPath, paint8);
                canvas.drawPath(rightPath, paint8);
            } else if (step <= diagonal + maxExtent) {
                step = step - diagonal;
                leftPath.reset();
                rightPath.reset();
                leftPath.moveTo((viewWidth - maxExtent + 100) / 2, middle + layout.getHeight() / 2 + 40);
                rightPath.moveTo(viewWidth - (viewWidth - maxExtent + 100) / 2, middle - layout.getHeight() / 2 - 40);

                leftPath.lineTo((viewWidth - maxExtent) / 2, middle - layout.getHeight() / 2 - 20);
                leftPath.lineTo((viewWidth - maxExtent) / 2 + step, middle - layout.getHeight() / 2 - 20);

                rightPath.lineTo(viewWidth - (viewWidth - maxExtent) / 2, middle + layout.getHeight() / 2 + 20);
                rightPath.lineTo(viewWidth - (viewWidth - maxExtent) / 2 - step, middle + layout.getHeight() / 2 + 20);

                canvas.drawPath(leftPath, paint8);
                canvas.drawPath(rightPath, paint8);
            } else {
                step = step - diagonal - maxExtent;
                leftPath.reset();
                rightPath.reset();
                leftPath.moveTo((viewWidth - maxExtent + 100) / 2, middle + layout.getHeight() / 2 + 40);
                rightPath.moveTo(viewWidth - (viewWidth - maxExtent + 100) / 2, middle - layout.getHeight() / 2 - 40);

                leftPath.lineTo((viewWidth - maxExtent) / 2, middle - layout.getHeight() / 2 - 20);
                leftPath.lineTo(viewWidth - (viewWidth - maxExtent) / 2, middle - layout.getHeight() / 2 - 20);
                // At step equal to diagonal, this point reaches the inner starting point at the
                // opposite side, matching the final frame.
                leftPath.lineTo(viewWidth - (viewWidth - maxExtent) / 2 - step / slopeX, middle - layout.getHeight() / 2 - 20 + step / slopeY);

                rightPath.lineTo(viewWidth - (viewWidth - maxExtent) / 2, middle + layout.getHeight() / 2 + 20);
                rightPath.lineTo((viewWidth - maxExtent) / 2, middle + layout.getHeight() / 2 + 20);
                rightPath.lineTo((viewWidth - maxExtent) / 2 + step / slopeX, middle + layout.getHeight() / 2 + 20 - step / slopeY);

                canvas.drawPath(leftPath, paint8);
                canvas.drawPath(rightPath, paint8);
            }
        }
    }


    /**
     * A laid-out line with its height (weight), its ink width from the first character's left edge
     * to the last character's right edge (extent), and its vertical span.
     */
    public static class RibbonLine extends Line{
        private float weight;
        private float extent;
        private float span;
        public RibbonLine(Layout layout, int lineIndex, PointF offset) {
            super(layout, lineIndex, offset);
            weight = descent - ascent;
            // The text must be non-empty so that the last index is valid.
            extent = charX[text.length() -1] + charWidths[text.length() -1] - charX[0];
            span = bottom - top;
        }
    }
}
