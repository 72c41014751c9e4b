/*
 * Lays out the text at the largest size that fits the view, then traces an arrow-shaped outline
 * around the text block while each character rises into place. onLayoutChanged first picks the
 * size. It then fills the extents leftX, topY, bottomY and maxExtent, and init turns those into
 * the outline's edge lengths. buildChars gives each character a staggered start, and the final
 * nextCharStart sets the duration. onDraw draws the outline for the current local time and then
 * the characters. The outline grows by ten pixels per time unit and is filled once all its edges
 * are drawn.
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
import android.util.TypedValue;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class FlipArrowsTextView extends AnimateTextView {

    /**
     * Shared by the stroked outline and its final fill.
     */
    private final int strokeColor = 0xfff5263c;

    /**
     * Kept apart from the text paint so the outline's stroke width, colour and style changes never
     * alter how the text is drawn.
     */
    private Paint paint5;
    private Path path;
    /**
     * Ten density-independent pixels. It narrows the layout width and caps the depth of the arrow
     * tip.
     */
    private float padding2;
    /**
     * Widest collected line, from its first character's left edge to its last character's right
     * edge.
     */
    private float maxExtent;
    /**
     * Smallest first-character x over the collected lines; the outline's left edge.
     */
    private float leftX;
    /**
     * Outline top and bottom: the first line's top and the last collected line's bottom, each
     * pushed out by 10 pixels.
     */
    private float bottomY;
    private float topY;
    private float endX;
    private float startX;
    private float textWidth2;
    private List<Line> lines;
    private List<MyChar> chars;
    /**
     * Start time for the next scheduled character. After buildChars it sits one interval past the
     * last character's start.
     */
    private int nextCharStart;
    private int charInterval;
    private int charDuration;
    /**
     * Outline height; it is the time budget of the right edge, as extent is for the top and bottom
     * edges.
     */
    private float textHeight4;
    private float extent;
    /**
     * How far the arrow tip reaches left of leftX.
     */
    private float arcRadius;
    private float extra;
    /**
     * Length of each slanted tip edge, which is also that edge's time budget.
     */
    private float arcLength;
    private float offset2;
    private float totalDuration;

    public FlipArrowsTextView(Context context) {
        super(context);
    }

    public FlipArrowsTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSetup() {
        super.onSetup();
        padding2 = 10 * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onLayoutChanged(StaticLayout layout) {
        // Starts at 30sp and only shrinks from there.
        float size = 30f;
        size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics());
        setTextSize(size);
        StaticLayout layout2 = new StaticLayout(text, paint, (int) (viewWidth - 2 * padding2), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        int height = layout2.getLineBottom(layout2.getLineCount() - 1) - layout2.getLineTop(0);
        int tryCount = 3;
        float fitSize = size;
        float size2;
        // Makes up to three passes, each moving the size 60% of the way toward fitSize, the size
        // that would fit if height scaled linearly. Example: size 90, height 600 and viewHeight
        // 400 give fitSize 60 and a new size of 72.
        while (height > viewHeight && tryCount-- > 0) {
            fitSize = size * viewHeight / height;
            size = (size - fitSize) * 0.4f + fitSize;
            setTextSize(size);
            layout2 = new StaticLayout(text, paint, (int) (viewWidth - 2 * padding2), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            height = layout2.getLineBottom(layout2.getLineCount() - 1) - layout2.getLineTop(0);
        }
        // Shrinks one pixel per pass until the layout's line count equals countLines(text) + 1.
        while (layout2.getLineCount() != countLines(text) + 1) {
            size2 = size - 1.0f;
            setTextSize(size2);
            layout2 = new StaticLayout(text, paint, (int) (viewWidth - 2 * padding2), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            height = layout2.getLineBottom(layout2.getLineCount() - 1) - layout2.getLineTop(0);
            size = size2;
        }
        // If the one-pixel pass left the block too tall, falls back to the last proportional
        // fitSize.
        if (height > viewHeight) {
            setTextSize(fitSize);
            layout2 = new StaticLayout(text, paint, (int) (viewWidth - 2 * padding2), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            height = layout2.getLineBottom(layout2.getLineCount() - 1) - layout2.getLineTop(0);
        }

        // Starts high so the first line's left edge always replaces it.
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
        // The layout width drops padding2 on each side, but the block is shifted right by twice
        // padding2; vertically it is centred.
        offset = new PointF(2 * padding2, viewHeight / 2f - height / 2);
        bounds = new RectF(minLeft + offset.x, layout2.getLineTop(0) + offset.y, maxRight + offset.x, layout2.getLineBottom(layout2.getLineCount() - 1) + offset.y);
        lines = new ArrayList<>();
        chars = new ArrayList<>();

        // The first character starts at 500 and each later one 50 after the previous; every rise
        // lasts 80.
        nextCharStart = 500;
        charInterval = 50;
        charDuration = 80;

        // 10000 acts as a start value that any real first-character x replaces.
        leftX = 10000;
        maxExtent = 0;

        collectLines(layout2);

        int index = Math.max(0, lines.size() - 1);
        // Span from the first line's top to the last line's bottom, or 0 when no line was
        // collected.
        textWidth2 = lines != null && lines.size() > 0 ? lines.get(index).bottom - lines.get(0).top : 0;
        endX = (startX = leftX) + maxExtent;

        offset2 = 0;
        // Tip depth is that span capped at 1.5 × padding2. Example: with padding2 at 20 px the cap
        // is 30, so an 80 px block gets 30.
        arcRadius = textWidth2 < 1.5 * padding2 ? textWidth2 : 1.5f * padding2;

        path = new Path();
        paint5 = new Paint();
        paint5.setStyle(Paint.Style.STROKE);
        paint5.setStrokeWidth(3f);
        paint5.setColor(strokeColor);

        // Must follow collectLines, because init reads the extents it fills.
        init();
        buildChars(layout2);
        duration = (long) totalDuration;
        // Covers the last character's start plus its rise, a 2000 hold and the outline's draw
        // time. Example: 10 characters leave nextCharStart at 1000, giving 1000 + 80 + 2000 +
        // totalDuration / 10.
        duration = (long) (nextCharStart + charDuration + 2000 + totalDuration / 10f);
    }

    /**
     * Adds every non-empty layout line to lines and widens the outline extents to contain it.
     */
    private void collectLines(StaticLayout layout) {
        for (int i = 0; i < layout.getLineCount(); i++) {
            if (layout.getLineStart(i) != layout.getLineEnd(i)) {
                Line line = new Line(layout, i, offset);
                lines.add(line);
                if (i == 0) {
                    topY = line.top - 10;
                }
                // The last collected line leaves its bottom here.
                bottomY = line.bottom + 10;
                if (leftX > line.charX[0]) {
                    leftX = line.charX[0];
                }
                float xStart = line.charX[0];
                // Index endIndex - startIndex - 1 is the line's last character, so xEnd is that
                // character's right edge.
                float xEnd = line.charX[line.endIndex - line.startIndex - 1] + line.charWidths[line.endIndex - line.startIndex - 1];
                if (maxExtent < xEnd - xStart) {
                    maxExtent = xEnd - xStart;
                }
            }
        }
    }

    private void init() {
        textHeight4 = bottomY - topY;
        extent = maxExtent;
        // Hypotenuse of extra and half the outline height plus offset2.
        arcLength = (float) Math.sqrt(Math.pow(extra, 2) + Math.pow(offset2 + (bottomY - topY) / 2f, 2));
        // Sum of the outline's edges, which is its perimeter while offset2 is 0 as set in
        // onLayoutChanged. Divided by 10, it is the time at which the outline is complete.
        totalDuration = textHeight4 + extent * 2f + offset2 * 2f + arcLength * 2f;
    }

    private void buildChars(StaticLayout layout) {
        for (int i = 0; i < layout.getLineCount(); i++) {
            if (layout.getLineStart(i) != layout.getLineEnd(i)) {
                Line line = new Line(layout, i, offset);
                lines.add(line);
                // Start times keep counting across lines, so the stagger runs through the whole
                // text in reading order.
                for (int j = 0; j < line.endIndex - line.startIndex; j++) {
                    char c = line.text.charAt(j);
                    MyChar myChar = new MyChar(c, line.charX[j], line.top, line.charX[j] + line.charWidths[j], line.bottom, line.baseline, line.ascent);
                    myChar.setStartTime(nextCharStart);
                    nextCharStart += charInterval;
                    chars.add(myChar);
                }
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        long time = getLocalTime();

        // The outline is drawn before the characters so the text lands on top of the filled arrow.
        if (time > (textHeight4 + extent * 2f + offset2 * 2f + arcLength * 2f) / 10f) {
            drawArrowPath(time, canvas);
            drawChars(time, canvas);
        } else {
            drawArrowPath(time, canvas);
            drawChars(time, canvas);
        }

    }

    private void drawChars(long time, Canvas canvas) {
        for (MyChar myChar : chars) {
            // Characters before their start are skipped. During their 80-unit rise they are
            // clipped to their own row, and afterwards they are drawn at rest.
            if (time >= myChar.startTime && time < myChar.startTime + charDuration) {
                //mask
                canvas.save();
                canvas.clipRect(0, myChar.top, getWidth(), myChar.bottom);
                float progress = (time - myChar.startTime) * 1.0f / charDuration;
                if (progress > 1) {
                    progress = 1;
                }
                // At progress 0 the glyph sits baseline - top below its final y, hidden by the
                // clip, and it slides up to myChar.bottom by progress 1.
                canvas.drawText(myChar.character + "", myChar.left, myChar.bottom + (myChar.baseline - myChar.top) * (1 - progress), paint);
                canvas.restore();
            } else if (time >= myChar.startTime + charDuration) {
                canvas.drawText(myChar.character + "", myChar.left, myChar.bottom, paint);
            }
        }
    }

    // Strokes the arrow outline segment by segment over time, then fills it once complete.
    private void drawArrowPath(long time, Canvas canvas) {
        // Each branch redraws the finished edges and extends the current edge by the share of its
        // budget already spent. The path is reset after drawing because it is rebuilt every frame.
        // Example: with arcLength 100 the first edge grows over times 0 to 10.
        if (time <= arcLength / 10f) {
            paint5.setStyle(Paint.Style.STROKE);
            path.moveTo(leftX - arcRadius, (bottomY - topY) / 2f + topY);
            // The first edge runs from the tip to (leftX, topY), covering arcRadius in x and half
            // the height in y over the same fraction.
            path.lineTo(leftX - arcRadius + arcRadius * ((time * 10l) / arcLength), (bottomY - topY) / 2f + topY - (bottomY - topY) / 2f * ((time * 10l) / arcLength));
            canvas.drawPath(path, paint5);
            path.reset();
        } else if (time > arcLength / 10f && time <= (arcLength + extent) / 10f) {
            paint5.setStyle(Paint.Style.STROKE);
            path.moveTo(leftX - arcRadius, (bottomY - topY) / 2f + topY);
            path.lineTo(leftX, topY);
            path.lineTo(leftX + extent * ((time - arcLength / 10f) * 10f / extent), topY);
            canvas.drawPath(path, paint5);
            path.reset();
        } else if (time > (arcLength + extent) / 10f && time <= (arcLength + extent + textHeight4) / 10f) {
            paint5.setStyle(Paint.Style.STROKE);
            path.moveTo(leftX - arcRadius, (bottomY - topY) / 2f + topY);
            path.lineTo(leftX, topY);
            path.lineTo(leftX + extent, topY);
            path.lineTo(leftX + extent, (float) topY + textHeight4 * ((time - (float) (arcLength + extent) / 10f) * 10f / textHeight4));
            canvas.drawPath(path, paint5);
            path.reset();
        } else if (time > (arcLength + extent + textHeight4) / 10f && time <= (arcLength + extent * 2 + textHeight4) / 10f) {
            paint5.setStyle(Paint.Style.STROKE);
            path.moveTo(leftX - arcRadius, (bottomY - topY) / 2f + topY);
            path.lineTo(leftX, topY);
            path.lineTo(leftX + extent, topY);
            path.lineTo(leftX + extent, topY + textHeight4);
            path.lineTo(leftX + extent - (float) extent * ((time - (float) (arcLength + extent + textHeight4) / 10f) * 10f / extent), topY + textHeight4);
            canvas.drawPath(path, paint5);
            path.reset();
        } else if (time > (extent * 2f + arcLength + textHeight4) / 10f && time <= (arcLength * 2f + extent * 2f + textHeight4) / 10f) {
            paint5.setStyle(Paint.Style.STROKE);
            path.moveTo(leftX - arcRadius, (bottomY - topY) / 2f + topY);
            path.lineTo(leftX, topY);
            path.lineTo(leftX + extent, topY);
            path.lineTo(leftX + extent, topY + textHeight4);
            path.lineTo(leftX, topY + textHeight4);
            // The last edge runs from the bottom-left corner back toward the tip.
            path.lineTo(leftX - (float) arcRadius * ((time - (float) (extent * 2f + arcLength + textHeight4) / 10f) * 10f / arcLength), (float) topY + textHeight4 - (bottomY - topY) / 2f * ((time - (float) (extent * 2f + arcLength + textHeight4) / 10f) * 10f / arcLength));
            canvas.drawPath(path, paint5);
            path.reset();
        } else {
            // Once every edge is drawn, the closed arrow shape is filled instead of stroked.
            paint5.setStyle(Paint.Style.FILL);
            path.moveTo(leftX - arcRadius, (bottomY - topY) / 2f + topY);
            path.lineTo(leftX, topY);
            path.lineTo(leftX + extent, topY);
            path.lineTo(leftX + extent, topY + textHeight4);
            path.lineTo(leftX, topY + textHeight4);
            path.lineTo(leftX - arcRadius, (bottomY - topY) / 2f + topY);
            canvas.drawPath(path, paint5);
            path.reset();
        }

    }
}
