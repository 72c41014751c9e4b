/*
 * Fades characters in outward from the view centre while two stroked lines morph around them. The
 * lines first form an X that grows and then flattens. They become two horizontal rules at quarter
 * height, move out to frame the text and shrink. In a closing window before duration they shrink
 * to the centre while the characters fade out in reverse. onSetup makes the line paint,
 * onLayoutChanged measures bounds and gives each character a start time, and onDraw picks a phase
 * from the local time, then draws the lines and the characters. The corner points carry state from
 * frame to frame.
 */
package com.prilaren.indie.media.animtext;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

public class LinesTextView extends AnimateTextView {

    private Paint linePaint;
    private List<LinesLine> lines;
    private long maxEndTime;
    /**
     * Speed factor for the closing fade. The fade lasts maxEndTime/timeScale and replays the
     * character times that many times faster.
     */
    private float timeScale = 2;
    private float topMargin, bottomMargin;

    private PointF corner1, corner2, corner3, corner4;
    /**
     * Snapshot of the corners taken at the start of the 1100–1400 phase. savedCorner1.x below zero
     * means no snapshot has been taken yet.
     */
    private PointF savedCorner1, savedCorner2, savedCorner3, savedCorner4;

    public LinesTextView(Context context) {
        super(context);
    }

    public LinesTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSetup() {
        // 40 density-independent pixels converted to pixels. onLayoutChanged uses it as the text
        // offset.
        padding = 40 * getResources().getDisplayMetrics().density;
        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(3);
        setLineColor(textColor);

    }

    @Override
    public void setColors(int[] colors) {
        this.colors = colors;
        // A null or empty array is still stored, but the text and line colours stay unchanged.
        if (colors != null && colors.length>0){
            setTextColor(colors[0]);
            setLineColor(colors[0]);
        }
    }

    public void setLineColor(int color) {
        linePaint.setColor(color);
    }

