/*
 * Draws a neon-sign effect: a glowing rounded frame around the text bounds, plus text drawn
 * character by character with a soft shadow, all driven by getLocalTime(). onLayoutChanged builds
 * Line records, splits them into MyChar entries and then calls init to create the paints, so it
 * must run before the first onDraw. Up to 1500 ms onDraw dims the frame, then brightens it again
 * until 3000 ms while the text blinks in fixed windows. After that, frame and text stay at steady
 * brightness. The hsv array carries the frame color between frames, and only its value component
 * is rewritten.
 */
package com.prilaren.indie.media.animtext;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;
import android.text.StaticLayout;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/*
霓虹播放：
0.0-1.5s：外框逐渐变暗
1.5-3.0s：外框逐渐变亮
0.0-3.0s：文字闪烁
3.0s之后：外框与文字常亮
 */
public class Neon1TextView extends AnimateTextView{
    private List<Line> lines;
    private List<MyChar> chars;
    private Paint xorPaint;
    private Paint glowPaint;
    private Paint blackPaint;

    /**
     * Hue, saturation and value of the frame color; onDraw rewrites only index 2 and stops
     * updating it after 3000 ms, so the paints keep the last color set.
     */
    private float[] hsv;
    private int currentColor;
    /**
     * Scratch array reused to convert textColor on every character draw.
     */
    private float[] hsvBuffer;

    public Neon1TextView(Context context) {
        super(context);
    }

    public Neon1TextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSetup() {
        // Padding of 40 dp, e.g. 80 px at density 2.
        padding = getResources().getDisplayMetrics().density * 40;
    }

    @Override
    protected void onLayoutChanged(StaticLayout staticLayout) {
        // BlurMaskFilter on glowPaint is not rendered by hardware-accelerated canvases, so this
        // view draws in a software layer.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        lines = new ArrayList<>();
        chars = new ArrayList<>();

        for (int i = 0; i < staticLayout.getLineCount(); i++) {
            // Lines with no characters (start equals end) get neither a Line nor MyChar entries.
            if (staticLayout.getLineStart(i) != staticLayout.getLineEnd(i)) {
                Line line = new Line(staticLayout, i, offset);
                lines.add(line);
                addLineChars(line);
            }
        }

        // init runs on every layout change, recreating the paints and resetting hsv to the
        // starting blue.
        init();
    }

