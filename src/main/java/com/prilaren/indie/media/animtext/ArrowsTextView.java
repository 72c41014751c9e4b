/*
 * Draws an arrow-shaped outline around a block of text, tracing it at 10 px per ms and then
 * filling it. Once filled, the arrow and the characters sway sideways while each character slides
 * up into place, one after another. onLayoutChanged sizes the view from a layout wrapped at screen
 * width and sets the outline's corner coordinates. It then calls init to turn those coordinates
 * into segment lengths and buildChars to give each character a start time 50 ms after the previous
 * one. The duration is computed last because it needs the results of both calls. onDraw reads the
 * local time and passes it to drawArrows and drawChars, which rebuild the shared path and read the
 * stored per-character timings on every frame.
 */
package com.prilaren.indie.media.animtext;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class ArrowsTextView extends AnimateTextView {

    /**
     * Outline geometry in view coordinates: startX is the body's left edge, textTop and textBottom
     * bound the text with a 10 px margin, and rightX is where the head begins. sideLength is how
     * far the head's barbs reach above and below the body, and arcOffset is how far the tip lies
     * to the right of rightX.
     */
    private float startX;
    private float textTop;
    private float textBottom;
    private float rightX;
    private float sideLength;
    private float arcOffset;

    /**
     * Segment lengths set by init. drawArrows divides running sums of them by 10 to get the time
     * at which each segment is complete. arcLength is the straight diagonal from a barb to the
     * tip.
     */
    private float verticalLength;
    private float horizontalLength;
    private float arcLength;
    private Path path;

    private List<Line> lines;
    private List<MyChar> chars;

    private float totalLength;

    /**
     * Character timing in ms: nextCharStart is the next start time to hand out and ends one step
     * past the last character's start, charStep spaces consecutive characters, and charDuration is
     * the length of each slide-up.
     */
    private int nextCharStart;
    private int charStep;
    private int charDuration;
    private Paint paint2;


    public ArrowsTextView(Context context) {
        super(context);
    }

    public ArrowsTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSetup() {
        super.onSetup();
        // Padding is 60 dp in pixels; later code subtracts 30 px from it to cap the vertical
        // padding and the barb length.
        padding = 60f * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onLayoutChanged(StaticLayout staticLayout) {
        viewWidth = getResources().getDisplayMetrics().widthPixels;
        viewHeight = viewWidth;
        // The layout passed in is replaced by one wrapped at screen width with no extra line
        // spacing, so every measurement below comes from this layout.
        staticLayout = new StaticLayout(text, paint, (int) viewWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);

        // Starting left at Integer.MAX_VALUE and right at 0 lets the first line set both; the loop
        // then widens them to span every line.
        float left = Integer.MAX_VALUE;
        float right = 0;
        for (int i = 0; i < staticLayout.getLineCount(); i++) {
            if (staticLayout.getLineLeft(i) < left) {
                left = staticLayout.getLineLeft(i);
            }
            if (staticLayout.getLineRight(i) > right) {
                right = staticLayout.getLineRight(i);
            }
        }
        // The width fits the widest line plus padding on both sides and a fixed 100 px.
        viewWidth = right - left + padding * 2 + 100;

        // Vertical padding is the smaller of half the text height and padding - 30, plus one
        // first-line height. For text 200 px tall, padding 120 and a 100 px first line, that is
        // min(100, 90) + 100 = 190, so viewHeight = 580.
        initialPadding = staticLayout.getHeight() / 2 < padding - 30 ? staticLayout.getHeight() / 2 : padding - 30;

        initialPadding += staticLayout.getLineBottom(0) - staticLayout.getLineTop(0);

        viewHeight = staticLayout.getHeight() + initialPadding * 2;

        // Text is drawn 20 px from the left and initialPadding from the top; bounds is the text
        // rectangle shifted by the same offset.
        offset = new PointF(20, initialPadding);
        // 文字的 bounds
        bounds = new RectF(left + offset.x, staticLayout.getLineTop(0) + offset.y, right + offset.x, staticLayout.getLineBottom(staticLayout.getLineCount() - 1) + offset.y);

        lines = new ArrayList<>();
        chars = new ArrayList<>();
        // The first character starts at 500 ms and each following one 50 ms later, so character k
        // starts at 500 + 50k.
        nextCharStart = 500;
        charStep = 50;
        charDuration = 80;

        for (int i = 0; i < staticLayout.getLineCount(); i++) {
            if (staticLayout.getLineStart(i) == staticLayout.getLineEnd(i)) {
                continue;
            }
            Line line = new Line(staticLayout, i, offset);
            lines.add(line);

            if (i == 0) {
                textTop = lines.get(0).top - 10;
            }
            // Overwritten on every non-empty line, so it ends at the last one.
            textBottom = line.bottom + 10;
        }
        startX = 5;
        // The body starts 5 px from the left edge and the head starts 20 px right of textWidth.
        rightX = textWidth + 20;
        // Barbs extend min(half the outline height, padding - 30); with a 100 px tall outline and
        // padding 120 that is 50 px.
        sideLength = (textBottom - textTop) / 2 < padding - 30 ? (textBottom - textTop) / 2 : padding - 30;
        // The tip sits 1.5 × padding right of rightX, e.g. 180 px with padding 120.
        arcOffset = padding * 2 / 4f * 3;
        path = new Path();
        paint2 = new Paint();
        paint2.setStyle(Paint.Style.STROKE);
        paint2.setStrokeWidth(3);
        paint2.setColor(0xFF1BACFA);
        // init must run after the geometry above is set and before the duration below, which needs
        // totalLength.
        init();

        buildChars(staticLayout);

        // The duration covers the last character's start plus one step, a 2 s hold, and the trace
        // time at 10 px per ms. With 10 characters and totalLength 1200 that is 1000 + 50 + 2000 +
        // 120 = 3170 ms.
        duration = (long) (nextCharStart + charStep + 2000 + totalLength / 10f);
    }

    private void init() {

        verticalLength = (textBottom - textTop);
        horizontalLength = (rightX - startX);
        // Each diagonal runs from a barb end at textBottom + sideLength to the tip at mid-height,
        // so its vertical run is sideLength plus half the outline height. With sideLength 50,
        // height 100 and arcOffset 180 it is sqrt(180² + 100²) ≈ 205.9.
        arcLength = (float) Math.sqrt(Math.pow(arcOffset, 2) + Math.pow(sideLength + (textBottom - textTop) / 2, 2));
        // This is the perimeter of the closed arrow: left edge, bottom and top edges, two barb
        // stubs and two diagonals.
        totalLength = verticalLength + horizontalLength * 2 + sideLength * 2 + arcLength * 2;
    }

    private void buildChars(StaticLayout staticLayout) {
        for (int i = 0; i < staticLayout.getLineCount(); i++) {
            if (staticLayout.getLineStart(i) == staticLayout.getLineEnd(i)) {
                continue;
            }
            Line line = new Line(staticLayout, i, offset);
            lines.add(line);


            // Characters within a line get consecutive start times and lines follow one another,
            // so the reveal runs in reading order across the whole text. The line's ascent is
            // passed as MyChar's height parameter.
            for (int j = 0; j < line.endIndex - line.startIndex; j++) {
                MyChar aChar = new MyChar(line.text.charAt(j), line.charX[j], line.top,
                        line.charX[j] + line.charWidths[j],
                        line.bottom, line.baseline, line.ascent);
                aChar.setStartTime(nextCharStart);
                nextCharStart += charStep;
                chars.add(aChar);
            }


        }
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(backgroundColor);
        long localTime = getLocalTime();


        // Characters and sway begin only after the outline is fully traced, the same moment
        // drawArrows switches to fill. A character whose 80 ms window ended before then simply
        // appears at once.
        if (localTime > totalLength / 10f) {
            // Time is split into 400 ms halves: odd halves shift the drawing right by (t % 400) /
            // 4 px and even halves shift it back, so it sways between 0 and 100 px over 800 ms.
            // For example, t = 1500 is half 3, shifted 300 / 4 = 75 px.
            if (localTime / 400 % 2 == 1) {
                canvas.save();
                canvas.translate(localTime % 400 / 4, 0);
                drawArrows(localTime, canvas);
                drawChars(localTime, canvas);
                canvas.restore();

            } else {
                canvas.save();
                canvas.translate((400 - localTime % 400) / 4, 0);
                drawArrows(localTime, canvas);
                drawChars(localTime, canvas);
                canvas.restore();

            }
        } else {
            // While the outline is being traced, only the outline is drawn and it does not move.
            drawArrows(localTime, canvas);
        }
    }

    private void drawChars(long localTime, Canvas canvas) {
        for (MyChar aChar : chars) {
            // A character is not drawn before its start time, slides up during its window, and
            // stays at the baseline afterwards.
            if (localTime >= aChar.startTime && localTime < aChar.startTime + charDuration) {

                canvas.save();

                // Clipping to the band between the line top and the baseline hides the glyph while
                // it is still below the baseline.
                canvas.clipRect(0, aChar.top, getWidth(), aChar.baseline);
                float percent = (localTime - aChar.startTime) * 1f / charDuration;
                if (percent > 1) {
                    percent = 1;
                }
                // The glyph starts one line height below its baseline and rises to it; at 40 ms
                // into the 80 ms window it is half a line height low.
                float y = aChar.baseline + (aChar.bottom - aChar.top) * (1 - percent);
                canvas.drawText("" + aChar.ch, aChar.x, y, paint);

                canvas.restore();
            } else if (localTime >= aChar.startTime + charDuration) {
                canvas.drawText("" + aChar.ch, aChar.x, aChar.baseline, paint);
            }
        }
    }

    // 按时间逐段描出箭头轮廓（每毫秒 10 像素），全部走完后填充
    private void drawArrows(long localTime, Canvas canvas) {
        // Each branch rebuilds the whole path up to the current segment, draws it and resets it so
        // the next frame starts empty. The order is: down the left edge, right along the bottom,
        // down the lower barb, up to the tip, up to the upper barb, down to the top edge, then
        // left along it.
        if (localTime <= verticalLength / 10f) {
            // STROKE is set again in every tracing branch because the final branch leaves paint2
            // on FILL.
            paint2.setStyle(Paint.Style.STROKE);
            path.moveTo(startX, textTop);
            path.lineTo(startX, textTop + localTime * 10);
            canvas.drawPath(path, paint2);
            path.reset();
        } else if (localTime > verticalLength / 10f && localTime <= (verticalLength + horizontalLength) / 10f) {
            paint2.setStyle(Paint.Style.STROKE);
            path.moveTo(startX, textTop);
            path.lineTo(startX, textBottom);
            // The time elapsed since the previous segment ended, times 10, gives the new length;
            // 30 ms past the left edge adds 300 px.
            path.lineTo(startX + (localTime - verticalLength / 10f) * 10, textBottom);
            canvas.drawPath(path, paint2);
            path.reset();
        } else if (localTime > (verticalLength + horizontalLength) / 10f && localTime <= (verticalLength + horizontalLength + sideLength) / 10f) {
            paint2.setStyle(Paint.Style.STROKE);
            path.moveTo(startX, textTop);
            path.lineTo(startX, textBottom);
            path.lineTo(rightX, textBottom);
            path.lineTo(rightX, textBottom + (localTime - (verticalLength + horizontalLength) / 10f) * 10);
            canvas.drawPath(path, paint2);
            path.reset();
        } else if (localTime > (verticalLength + horizontalLength + sideLength) / 10f && localTime <= (verticalLength + horizontalLength + sideLength + arcLength) / 10f) {
            paint2.setStyle(Paint.Style.STROKE);
            path.moveTo(startX, textTop);
            path.lineTo(startX, textBottom);
            path.lineTo(rightX, textBottom);
            path.lineTo(rightX, textBottom + sideLength);
            // The point moves along the lower diagonal by the traced fraction of arcLength. That
            // fraction scales arcOffset in x and the rise of sideLength plus half the height in y.
            path.lineTo(rightX + arcOffset * ((localTime - (verticalLength + horizontalLength + sideLength) / 10f) * 10 / arcLength),
                    textBottom + sideLength - ((textBottom - textTop) / 2 + sideLength) * ((localTime - (verticalLength + horizontalLength + sideLength) / 10f) * 10 / arcLength));
            canvas.drawPath(path, paint2);
            path.reset();
        } else if (localTime > (verticalLength + horizontalLength + sideLength + arcLength) / 10f
                && localTime <= (verticalLength + horizontalLength + sideLength + arcLength * 2) / 10f) {
            paint2.setStyle(Paint.Style.STROKE);
            path.moveTo(startX, textTop);
            path.lineTo(startX, textBottom);
            path.lineTo(rightX, textBottom);
            path.lineTo(rightX, textBottom + sideLength);
            path.lineTo(rightX + arcOffset, (textBottom - textTop) / 2 + textTop);
            // Starting from the tip, the same fraction carries the point left by arcOffset and up
            // by sideLength plus half the height, ending at (rightX, textTop - sideLength).
            path.lineTo(rightX + arcOffset - arcOffset * ((localTime - (verticalLength + horizontalLength + sideLength + arcLength) / 10f) * 10 / arcLength),
                    textBottom + sideLength - ((textBottom - textTop) / 2 + sideLength) - ((textBottom - textTop) / 2 + sideLength) * ((localTime - (verticalLength + horizontalLength + sideLength + arcLength) / 10f) * 10 / arcLength));
            canvas.drawPath(path, paint2);
            path.reset();
        } else if (localTime > (verticalLength + horizontalLength + sideLength + arcLength * 2) / 10f
                && localTime <= (verticalLength + horizontalLength + sideLength * 2 + arcLength * 2) / 10f) {
            paint2.setStyle(Paint.Style.STROKE);
            path.moveTo(startX, textTop);
            path.lineTo(startX, textBottom);
            path.lineTo(rightX, textBottom);
            path.lineTo(rightX, textBottom + sideLength);
            path.lineTo(rightX + arcOffset, (textBottom - textTop) / 2 + textTop);
            path.lineTo(rightX, textTop - sideLength);
            // The fraction of sideLength times sideLength reduces to the traced distance itself,
            // which moves the point down from the upper barb toward textTop.
            path.lineTo(rightX, textTop - sideLength + sideLength * ((localTime - (verticalLength + horizontalLength + sideLength + arcLength * 2) / 10f) * 10 / sideLength));
            canvas.drawPath(path, paint2);
            path.reset();
        } else if (localTime > (verticalLength + horizontalLength + sideLength * 2 + arcLength * 2) / 10f
                && localTime <= (verticalLength + horizontalLength * 2 + sideLength * 2 + arcLength * 2) / 10f) {
            paint2.setStyle(Paint.Style.STROKE);
            path.moveTo(startX, textTop);
            path.lineTo(startX, textBottom);
            path.lineTo(rightX, textBottom);
            path.lineTo(rightX, textBottom + sideLength);
            path.lineTo(rightX + arcOffset, (textBottom - textTop) / 2 + textTop);
            path.lineTo(rightX, textTop - sideLength);
            path.lineTo(rightX, textTop);
            // The top edge is traced leftward from rightX toward startX.
            path.lineTo(rightX - horizontalLength * ((localTime - (verticalLength + horizontalLength + sideLength * 2 + arcLength * 2) / 10f) * 10 / horizontalLength),
                    textTop);
            canvas.drawPath(path, paint2);
            path.reset();
        } else if (localTime > (verticalLength + horizontalLength * 2 + sideLength * 2 + arcLength * 2) / 10f) {
            // Once the perimeter is complete, the same outline is closed back to its start and
            // filled.
            paint2.setStyle(Paint.Style.FILL);
            path.moveTo(startX, textTop);
            path.lineTo(startX, textBottom);
            path.lineTo(rightX, textBottom);
            path.lineTo(rightX, textBottom + sideLength);
            path.lineTo(rightX + arcOffset, (textBottom - textTop) / 2 + textTop);
            path.lineTo(rightX, textTop - sideLength);
            path.lineTo(rightX, textTop);
            path.lineTo(startX, textTop);
            canvas.drawPath(path, paint2);
            path.reset();
        }
    }

    /**
     * Holds one character's box and its start time; drawChars reads its x, top, bottom and
     * baseline.
     */
    public static class MyChar {
        private char ch;
        private float x;
        private float top;
        private float right;
        private float baseline;
        private float bottom;
        private float height;
        private float centerY;


        private long startTime;

        public MyChar(char ch, float x, float top, float right, float bottom, float baseline, float height) {
            this.ch = ch;
            this.x = x;
            this.top = top;
            this.right = right;
            this.baseline = baseline;
            this.bottom = bottom;
            this.height = height;
            this.centerY = baseline + height / 2;
        }

        public void setStartTime(long startTime) {
            this.startTime = startTime;
        }
    }
}