    @Override
    protected void onLayoutChanged(StaticLayout layout) {
        // left starts high and right starts at zero, so the first line sets both. The result is
        // the widest horizontal extent over all lines, which bounds then shifts by the padding.
        float left = Integer.MAX_VALUE, right = 0;
        for (int i=0;i<layout.getLineCount();++i) {
            if (layout.getLineLeft(i) < left) {
                left = layout.getLineLeft(i);
            }
            if (layout.getLineRight(i) > right) {
                right = layout.getLineRight(i);
            }
        }
        offset = new PointF(padding, padding);
        bounds = new RectF(
                left + offset.x,
                layout.getLineTop(0) + offset.y,
                right + offset.x,
                layout.getLineBottom(layout.getLineCount()-1) + offset.y);

        corner1 = new PointF();
        corner2 = new PointF();
        corner3 = new PointF();
        corner4 = new PointF();
        savedCorner1 = new PointF(-1,-1);
        savedCorner2 = new PointF();
        savedCorner3 = new PointF();
        savedCorner4 = new PointF();

        // Squared half-diagonal of bounds. Math.abs does not change the non-negative sum.
        // LinesLine compares squared distances against it, so a character half a diagonal from the
        // centre gets ratio 1.
        float maxDistance = (float) Math.abs(bounds.width()*bounds.width()/4+bounds.height()*bounds.height()/4);
        lines = new ArrayList<>();
        maxEndTime = 0;
        for (int i=0;i<layout.getLineCount();++i) {
            if (layout.getLineStart(i)!=layout.getLineEnd(i)) {
                LinesLine line = new LinesLine(layout, i, offset, maxDistance, (float)viewWidth/2, (float)viewHeight/2);
                lines.add(line);
                // Becomes the longest span, over all characters, from baseDelay to the end of
                // their fade-in. The closing phase's length is derived from it.
                if (line.endTime > maxEndTime) {
                    maxEndTime = line.endTime;
                }
            }
        }
        topMargin = 15 * getResources().getDisplayMetrics().density;
        // getLineDescent is the depth below the baseline, so the bottom rule sits that much closer
        // to the last line than topMargin places the top rule. This needs at least one non-empty
        // line, otherwise lines.get(-1) throws.
        bottomMargin = topMargin - lines.get(lines.size()-1).descent;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        long time = getLocalTime();
        canvas.drawColor(backgroundColor);
        float centerX = (float) viewWidth/2;
        float centerY = (float) viewHeight/2;

        boolean backDraw = false;
        // Phase 0–800: each line grows from a top point along a 45° diagonal. o1 is w/2/√2 and c1
        // reaches w/√2 = 2·o1, so the lines end as an X reaching to centre ± (o1, o1). Example:
        // bounds width 400 gives o1≈70.7 and segments of length 200.
        if (time < 800) {
            float e1 = easeInOutCubic(time*1f/800);
            float w = bounds.width()/2;
            float c1 = e1*w/1.4142f;
            float o1 = w/2/1.4142f;
            corner1.set(centerX - o1, centerY - o1);
            corner3.set(centerX + o1, centerY - o1);
            corner2.set(corner1.x + c1, corner1.y + c1);
            corner4.set(corner3.x - c1, corner3.y + c1);

        } else if (time < 1100) {
            // Phase 800–1100: the angle π/4+e2 turns from 45° toward 4.5° while each line keeps
            // half-length w/2, so the X flattens. At 45°, c1 and c2 both equal o1, which matches
            // where the previous phase ended.
            float e2 = (float) (-Math.PI/4*easeInOutCubic((time-800)*1f/300)*0.9f);
            float w = bounds.width()/2;
            float c1 = (float) (Math.cos(0.25*Math.PI+e2)*w/2);
            float c2 = (float) (Math.sin(0.25*Math.PI+e2)*w/2);
            corner1.set(centerX - c1, centerY - c2);
            corner2.set(centerX + c1, centerY + c2);
            corner3.set(centerX + c1, centerY - c2);
            corner4.set(centerX - c1, centerY + c2);

            // Clearing the flag lets the next phase take a fresh snapshot when time runs through
            // it again.
            if (savedCorner1.x>0){
                savedCorner1.set(-1,-1);
            }

        } else if (time < 1400) {
            float e3 = easeInOutCubic((time-1100)*1f/300);
            // The snapshot is taken only on the first frame of this phase, so the interpolation
            // starts from where the previous phase left the corners.
            if (savedCorner1.x<0){
                savedCorner1.set(corner1.x, corner1.y);
                savedCorner2.set(corner2.x, corner2.y);
                savedCorner3.set(corner3.x, corner3.y);
                savedCorner4.set(corner4.x, corner4.y);
            }
            float bottomY = bounds.bottom - bounds.height()/4;
            float topY = bounds.top + bounds.height()/4;

            corner1.set(
                    savedCorner1.x+(bounds.left-savedCorner1.x)*e3,
                    savedCorner1.y+(bottomY-savedCorner1.y)*e3);
            corner2.set(
                    savedCorner2.x+(bounds.right-savedCorner2.x)*e3,
                    savedCorner2.y+(bottomY-savedCorner2.y)*e3);
            corner3.set(
                    savedCorner3.x+(bounds.right-savedCorner3.x)*e3,
                    savedCorner3.y+(topY-savedCorner3.y)*e3);
            corner4.set(
                    savedCorner4.x+(bounds.left-savedCorner4.x)*e3,
                    savedCorner4.y+(topY-savedCorner4.y)*e3);
        } else if (time < 1800) {
            // Phase 1400–1800: the rules move out to bottomMargin below and topMargin above
            // bounds. At e4=1, bottom-offset+(bottomMargin+offset) equals bottom+bottomMargin.
            float e4 = easeInOutCubic((time-1400)*1f/400);
            float offset = bounds.height()/4;
            corner1.set(bounds.left, bounds.bottom - offset + (bottomMargin + offset) * e4);
            corner2.set(bounds.right, bounds.bottom - offset + (bottomMargin + offset) * e4);
            corner3.set(bounds.right, bounds.top + offset - (topMargin + offset) * e4);
            corner4.set(bounds.left, bounds.top + offset - (topMargin + offset) * e4);
        } else if (time < 2800) {
            // Phase 1800–2800: both ends move in by a third of the width, leaving centred rules
            // one third as long. Until the closing phase begins, no branch runs and the corners
            // keep these values.
            float e5 = easeInOutCubic((time-1800)*1f/1000);
            float w = bounds.width()/3;
            corner1.set(bounds.left+w*e5, bounds.bottom + bottomMargin);
            corner2.set(bounds.right-w*e5, bounds.bottom + bottomMargin);
            corner3.set(bounds.right-w*e5, bounds.top - topMargin);
            corner4.set(bounds.left+w*e5, bounds.top - topMargin);
        } else if (time > duration - maxEndTime/timeScale) {
            // e6 falls from 1 to 0 as time nears duration, so the rules shrink from width/3 to
            // points at the view centre. Past duration the ratio turns negative and the eased
            // value is held at zero.
            float e6 = easeInOutCubic((float)(duration-time)/(maxEndTime/timeScale));
            if (e6<0) e6=0;
            float w = bounds.width()/6;
            corner1.set(centerX - w*e6, bounds.bottom + bottomMargin);
            corner2.set(centerX + w*e6, bounds.bottom + bottomMargin);
            corner3.set(centerX + w*e6, bounds.top - topMargin);
            corner4.set(centerX - w*e6, bounds.top - topMargin);
            // Time is remapped to run backwards at timeScale speed, from maxEndTime+baseDelay down
            // to baseDelay, against the jittered times. Example: maxEndTime 1900 gives a 950-long
            // window whose first frame maps to 950·2+1500=3400.
            time = (long) ((duration-time) * timeScale + LinesLine.baseDelay);
            backDraw = true;
        }

        // 绘制变形的方框
        canvas.drawLine(corner1.x, corner1.y, corner2.x, corner2.y, linePaint);
        canvas.drawLine(corner3.x, corner3.y, corner4.x, corner4.y, linePaint);

        // 绘制文字
        for (LinesLine line : lines) {
            for (int i=0;i<line.text.length();++i) {
                // The second half of a surrogate pair is drawn with the first.
                if (i > 0 && Character.isLowSurrogate(line.text.charAt(i)) && Character.isHighSurrogate(line.text.charAt(i - 1))) continue;
                // t is the progress through this character's charDuration window. Every start time
                // is at least baseDelay, so in forward play nothing shows before 1500.
                float t = (float) (time - (backDraw ? line.charRandomTimes[i] : line.charStartTimes[i])) / line.charDuration;
                if (t<0) {
                    continue;
                } else if (t > 1) {
                    t = 1;
                }
                float progress = easeInOutCubic(t);
                // Each colour channel and the alpha are scaled by progress, so the text's own
                // alpha is ignored. Example: red 200 at progress 0.5 gives red 100 and alpha 127.
                int cr = (int) (((textColor& 0xff0000) >>16) * progress);
                int cg = (int) (((textColor& 0xff00) >>8) * progress);
                int cb = (int) (((textColor& 0xff)) * progress);
                paint.setColor(((int) (255 * progress)<<24) | (cr<<16) | (cg<<8) | (cb));
                // Draws a whole code point, which is two chars for a surrogate pair, at its
                // measured x. That x already includes the line's left edge and the offset.
                canvas.drawText(line.text, i, i + Character.charCount(Character.codePointAt(line.text, i)), line.charX[i], line.baseline, paint);
            }
        }
    }

