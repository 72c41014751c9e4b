/*
 * Animates a quotation layout over a 6000 ms cycle. In the first 500 ms a horizontal rule grows
 * left to right across the vertical center. Until 1500 ms it splits into two rules moving up and
 * down while a clip between them reveals the text. Afterwards rules and text stay put, and a large
 * quote mark rises from behind the top rule and then bobs by 6 px. onLayoutChanged computes rule
 * positions and builds quotePaint through init before laying out the quote mark, so it must run
 * before drawing.
 */
package com.prilaren.indie.media.animtext;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class Quote1TextView extends AnimateTextView{

    private List<Line> lines;
    private Line quoteMark;

    private TextPaint quotePaint;
    private Path topPath;
    private Path bottomPath;

    private Paint linePaint;
    private float leftX;
    private float rightX;
    private float lineWidth;
    private float contentHeight;
    private float quoteHeight;

    public Quote1TextView(Context context) {
        super(context);
    }

    public Quote1TextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSetup() {
        super.onSetup();
        padding = getResources().getDisplayMetrics().density * 50;
    }

    @Override
    protected void onLayoutChanged(StaticLayout staticLayout) {

        lines = new ArrayList<>();
        // Starts at the view's center and drops to the smallest first-character x of any non-empty
        // line.
        float lastleftX = this.viewWidth/2f;
        for (int i = 0; i < staticLayout.getLineCount(); i++) {
            if (staticLayout.getLineStart(i) != staticLayout.getLineEnd(i)) {
                Line line = new Line(staticLayout, i, offset);
                if (line.charX[0] < lastleftX){
                    lastleftX = line.charX[0];
                }
                lines.add(line);
            }
        }

        topPath = new Path();
        bottomPath = new Path();

        // Rules start 25 px left of the text and mirror around the center: viewWidth 1000 and
        // leftmost x 200 give leftX 175, rightX 825, lineWidth 650.
        leftX = lastleftX - 25;
        rightX = this.viewWidth - leftX;
        lineWidth = rightX - leftX;

        init();//第一阶段的两条线，画笔
        // The quote mark gets its own centered layout with quotePaint, so its charX[0] centers it
        // horizontally; init must have created quotePaint first.
        StaticLayout staticLayout_quote = new StaticLayout("“", quotePaint, (int) (this.viewWidth - padding * 2), Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
        quoteMark = new Line(staticLayout_quote, 0, offset);//引号在第三阶段使用

        // Final distance between the two rules: text height plus 50 px.
        contentHeight = staticLayout.getHeight() + 50;
        // How far below its resting point the quote mark starts rising.
        quoteHeight = quoteMark.bottom - quoteMark.top; // 后半截才用上

        duration = 6000;
    }

    private void init()
    {
        linePaint = new Paint();
        // Starts with the text color; setTextColor keeps it in sync later.
        linePaint.setColor(paint.getColor());
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(8);

        quotePaint = new TextPaint();
        quotePaint.setColor(Color.WHITE);
        quotePaint.setStyle(Paint.Style.STROKE);
        quotePaint.setAntiAlias(true);
        quotePaint.setStrokeWidth(4);
        // The quote mark is drawn as an outline at twice the text size.
        quotePaint.setTextSize((float) (paint.getTextSize()*2));
        quotePaint.setTypeface(Typeface.DEFAULT);
    }

    @Override
    public void setTextColor(int color) {
        super.setTextColor(color);
        // linePaint is null until the first layout change.
        if (linePaint != null)
        {
            linePaint.setColor(color);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        long currentTime = getLocalTime();
        canvas.drawColor(backgroundColor);

        //1.两条线从左向右画出
        if(currentTime <= 500){
            topPath.reset();
            bottomPath.reset();
            // Both paths coincide here, so only one rule is visible while it grows by lineWidth
            // times the eased progress.
            topPath.moveTo(leftX, this.viewHeight/2f);
            bottomPath.moveTo(leftX, this.viewHeight/2f);
            topPath.lineTo(leftX+lineWidth*easeOutPower((float) currentTime /500, 1), this.viewHeight/2f);
            bottomPath.lineTo(leftX+lineWidth*easeOutPower((float) currentTime /500, 1), this.viewHeight/2f);

            canvas.drawPath(topPath, linePaint);
            canvas.drawPath(bottomPath, linePaint);

        }else if(currentTime <= 1500) {
        //2.两条线与内容同时变化，由中间向两边变换开
            topPath.reset();
            bottomPath.reset();
            // Each rule sits contentHeight/2 times the eased progress from the center, and the
            // clip below uses the same band so text appears from the middle outward.
            topPath.moveTo(leftX, this.viewHeight/2f-contentHeight/2* easeOutPower((float) (currentTime-500) / 1000, 1));
            bottomPath.moveTo(leftX, this.viewHeight/2f+contentHeight/2* easeOutPower((float) (currentTime-500) / 1000, 1));
            topPath.lineTo(rightX, this.viewHeight/2f-contentHeight/2* easeOutPower((float) (currentTime-500) / 1000, 1));
            bottomPath.lineTo(rightX, this.viewHeight/2f+contentHeight/2* easeOutPower((float) (currentTime-500) / 1000, 1));
            canvas.drawPath(topPath, linePaint);
            canvas.drawPath(bottomPath, linePaint);

            canvas.save();
            canvas.clipRect(leftX, this.viewHeight/2f-contentHeight/2* easeOutPower((float) (currentTime-500) / 1000, 1),
                    rightX, this.viewHeight/2f+contentHeight/2* easeOutPower((float) (currentTime-500) / 1000, 1));
            for (Line line:lines)
            {
                canvas.drawText(line.text.toString(), line.charX[0], line.baseline, paint);
            }
            canvas.restore();
        }else {
            //3.文字与两条线停留，引号出现
            topPath.reset();
            bottomPath.reset();
            topPath.moveTo(leftX, this.viewHeight/2f- (float) contentHeight/2);
            bottomPath.moveTo(leftX, this.viewHeight/2f+ (float) contentHeight/2);
            topPath.lineTo(rightX, this.viewHeight/2f- (float) contentHeight/2);
            bottomPath.lineTo(rightX, this.viewHeight/2f+ (float) contentHeight/2);

            canvas.drawPath(topPath, linePaint);
            canvas.drawPath(bottomPath, linePaint);
            for (Line line:lines)
            {
                canvas.drawText(line.text.toString(), line.charX[0], line.baseline, paint);
            }

            //文字达到最大范围时，quoteMark开始往上走
            long t = currentTime - 1500;
            // t is the time since the rules reached full spread; during its first 1200 ms the mark
            // rises into place.
            if (t <= 1200){
                canvas.save();
                // Clip to the area above the top rule so the quote mark stays hidden until its
                // glyph rises past the rule.
                canvas.clipRect(0, 0, viewWidth, (float) this.viewHeight/2 - (float) contentHeight/2);

                // Baseline moves from topRule + 10 + quoteHeight at t = 0 to topRule + 10 at t =
                // 1200; at t = 600 it is halfway.
                canvas.drawText(quoteMark.text.toString(), quoteMark.charX[0], (float) this.viewHeight/2 - (float) contentHeight/2+10+ quoteHeight *(1-t/1200f), quotePaint);

                canvas.restore();
            }else{
                long t2 = currentTime - 2700;
                // After 2700 ms the mark bobs: even 1200 ms periods move it down from 0 to 6 px,
                // odd ones back up; e.g. t2 = 1800 is an odd period at fraction 0.5, 3 px down.
                if((t2/1200)%2 == 0){
                    canvas.save();
                    canvas.clipRect(0, 0, viewWidth, (float) this.viewHeight/2 - (float) contentHeight/2);

                    canvas.drawText(quoteMark.text.toString(), quoteMark.charX[0], (float) this.viewHeight/2 - (float) contentHeight/2+10+ (t2- (t2/1200)*1200)/1200f*6, quotePaint);

                    canvas.restore();
                }else{
                    canvas.save();
                    canvas.clipRect(0, 0, viewWidth, (float) this.viewHeight/2 - (float) contentHeight/2);

                    canvas.drawText(quoteMark.text.toString(), quoteMark.charX[0], (float) this.viewHeight/2 - (float) contentHeight/2+10+6- (t2- (t2/1200)*1200)/1200f*6, quotePaint);

                    canvas.restore();
                }

            }

        }
    }
}
