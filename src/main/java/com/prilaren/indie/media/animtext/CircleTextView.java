/*
 * Draws text inside a circle revealed from the centre: a white disc grows out, a red disc follows
 * it, and each character then rises into place while fading in, with the text tilted 10 degrees.
 * onLayoutChanged sizes the view to a square that circumscribes the text and centres the text in
 * it. buildChars then makes one MyChar per laid-out character, and applyLayoutParams gives them
 * the staggered start times that drawChars reads. Local time is compared directly with the radius
 * in pixels, so the ring phase lasts about as many milliseconds as the radius.
 */
package com.prilaren.indie.media.animtext;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.StaticLayout;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class CircleTextView extends AnimateTextView {

    private List<MyChar> chars;
    private List<Line> lines;

    private long timeCursor;

    private long charInterval;
    private long charDuration;

    private float radius;
    private float textSpan;
    private float maxLineWidth;

    private Paint whitePaint;
    private Paint redPaint;

    private long ringDelay;

    public CircleTextView(Context context) {
        super(context);
    }

    public CircleTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSetup() {
        super.onSetup();
        padding = 10 * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onLayoutChanged(StaticLayout layout) {
        super.onLayoutChanged(layout);

        // Half the diagonal of the text box, so the circle passes through the box corners; for a
        // 300 by 80 box this is sqrt(150² + 40²) ≈ 155.2.
        radius = (float) Math.sqrt(textWidth / 2 * (textWidth / 2) + textHeight / 2 * (textHeight / 2));

        viewWidth = radius * 2;
        viewHeight = radius * 2;

        // Extents start at opposite extremes so the first line sets both; bounds then cover the
        // widest reach of any line.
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

        // Centres the text in the square: in the 300 by 80 example it sits 5.2 px from the sides
        // and 115.2 px from the top.
        initialPadding = viewHeight / 2 - textHeight / 2;
        defaultPadding = viewWidth / 2 - textWidth / 2;

        offset = new PointF(defaultPadding, initialPadding);
        bounds = new RectF(minLeft + offset.x, layout.getLineTop(0) + offset.y,
                maxRight + offset.x, layout.getLineBottom(layout.getLineCount() - 1) + offset.y);

        // applyLayoutParams must follow buildChars because it rewrites the start times of the
        // chars list that buildChars creates.
        init();
        buildChars(layout);
        applyLayoutParams();
    }

    private void init() {
        whitePaint = new Paint();
        redPaint = new Paint();

        whitePaint.setColor(Color.WHITE);
        whitePaint.setStyle(Paint.Style.FILL);

        redPaint.setColor(Color.RED);
        redPaint.setStyle(Paint.Style.FILL);
    }

    private void applyLayoutParams() {
        // The first character starts 50 ms before the time equals the radius, then one every 100
        // ms; with radius 155.2 and 10 characters, starts run 105, 205 ... 1005.
        timeCursor = (long) (radius - 50);
        charInterval = 100;
        charDuration = 200;

        // The red ring trails the white by a third of the radius, 51 ms in the example.
        ringDelay = ((long) radius) / 3;

        for (MyChar c : chars) {
            c.setStartTime(timeCursor);
            timeCursor += charInterval;
        }

        // Leaves a radius-length tail plus one second after the last start; the example gives 1105
        // + 155.2 + 1000 ≈ 2260 ms.
        duration = (long) (timeCursor + radius + 1000);
    }

    private void buildChars(StaticLayout layout) {
        timeCursor = 0;
        textSpan = 0;
        maxLineWidth = 0;

        chars = new ArrayList<>();
        lines = new ArrayList<>();
        for (int i = 0; i < layout.getLineCount(); i++) {
            // Empty lines produce no Line and no characters.
            if (layout.getLineStart(i) == layout.getLineEnd(i)) {
                continue;
            }

            final Line line = new Line(layout, i, offset);
            lines.add(line);
            float headX = 0;
            float tailX;
            for (int j = 0; j < line.endIndex - line.startIndex; j++) {
                final char c = line.text.charAt(j);
                final float x = line.charX[j];
                final float top = line.top;
                final float right = line.charX[j] + line.charWidths[j];
                final float bottom = line.bottom;
                final float baseline = line.baseline;
                final float ascent = line.ascent;

                final MyChar myChar = new MyChar(c, x, top, right, bottom, baseline, ascent);
                // These start times are provisional; applyLayoutParams overwrites every one of
                // them.
                myChar.setStartTime(timeCursor);
                timeCursor += charInterval;
                chars.add(myChar);

                // headX is the left edge of the first glyph and tailX the right edge of the last,
                // so maxLineWidth ends as the widest visible line.
                if (j == 0) {
                    headX = line.charX[j];
                }
                if (j == line.endIndex - line.startIndex - 1) {
                    tailX = line.charX[j] + line.charWidths[j];

                    if (maxLineWidth < tailX - headX) {
                        maxLineWidth = tailX - headX;
                    }
                }
            }
        }

        // Distance from the top of the first non-empty line to the bottom of the last; at least
        // one non-empty line is needed or get(-1) throws.
        textSpan = lines.get(lines.size() - 1).bottom - lines.get(0).top;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        long localTime = getLocalTime();
        canvas.drawColor(Color.BLACK);

        drawCircleReveal(localTime, canvas);

        canvas.save();
        canvas.rotate(-10f, getWidth() / 2, getHeight() / 2);
        drawChars(localTime, canvas);
        canvas.restore();
    }

    private void drawCircleReveal(long time, Canvas canvas) {
        // Four phases by time: white ring growing alone, both growing, white held at full radius
        // while red still grows, and finally only a full red disc.
        if (time <= ringDelay) {
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, easeInOutSine(time / radius) * time, whitePaint);
        } else if (time > ringDelay && time < radius) {
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, easeInOutSine(time / radius) * time, whitePaint);
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, (time - ringDelay) * easeInOutSine((time - ringDelay) / radius), redPaint);
        } else if (time >= radius && time - ringDelay < radius) {
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, radius, whitePaint);
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, (time - ringDelay) * easeInOutSine((time - ringDelay) / radius), redPaint);
        } else if (time - ringDelay >= radius) {
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, radius, redPaint);
        }
    }

    private void drawChars(long time, Canvas canvas) {
        float linear;
        float offset;
        for (MyChar myChar : chars) {
            // A character is not drawn before its start, animates for charDuration, then stays at
            // its baseline at full opacity.
            if (time >= myChar.startTime && time < myChar.startTime + charDuration) {
                canvas.save();
                linear = (time - myChar.startTime) * 1f / charDuration;
                linear = linear > 1 ? 1 : linear;

                // Reversed so linear runs from 1 to 0: the downward displacement is the line
                // height times easeOutPower of this value, and alpha climbs from 0 to 255 as it
                // reaches zero.
                linear = 1 - linear;
                offset = myChar.baseline + (myChar.bottom - myChar.top) * easeOutPower(linear, 0.5f);
                paint.setAlpha((int) (255 * (1 - linear)));
                canvas.drawText("" + myChar.character, myChar.left, offset, paint);
                canvas.restore();

            } else if (time >= myChar.startTime + charDuration) {
                paint.setAlpha(255);
                canvas.drawText("" + myChar.character, myChar.left, myChar.baseline, paint);
            }
        }
    }
}