    public static class LinesLine extends Line {

        /**
         * Static, so every LinesLine and onDraw's remapping share these values.
         */
        public static long baseDelay = 1500;
        public static long charDuration = 500;
        public long[] charStartTimes;
        public long[] charRandomTimes;
        /**
         * Time from baseDelay until this line's last character is fully shown.
         */
        long endTime;

        public LinesLine(Layout layout, int line, PointF offset, float maxDistance, float centerX, float centerY) {
            super(layout, line, offset);
            this.charStartTimes = new long[text.length()];
            this.charRandomTimes = new long[text.length()];
            // All characters of a line share the vertical distance from the line's middle to the
            // centre.
            float centerLineY = (top + bottom)/2;
            for (int i = 0; i<text.length(); ++i){
                float distanceToCenterX = (centerX - (charX[i] + charWidths[i]/2));
                float distanceToCenterY = (centerY - centerLineY);
                float distanceToCenter = (float) Math.abs(distanceToCenterX*distanceToCenterX+ distanceToCenterY*distanceToCenterY);
                // The start time is linear in the squared-distance ratio: a character at the
                // centre starts at 1500, one at ratio 1 at 2900, and ratios above 1 start later.
                charStartTimes[i] = (long) ((distanceToCenter / maxDistance) * 1400 + baseDelay);
                long endChange = charStartTimes[i] + charDuration - baseDelay;
                if (endTime < endChange) {
                    endTime = endChange;
                }
                // Reverse-play time, offset by a random amount in [-400, 400) from the start time
                // and fixed when the line is built.
                charRandomTimes[i] = (long) (charStartTimes[i] + (Math.random()-0.5f)*800);
            }
        }
    }

}
