/*
 * Animates the text in two phases on a 4500 ms timeline. First-color letters blink in one by one
 * at shuffled, jittered delays inside a stroked outline that fades in. A slanted wipe between 2500
 * and 2800 ms then swaps them for a second-color copy of the whole text, which later fades out
 * with its outline. onLayoutChanged must run before onDraw, because it builds the BlinkLine delay
 * tables, maxDelay and the enlarged outline box that drawing reads. Both phases share paint,
 * paint4 and path and recolor them on every frame.
 */
package com.prilaren.indie.media.animtext;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

public class BlinkTextView extends AnimateTextView {
    /**
     * Milliseconds per delay slot; 1000 / N spreads the N slots over about one second.
     */
    private long charDelay;

    private float strokeWidth;
    private Paint paint4;
    private RectF bounds2;

    private int firstColor;
    private int secondColor;

    private List<BlinkLine> lines;
    private long fadeDuration;
    /**
     * Horizontal lean in pixels of the diagonal wipe edge; the wipe travels the box width plus
     * this amount so it clears both ends of the box.
     */
    float slantWidth = 200;
    private Path path;
    /**
     * Largest delay over all lines, halved in onDraw to place the shared re-blink windows.
     */
    private long maxDelay;

    public BlinkTextView(Context context) {
        super(context);
    }

    public BlinkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSetup() {
        padding = 40f * getResources().getDisplayMetrics().density;

        strokeWidth = 10f * getResources().getDisplayMetrics().density;

        // Stroke paint for the outline rectangle; onDraw sets its color and alpha for each phase.
        paint4 = new Paint();
        paint4.setStyle(Paint.Style.STROKE);
        paint4.setStrokeWidth(strokeWidth);

        setFirstColor(Color.RED);
        setSecondColor(Color.WHITE);
    }

    @Override
    public void setColors(int[] colors) {
        this.colors = colors;
        if (colors != null && colors.length > 0) {
            setTextColor(colors[0]);
            setFirstColor(colors[0]);
            // With one color, 1 % 1 is 0, so both phases use that same color.
            setSecondColor(colors[1 % colors.length]);
        }
    }

    public void setFirstColor(int firstColor) {
        this.firstColor = firstColor;
    }

    public void setSecondColor(int secondColor) {
        this.secondColor = secondColor;
    }

    @Override
    protected void onLayoutChanged(StaticLayout layout) {
        duration = 4500;
        fadeDuration = 500;

        List<Integer> delayIndex = new ArrayList<>();
        // Two thirds of the characters get distinct slots 0..N-1 and the rest reuse random slots,
        // so some letters blink in together; 9 characters give N = 6, slots 0-5 plus three random
        // ones in 0-5.
        int N = text.length() * 2 / 3;
        for (int i = 0; i < text.length(); i++) {
            if (i < N) {
                delayIndex.add(i);
            } else {
                delayIndex.add((int) (Math.random() * N));
            }
        }
        // N is 0 for texts of one or two characters; the guard avoids dividing by zero and makes
        // each slot 1000 ms.
        charDelay = 1000 / (N == 0 ? 1 : N);

        maxDelay = 0;
        lines = new ArrayList<>();
        for (int i = 0; i < layout.getLineCount(); i++) {
            if (layout.getLineStart(i) == layout.getLineEnd(i)) {
                continue;
            }

            // Each BlinkLine removes the slots it uses from delayIndex, so later lines draw from
            // what earlier lines left.
            BlinkLine line = new BlinkLine(layout, i, offset, delayIndex, charDelay);
            lines.add(line);
            if (line.maxDelay > maxDelay) {
                maxDelay = line.maxDelay;
            }
        }

        // Outline box: the text bounds grown by three stroke widths on each side and two above and
        // below, so the 10 dp stroke stays clear of the letters.
        bounds2 = new RectF(bounds.left - strokeWidth * 3, bounds.top - strokeWidth * 2,
                bounds.right + strokeWidth * 3, bounds.bottom + strokeWidth * 2);
        path = new Path();
    }

    /**
     * Peaks at x = 0.2, 0.6 and 1.0 and drops to 0 at 0.4 and 0.8, so a letter flashes three times
     * and ends fully opaque.
     */
    private float fastPulse(float x) {
        return (float) ((Math.sin(x * (Math.PI * 5) - Math.PI / 2f) + 1) / 2f);
    }

    /**
     * Zero at x = 0 and 2/3 and one at 1/3 and 1, giving two flashes that end opaque.
     */
    private float slowPulse(float x) {
        return (float) ((Math.sin(x * (Math.PI * 3f) - Math.PI / 2f) + 1) / 2f);
    }

    /**
     * A bouncing ease built from 8x² pieces: it rises to about 1 at x = 0.3535, and the later
     * pieces bottom out at 0.30, 0.90 and 0.95; stepCurve(1) is about 0.965.
     */
    private float stepCurve(float x) {
        if (x < 0.3535) {
            return squareScale(x);
        } else if (x < 0.7408) {
            return 0.30f + squareScale(x - 0.54719f);
        } else if (x < 0.9644) {
            return 0.90f + squareScale(x - 0.8526f);
        } else {
            return 0.95f + squareScale(x - 1.0435f);
        }
    }


