/*
 * Animates only the first line of text in two parts over a fixed 5000. The first word fades in
 * centred and slides to the left edge, the rest of the line then wipes in beside it, and finally
 * everything fades out. onLayoutChanged ignores the layout it is given, lays out the first line
 * alone, sizes viewHeight to it and builds one BasicLine holding the split widths. onDraw places
 * the two parts from those widths according to the local time.
 */
package com.prilaren.indie.media.animtext;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class MixTextView extends AnimateTextView {

    private TextPaint textPaint;
    private StaticLayout layout;
    private List<BasicLine> lines;

    public MixTextView(Context context) {
        super(context);
    }

    public MixTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayoutChanged(StaticLayout layout) {
        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(paint.getTypeface());
        textPaint.setColor(paint.getColor());

        // A run of newlines counts as one break. Leading newlines are dropped first, so the first
        // element is never empty.
        String firstLine = text.replace("\t"," ").replaceFirst("^\\n+", "").split("\\n+")[0];
        this.layout = new StaticLayout(firstLine, paint, (int) viewWidth, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
        // Height becomes the one-line layout plus padding above and below.
        viewHeight = this.layout.getHeight() + padding * 2;
        lines = new ArrayList<>();
        BasicLine basicLine = new BasicLine(new Line(this.layout, 0, new PointF(padding,padding)));
        lines.add(basicLine);
        duration = 5000;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(backgroundColor);
        long time = getLocalTime();
        for (BasicLine basicLine : lines) {
            // 0–1500: alpha rises linearly from 0 to 255 while only the first word is drawn,
            // centred by its own width, which leaves out the trailing space in leftText.
            if (time <= 1500) {
                float t = (float) time / 1500;
                paint.setAlpha((int)(255 * t));
                canvas.drawText(basicLine.leftText, (viewWidth - basicLine.firstWordWidth)/2f, basicLine.baseline, paint);
            } else if (time <= 2300) {
                // 1500–1800: the first word slides linearly from centred to x=0. Between 1500 and
                // 3500 the paint keeps the alpha last set in the first phase.
                if (time <= 1800) {
                    float t = (float) (time-1500) / 300;
                    canvas.drawText(basicLine.leftText, (viewWidth - basicLine.firstWordWidth)/2f*(1-t), basicLine.baseline, paint);
                } else {
                    canvas.drawText(basicLine.leftText, 0, basicLine.baseline, paint);
                }
                // 1700–2300: the rest is drawn rightWidth to the left of its place and clipped to
                // its final box, so it slides in. Example: with rightWidth 200 at t=0.5 it is
                // drawn at rightStartX-100, and its first 100 are hidden.
                if (time > 1700) {
                    float t = (float) (time-1700) / 600;
                    canvas.save();
                    canvas.clipRect(basicLine.rightStartX, basicLine.top, basicLine.rightStartX+basicLine.rightWidth, basicLine.bottom);
                    canvas.drawText(basicLine.rightText, (basicLine.rightStartX - basicLine.rightWidth*(1-t)), basicLine.baseline, paint);
                    canvas.restore();
                }
            } else if (time <= 3500) {
                canvas.drawText(basicLine.leftText, 0, basicLine.baseline, paint);
                canvas.drawText(basicLine.rightText, basicLine.rightStartX, basicLine.baseline, paint);
            } else {
                // After 3500 the alpha falls linearly and reaches 0 at 5000, the duration set in
                // onLayoutChanged.
                float t = (float) (time-3500) / 1500;
                paint.setAlpha((int)(255 * (1-t)));
                canvas.drawText(basicLine.leftText, 0, basicLine.baseline, paint);
                canvas.drawText(basicLine.rightText, basicLine.rightStartX, basicLine.baseline, paint);
            }
        }
    }

    public static class BasicLine {

        private String leftText, rightText;

        private float baseline, totalWidth, firstWordWidth, rightStartX, rightWidth;
        private float top;
        private float bottom;

        /**
         * Splits at the first space. For "Hello big world", leftText is "Hello " including the
         * space and rightText is "big world". When split yields a single piece, rightText is
         * empty.
         */
        public BasicLine(Line line) {
            String str = line.text.toString();
            str = str.replace("\t"," ");
            String[] strs = str.split(" ");
            if (strs.length == 1) {
                leftText = strs[0];
                rightText = "";
            } else {
                leftText = str.substring(0, strs[0].length()+1);
                rightText = str.substring(strs[0].length()+1);
            }
            baseline = line.baseline;
            // Width from charX[0] to the right edge of the first word's last character. Math.max
            // keeps the index at 0 when the line starts with a space and the first piece is empty.
            firstWordWidth = line.charX[Math.max(0,strs[0].length()-1)] + line.charWidths[Math.max(0,strs[0].length()-1)] - line.charX[0];
            // If the first word is the whole line, the rest starts right after it. Otherwise
            // rightStartX is the right edge of the separating space, which is the width of
            // leftText. It is measured from the line start because both parts are drawn from x=0.
            if (strs[0].length() == line.charX.length){
                rightStartX = firstWordWidth;
            } else {
                rightStartX = line.charX[strs[0].length()] + line.charWidths[strs[0].length()] - line.charX[0];
            }
            top = line.top;
            bottom = line.bottom;
            totalWidth = line.charX[line.text.length()-1] + line.charWidths[line.text.length()-1] - line.charX[0];
            // Width of the rest of the line, used as the clip width while it slides in.
            rightWidth = totalWidth - rightStartX;
        }
    }
}