    public void init()
    {
        hsv = new float[3];
        hsvBuffer = new float[3];

        glowPaint = new Paint();
        glowPaint.setAntiAlias(true);
        currentColor = Color.argb(255, 16, 134, 232);
        Color.RGBToHSV(16, 134, 232, hsv); //记录下初始的hsv
        glowPaint.setColor(currentColor);
        glowPaint.setStyle(Paint.Style.FILL);
        //模糊效果
        BlurMaskFilter blur = new BlurMaskFilter(80, BlurMaskFilter.Blur.SOLID);
        // SOLID keeps the rectangle opaque inside and adds an 80 px blur halo outside it.
        glowPaint.setMaskFilter(blur);
        setWillNotDraw(false);

        xorPaint = new Paint();
        xorPaint.setAntiAlias(true);
        xorPaint.setColor(currentColor);
        xorPaint.setStyle(Paint.Style.FILL);
        // XOR clears pixels where both the new shape and the existing content are opaque, so the
        // inner rect punches out the glow rect's middle and leaves a glowing band about 6 px wide.
        xorPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.XOR));

        blackPaint = new Paint();
        blackPaint.setAntiAlias(true);
        blackPaint.setColor(Color.BLACK);
        blackPaint.setStyle(Paint.Style.FILL);
    }

    public void addLineChars(Line line)
    {
        // One MyChar per character in the line, indexed from 0 into line.text and line.charX.
        for (int i = 0; i < line.endIndex - line.startIndex; i++) {
            MyChar myChar = new MyChar(line, i);
            chars.add(myChar);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(backgroundColor);
        long currentTime = getLocalTime();
        if (currentTime <= 1500){
            // Value falls linearly from 1.0 to 0.7; at 750 ms it is 1 - 750*0.3/1500 = 0.85.
            hsv[2] = 1 - currentTime*0.3f/1500;
            currentColor = Color.HSVToColor(hsv); //只用改变hsv得value值,函数获取到的currentColor会变暗
            xorPaint.setColor(currentColor);
            glowPaint.setColor(currentColor);

            // The float drawRoundRect overload needs API 21, so older devices get no frame; the
            // glow rect sits 10 px outside bounds and the XOR rect 4 px, both with 20 px corners.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                canvas.drawRoundRect(bounds.left - 10, bounds.top - 10, bounds.right + 10, bounds.bottom + 10, 20, 20, glowPaint);
                canvas.drawRoundRect(bounds.left - 4, bounds.top - 4, bounds.right + 4, bounds.bottom + 4, 20, 20, xorPaint);
            }
        }else if (currentTime <= 3000){
            // Value climbs back from 0.7 to 1.0, continuous with the first phase; at 2250 ms it is
            // 0.7 + 750*0.3/1500 = 0.85.
            hsv[2] = 0.7f+(currentTime-1500)*0.3f/1500;
            currentColor = Color.HSVToColor(hsv); //只用改变hsv得value值,函数获取到的currentColor会变亮
            xorPaint.setColor(currentColor);
            glowPaint.setColor(currentColor);
            // A 40 ms blackout of the frame, matching the first text blackout below.
            if (currentTime > 2800 && currentTime < 2840){
                //什么都不画
            }else{
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    canvas.drawRoundRect(bounds.left - 10, bounds.top - 10, bounds.right + 10, bounds.bottom + 10, 20, 20, glowPaint);
                    canvas.drawRoundRect(bounds.left - 4, bounds.top - 4, bounds.right + 4, bounds.bottom + 4, 20, 20, xorPaint);
                }
            }
        }else{
            // No color update here: the paints keep whatever color the last earlier frame set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                canvas.drawRoundRect(bounds.left - 10, bounds.top - 10, bounds.right + 10, bounds.bottom + 10, 20, 20, glowPaint);
                canvas.drawRoundRect(bounds.left - 4, bounds.top - 4, bounds.right + 4, bounds.bottom + 4, 20, 20, xorPaint);
            }
        }

        // The three time-window checks inside this loop do not depend on c, so each return ends
        // onDraw and hides all text in that window, not just one character.
        for (MyChar c:chars)
        {
            // 这些时间段内不画文字
            if (currentTime > 2800 && currentTime < 2840){
                return;
            }

            if (currentTime > 2900 && currentTime < 2940){
                return;
            }

            if(currentTime > 1460 && currentTime < 1500){
                return;
            }

            // Before 3000 ms every character runs a 1500 ms brightness cycle; glitching ones also
            // vanish for 1000-1040 and 1400-1440 ms of each cycle, e.g. at 2500 ms (passTime
            // 1000).
            if(currentTime < 3000){
                if (c.glitching){
                    long passTime = currentTime % 1500;
                    if (passTime >= 1000 && passTime <= 1040){
                        continue;
                    }else if(passTime >= 1400 && passTime <= 1440){
                        continue;
                    }else{
                        // Keeps textColor's hue and saturation but forces value from 1.0 toward
                        // 0.95 over the cycle, while the shadow radius drops from 10 to 5; at
                        // passTime 750 value is 0.975 and radius 7.5.
                        Color.RGBToHSV(Color.red(textColor), Color.green(textColor), Color.blue(textColor), hsvBuffer);
                        hsvBuffer[2] = 1-passTime*0.05f/1500;
                        paint.setColor(Color.HSVToColor(hsvBuffer));
                        // The shadow uses the text's own color, giving the glow around each
                        // letter.
                        paint.setShadowLayer(10-(passTime*5)/1500f, 0, 0, paint.getColor());

                        canvas.drawText(c.character+"", c.x, c.baseline, paint);
                    }

                }else{
                    long passTime = currentTime % 1500;
                    Color.RGBToHSV(Color.red(textColor), Color.green(textColor), Color.blue(textColor), hsvBuffer);
                    hsvBuffer[2] = 1-passTime*0.05f/1500;
                    paint.setColor(Color.HSVToColor(hsvBuffer));
                    paint.setShadowLayer(10-(passTime*5)/1500f, 0, 0, paint.getColor());

                    canvas.drawText(c.character+"", c.x, c.baseline, paint);
                }
            }else{
                // Hue and saturation are converted from textColor here.
                // Only brightness and the shadow are pinned here.
                Color.RGBToHSV(Color.red(textColor), Color.green(textColor), Color.blue(textColor), hsvBuffer);
                // Steady state: full value and a fixed shadow radius of 10.
                hsvBuffer[2] = 1;
                paint.setColor(Color.HSVToColor(hsvBuffer));
                paint.setShadowLayer(10- 0, 0, 0, paint.getColor());

                canvas.drawText(c.character+"", c.x, c.baseline, paint);
            }

        }
    }

    /**
     * Per-character snapshot of position taken from a Line; onDraw reads only character, x,
     * baseline and glitching.
     */
    public static class MyChar {
        private char character;
        private float x, top, right, bottom, baseline;
        private boolean glitching;

        public MyChar(Line line, int charIndex) {
            this.character = line.text.charAt(charIndex);
            this.x = line.charX[charIndex];
            this.top = line.top;
            this.right = line.charX[charIndex] + line.charWidths[charIndex];
            this.bottom = line.bottom;
            this.baseline = line.baseline;

            // Chosen once per layout; a character keeps its glitch flag until onLayoutChanged
            // rebuilds chars.
            glitching = rollGlitch();
        }

        public boolean rollGlitch() {
            //1/16概率
            Random item = new Random();
            // nextInt(16) yields 0 to 15, so exactly one of 16 outcomes marks the character as
            // glitching.
            return 1 == item.nextInt(16);
        }
    }
}
