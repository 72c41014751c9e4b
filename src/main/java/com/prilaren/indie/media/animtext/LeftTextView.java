/*
 * Animates text lines sliding out from behind a vertical white bar. onLayoutChanged turns each
 * non-empty layout line into a LeftLine, staggers their start delays by 100 and derives
 * strokeStartTime. onDraw reads the local time each frame. After 800 it reveals the lines. Over
 * the first 1000 it sweeps and rotates the bar in to x=20, then holds it, then shortens it over
 * 100 starting at strokeStartTime.
 */
package com.prilaren.indie.media.animtext;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class LeftTextView extends AnimateTextView {

    private Paint paint6;
    private Path path;
    private StaticLayout layout;
    private List<LeftLine> lines;
    private Matrix matrix = new Matrix();
    /**
     * Time at which the bar starts to shrink. It is set in onLayoutChanged and read in onDraw.
     */
    private long strokeStartTime;

    public LeftTextView(Context context) {
        super(context);
    }

    public LeftTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayoutChanged(StaticLayout layout) {
        lines = new ArrayList<>();
        long startTime = 0;
        for (int i=0;i<layout.getLineCount();++i) {
            // Lines with no characters are skipped and don't advance the delay, so every LeftLine
            // has at least one character, which its width calculation needs.
            if (layout.getLineStart(i)!=layout.getLineEnd(i)) {
                lines.add(new LeftLine(layout, i, this.offset, startTime));
                startTime+=100;
            }
        }
        this.path = new Path();
        this.paint6 = new Paint();
        paint6.setColor(Color.WHITE);
        paint6.setStyle(Paint.Style.STROKE);
        paint6.setStrokeWidth(10);
        this.layout = layout;
        // After the loop startTime is 100 per kept line, so this equals 100n+1100. With 3 lines it
        // is 1400, which is 100 before the last line (delay 200) finishes its reveal at
        // 800+200+500=1500.
        strokeStartTime = startTime - 100 * 2 + 800 + 500;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        long time = getLocalTime();
        canvas.drawColor(backgroundColor);
        if (time>800){
            for (int i=0;i<lines.size();++i){
                LeftLine line = lines.get(i);
                // Each reveal lasts 500 and starts at 800 plus the line's delay. The text is
                // shifted left by its unrevealed width and clipped to end at 40 plus the revealed
                // width, so it slides out from beside the bar. Example: width 300 at lineTime 250
                // draws at x=-110 and shows up to x=190.
                if (time>(800+line.startDelay) && time<(800+line.startDelay+500)){
                    long lineTime = time - 800 - line.startDelay;
                    canvas.save();
                    canvas.clipRect(20,line.top, 40+line.textWidth*lineTime/ 500f, line.bottom);
                    canvas.drawText(line.text.toString(),40+(-line.textWidth+line.textWidth*lineTime/ 500f), line.baseline,paint);
                    canvas.restore();
                } else {
                    // Once its reveal is over a line stays at x=40. Before the reveal starts it is
                    // not drawn.
                    if (time>=(800+line.startDelay+500)){
                        canvas.drawText(line.text.toString(),40, line.baseline,paint);
                    }
                }
            }
        }
        if (time<=1000){
            float e = (float) time/1000;
            // The bar's x goes from the right edge at e=0 to 20 at e=1, scaled by easeInPower.
            float x = viewWidth - (viewWidth - 20)*easeInPower(e,1);
            float y = viewHeight/2;
            // setRotate followed by the pre- and post-translation rotates the bar by 180·e degrees
            // about its own centre (x, viewHeight/2) as it slides in.
            matrix.setRotate(180*e);
            matrix.preTranslate(-x,-y);
            matrix.postTranslate(x,y);
            canvas.save();
            canvas.concat(matrix);
            // A vertical segment whose half-height grows toward layout height/2+15. moveTo and
            // lineTo accumulate, so without the reset below the old segments would be drawn again
            // next frame.
            path.moveTo(x,viewHeight/2);
            path.lineTo(x,viewHeight/2-(layout.getHeight()/2+15)*easeInPower(e,1));
            path.lineTo(x,viewHeight/2+(layout.getHeight()/2+15)*easeInPower(e,1));
            canvas.drawPath(path,paint6);
            canvas.restore();
            matrix.reset();
            path.reset();
        } else if (time<strokeStartTime) {
            path.moveTo(20,viewHeight/2);
            path.lineTo(20,viewHeight/2-(layout.getHeight()/2+15));
            path.lineTo(20,viewHeight/2+(layout.getHeight()/2+15));
            canvas.drawPath(path,paint6);
            path.reset();
        }
        // Over the 100 after strokeStartTime the extra half-height goes linearly from +15 to -12.
        // Halfway through it is 7.5-6=1.5.
        if (time>=strokeStartTime && time<=strokeStartTime+100) {
            path.moveTo(20,viewHeight/2);
            path.lineTo(20, viewHeight/2-(layout.getHeight()/2+(strokeStartTime + 100 - time)/100f*15-(time-strokeStartTime)/100f*12));
            path.lineTo(20, viewHeight/2+(layout.getHeight()/2+(strokeStartTime + 100 - time)/100f*15-(time-strokeStartTime)/100f*12));
            canvas.drawPath(path,paint6);
            path.reset();
        } else if (time>strokeStartTime+100) {
            path.moveTo(20,viewHeight/2);
            path.lineTo(20,viewHeight/2-(layout.getHeight()/2+(1-1)*15-1*12));
            path.lineTo(20,viewHeight/2+(layout.getHeight()/2+(1-1)*15-1*12));
            canvas.drawPath(path,paint6);
            path.reset();
        }
    }

    public static class LeftLine extends Line {

        private float textWidth;
        private long startDelay;

        public LeftLine(Layout layout, int line, PointF offset, long startDelay) {
            super(layout, line, offset);
            this.startDelay = startDelay;
            // Distance from the first character's left edge to the last character's right edge.
            // The text must not be empty, which onLayoutChanged ensures.
            this.textWidth = charX[text.length()-1] + charWidths[text.length()-1] - charX[0];
        }
    }
}
