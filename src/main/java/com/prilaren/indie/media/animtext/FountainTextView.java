/*
 * Sprays 280 scaled copies of the whole text block outward from near the view centre. Each copy
 * follows its own ballistic path, grows as it moves toward the viewer and fades near its end.
 * onLayoutChanged gives the copies starts 15 apart with random speed, elevation and direction, and
 * collects the layout's non-empty lines. onDraw derives each live copy's position, scale and
 * opacity from its age and redraws all lines under that transform.
 */
package com.prilaren.indie.media.animtext;

import android.content.Context;
import android.graphics.Canvas;
import android.text.StaticLayout;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class FountainTextView extends AnimateTextView {

    private StaticLayout layout;
    private List<Movement> movements;
    private long nextStart;
    private List<Line> lines;
    private int offsetX;
    private int offsetY;

    public FountainTextView(Context context) {
        super(context);
    }

    public FountainTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSetup() {
        super.onSetup();
        padding = 50 * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onLayoutChanged(StaticLayout layout) {
        super.onLayoutChanged(layout);
        this.layout = layout;

        movements = new ArrayList<>();
        lines = new ArrayList<>();
        nextStart = 0;

        // Starts run from 0 to 4185, speeds from 150 to 199, and spread covers every direction
        // from 0 to 359°.
        for (int j = 0; j < 280; j++) {
            Movement m1 = new Movement(nextStart, randomInt(50) + 150, getAngel(), randomInt(360));
            nextStart += 15;
            movements.add(m1);
        }

        for (int i = 0; i < layout.getLineCount(); i++) {
            if (layout.getLineStart(i) != layout.getLineEnd(i)) {
                Line line = new Line(layout, i, offset);
                lines.add(line);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawColor(backgroundColor);
        long time = getLocalTime();

        // The origin is the view centre shifted up and left by 5% of the layout size.
        offsetX = (int) (getWidth() / 2 - layout.getWidth() * 0.05);
        offsetY = (int) (getHeight() / 2 - layout.getHeight() * 0.05);

        for (Movement movement : movements) {
            // Each copy is drawn for 2200 after its start.
            if (time < movement.startTime || time > movement.startTime + 2200) {
                continue;
            }

            float offsetTime = time - movement.startTime;

            float positionX = (float) (movement.velocityX * offsetTime) / 60f;
            // The 0.06 t² term pulls each copy downward more as it ages.
            float positionY = (float) (-movement.velocityY * offsetTime + 0.06 * offsetTime * offsetTime) / 60f;
            float positionZ = (float) (movement.depthSpeed * offsetTime) / 60f;

            canvas.save();
            canvas.translate(offsetX, offsetY);
            // Scale grows with depth. Opacity is 0 below scale 0.04 and ramps linearly to 1 at
            // 0.1.
            float scale = (float) positionZ / 15000f;
            float opacity = scale < 0.04 ? 0 : (scale < 0.1 ? (float) scale / 0.1f : 1);

            // Upward-moving copies fade once t × 0.12 passes both velocityY and 170, reaching 0 at
            // 230. Example: t = 1600 gives y2 = 22 and caps opacity near 0.63.
            if (offsetTime * 0.12 > movement.velocityY) {
                double y2 = offsetTime * 0.12 - 170;
                if (y2 >= 0 && movement.velocityY > 0) {
                    float finalOpacity = 1 - (float) y2 / 60f;
                    opacity = Math.min(opacity, finalOpacity <= 0 ? 0 : finalOpacity);
                }
            }

            paint.setAlpha((int) (opacity * 255));
            // Because the scale is applied before the translate, the position offsets shrink with
            // the copy.
            canvas.scale(scale, scale);
            canvas.translate(positionX, positionY);
            drawLines(canvas);
            canvas.restore();
        }
    }

    public void drawLines(Canvas canvas) {
        for (Line line : lines) {
            // Each line is drawn whole from its first character's x, using the alpha set for this
            // copy.
            canvas.drawText(line.text.toString(), line.charX[0], line.baseline, paint);
        }
    }

    public class Movement {
        private double velocityX;
        private long startTime;
        private double depthSpeed;
        private double velocityY;
        private double speed;
        private double angle;
        private double spread;
        private double planarSpeed;

        public Movement(long startTime, float speed, int angle, int spread) {
            this.startTime = startTime;
            this.speed = speed;
            this.angle = angle;
            this.spread = spread;
            // The elevation angle splits speed into depth and planar parts, and spread then splits
            // the planar part into x and y.
            this.depthSpeed = this.speed * Math.sin(angle * (Math.PI / 180d));
            this.planarSpeed = this.speed * Math.cos(angle * (Math.PI / 180d));
            this.velocityX = this.planarSpeed * Math.cos(spread * (Math.PI / 180d));
            this.velocityY = this.planarSpeed * Math.sin(spread * (Math.PI / 180d));
        }
    }

    /**
     * Returns 0 to range - 1 from a new Random.
     */
    public int randomInt(int range) {
        int fraction = new Random().nextInt(range);
        return fraction;
    }

    /**
     * One time in three this picks 30 to 69°, otherwise 140 to 169°. Both give a positive
     * depthSpeed, so every copy grows, but the second range has a negative cosine, which reverses
     * the planar direction.
     */
    public int getAngel() {
        int i = new Random().nextInt(3);
        if (i == 1) {
            return randomInt(40) + 30;
        }
        return randomInt(30) + 140;
    }

}