    @Override
    protected void onDraw(Canvas canvas) {
        long localTime = getLocalTime();
        canvas.drawColor(backgroundColor);

        if (localTime < 2800) {
            paint.setColor(firstColor);
            paint4.setColor(firstColor);
            //---------------- 之前（软蒙版）文字
            canvas.save();
            // During the wipe, only the region right of a diagonal edge is kept; the edge's top
            // runs from bounds2.left at alpha 0 to slantWidth past bounds2.right at alpha 1, so
            // the old text is erased from left to right.
            if (localTime > 2500) {
                float alpha = (localTime - 2500f) / 300f;
                path.reset();
                path.moveTo(viewWidth, bounds2.top - 100);
                path.lineTo(bounds2.left + (bounds2.width() + slantWidth) * alpha, bounds2.top - 100);
                path.lineTo(bounds2.left + (bounds2.width() + slantWidth) * alpha - slantWidth, bounds2.bottom + 100);
                path.lineTo(viewWidth, bounds2.bottom + 100);
                path.close();
                canvas.clipPath(path);
            }
            //---------------- 蒙版
            if (localTime > 640) {
                // Outline alpha follows stepCurve over 640-1360 ms and then stays at about 246.
                float scale = (localTime - 640) * 1f / 720f;
                scale = scale > 1f ? 1f : scale;
                scale = stepCurve(scale);
                paint4.setAlpha((int) (scale * 255));
                canvas.drawRect(bounds2.left, bounds2.top, bounds2.right, bounds2.bottom, paint4);
            }
            //---------------- 之前缩放
            if (localTime > 1000) {
                // Squeezes the letters horizontally about the view's center, down to 95% width by
                // 2800 ms; the outline, drawn earlier, is not squeezed.
                canvas.translate(viewWidth / 2f, 0);
                float progress = (localTime - 1000f) * 1f / 1800;
                canvas.scale(1f - 0.05f * (progress > 1.0f ? 1f : progress), 1f);
                canvas.translate(-viewWidth / 2f, 0);
            }

            for (BlinkLine line : lines) {
                for (int i = 0; i < line.text.length(); i++) {
                    // Letters whose jitter made their delay negative are shown from the first
                    // frame.
                    if (localTime < line.delays[i]) {
                        continue;
                    }
                    // a second, quicker blink around each half of the longest delay
                    long half = maxDelay / 2;
                    long t = half > 0 ? localTime % half : 0;
                    float a;
                    // Example: maxDelay 900 gives half 450, so all visible letters replay
                    // slowPulse together during 450-650 and 900-1100 ms; outside those windows
                    // each letter runs its own fastPulse.
                    if (half > 0 && localTime < maxDelay + 200 && localTime > half && t < 200) {
                        a = slowPulse(t * 1f / 200f);
                    } else {
                        // Fade progress counts from the letter's own delay and clamps at 1, where
                        // fastPulse is 1.
                        float progress = (localTime - line.delays[i]) * 1f / fadeDuration;
                        progress = progress > 1.0f ? 1f : progress;
                        a = fastPulse(progress);
                    }
                    paint.setAlpha((int) (a * 255));
                    canvas.drawText(String.valueOf(line.text.charAt(i)), line.charX[i], line.baseline, paint);
                }
            }
            canvas.restore();
        }

        if (localTime > 2500) {
            paint.setColor(secondColor);
            paint4.setColor(secondColor);
            //---------------- 现在的文字
            if (localTime < 2800) {
                // Uses the same edge as the first phase but keeps the region left of it, so the
                // new text appears exactly where the old text is erased.
                float alpha = (localTime - 2500f) / 300f;

                path.reset();
                path.moveTo(0, bounds2.top - 100);
                path.lineTo(bounds2.left + (bounds2.width() + slantWidth) * alpha, bounds2.top - 100);
                path.lineTo(bounds2.left + (bounds2.width() + slantWidth) * alpha - slantWidth, bounds2.bottom + 100);
                path.lineTo(0, bounds2.bottom + 100);
                path.close();
                canvas.clipPath(path);
            }
            //---------------- 蒙版
            float scale = (localTime - 4000f) * 1f / 400f;
            scale = scale > 1f ? 1f : (scale < 0f ? 0f : scale);
            scale = 1f - stepCurve(scale);

            paint.setAlpha((int) (scale * 255));
            paint4.setAlpha((int) (scale * 255));
            canvas.drawRect(bounds2.left, bounds2.top, bounds2.right, bounds2.bottom, paint4);
            //---------------- 现在缩放
            if (localTime > 3360) {
                canvas.translate(viewWidth / 2f, 0);
                // The second squeeze starts at 3360 ms; at the 4500 ms duration progress is 0.95,
                // giving 95.25% width.
                float progress = (localTime - 3360f) * 1f / 1200;
                canvas.scale(1f - 0.05f * (progress > 1.0f ? 1f : progress), 1f);
                canvas.translate(-viewWidth / 2f, 0);
            }
            for (BlinkLine line : lines) {
                // Whole lines are drawn as single strings from their first character's x.
                canvas.drawText(line.text.toString(), line.charX[0], line.baseline, paint);
            }
        }

    }

    private float squareScale(float x) {
        // 8x² reaches about 1 at x = 0.3535, the first stepCurve boundary.
        return 8 * x * x;
    }

    public static class BlinkLine extends Line {

        public long[] delays;
        long maxDelay;

        public BlinkLine(Layout layout, int lineIndex, PointF offset, List<Integer> delayIndex, long charDelay) {
            super(layout, lineIndex, offset);

            delays = new long[text.length()];
            for (int i = 0; i < text.length(); i++) {
                // Picks a random remaining slot and removes it from the shared list.
                int index = (int) (Math.random() * delayIndex.size());
                // Adds uniform jitter of ±0.5 slot; for example, slot 3 with charDelay 166 lands
                // between about 415 and 581 ms.
                long delay = (long) ((delayIndex.remove(index) + Math.random() - 0.5f) * charDelay);
                delays[i] = delay;
                // maxDelay starts at 0, so negative delays never raise it.
                if (delay > maxDelay) {
                    maxDelay = delay;
                }
            }
        }
    }
}
