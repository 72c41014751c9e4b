/*
 * Reveals the text one character at a time in random order while the view jumps between random
 * zoomed and shifted framings, then hides the characters again in the last 1100 ms.
 * onLayoutChanged gives each character a random reveal time from a shared pool of slots and builds
 * the camera keypoints up to near the last reveal. onDraw chooses the framing from the next
 * keypoint and draws only characters whose time has come. In the outro it replays the same
 * timeline compressed into about one second, removing characters instead.
 */
package com.prilaren.indie.media.animtext;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

public class GlitchTextView extends AnimateTextView {

    private List<GlitchLine> glitchLines;
    private List<KeyPoint> keyPoints;


    private long maxCharTime;
    private long glitchWindow;

    public GlitchTextView(Context context) {
        super(context);
    }

    public GlitchTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSetup() {
        // Reserves 80 dp of padding.
        padding = getResources().getDisplayMetrics().density * 80;
    }

    @Override
    protected void onLayoutChanged(StaticLayout layout) {

        List<Integer> ints = new ArrayList<>();
        // The first n = two-thirds of the characters get distinct slots 0..n−1, and the rest reuse
        // random slots from that range. For 9 characters, n is 6: slots 0–5, plus three random
        // repeats.
        int n = text.length() * 2 / 3;
        int i = 0;
        for (i = 0; i < text.length(); i++) {
            if (i < n) {
                ints.add(i);
            } else {
                int j = (int) (Math.random() * n);
                ints.add(j);
            }
        }
        // Each slot is at most 100 ms wide. For duration 5000 and n = 6, (5000 − 2500) / 6 = 416,
        // clamped to 100. The guard covers texts of one character or none, where n is 0.
        glitchWindow = Math.min((duration - 2500) / (n == 0 ? 1 : n), 100);

        glitchLines = new ArrayList<>();
        maxCharTime = 0;
        for (int l = 0; l < layout.getLineCount(); l++) {
            if (layout.getLineStart(l) == layout.getLineEnd(l)) continue;
            // Every GlitchLine removes entries from the same ints list, so the lines together must
            // hold no more characters than text.length().
            GlitchLine glitchLine = new GlitchLine(layout, l, offset, ints, glitchWindow);
            glitchLines.add(glitchLine);
            if (glitchLine.lastTime > maxCharTime) {
                maxCharTime = glitchLine.lastTime;
            }
        }

        keyPoints = new ArrayList<>();
        // Keypoints are spaced a random 100–480 ms apart and stop 500 ms before the last reveal.
        // Each step truncates the accumulated time to whole milliseconds.
        double kp = Math.random() * 380 + 100;
        while ((long)kp < maxCharTime - 500) {
            keyPoints.add(new KeyPoint((long) kp));
            kp = (long) kp + (Math.random() * 380 + 100);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        long t = getLocalTime();
        canvas.drawColor(backgroundColor);

        if (t <= duration - 1100) {
            // Applies the first keypoint still in the future, so each framing holds until its own
            // time passes. After the last keypoint the view is drawn untransformed.
            for (KeyPoint kp : keyPoints) {
                if (t < kp.time) {
                    canvas.translate(viewWidth * kp.offsetX - viewWidth / 2.0f * kp.scale, viewHeight * kp.offsetY - viewHeight / 2.0f * kp.scale);
                    canvas.scale(kp.scale, kp.scale);
                    break;
                }
            }
            for (GlitchLine line : glitchLines) {
                for (int i = 0; i < line.text.length(); i++) {
                    // A character appears once t reaches its reveal time and stays until the
                    // outro.
                    if (t >= line.charTimes[i]) {
                        canvas.drawText(String.valueOf(line.text.charAt(i)), line.charX[i], line.baseline, paint);
                    }
                }
            }
        } else {
            // outro: replay the character timeline compressed into the last 1100 ms, hiding characters
            t = (long) ((t - (duration - 1100)) / 1000.0f * maxCharTime);
            // The camera jumps resume only 500 ms into the compressed timeline and use keypoints
            // shifted back by 500.
            if (t > 500) {
                for (KeyPoint kp : keyPoints) {
                    if (t - 500 < kp.time) {
                        canvas.translate(viewWidth * kp.offsetX - viewWidth / 2.0f * kp.scale, viewHeight * kp.offsetY - viewHeight / 2.0f * kp.scale);
                        canvas.scale(kp.scale, kp.scale);
                        break;
                    }
                }
            }

            for (GlitchLine line : glitchLines) {
                for (int i = 0; i < line.text.length(); i++) {
                    // Each character is kept for one glitchWindow past its reveal time, so
                    // characters vanish in the same order they appeared.
                    if (t <= line.charTimes[i] + glitchWindow) {
                        canvas.drawText(String.valueOf(line.text.charAt(i)), line.charX[i], line.baseline, paint);
                    }
                }
            }
        }

    }

    public static class GlitchLine extends Line {

        public long[] charTimes;
        long lastTime;

        public GlitchLine(Layout layout, int line, PointF offset, List<Integer> charsTime, long glitchWindow) {
            super(layout, line, offset);
            charTimes = new long[text.length()];
            for (int i = 0; i < text.length(); i++) {
                // Removes a random slot from the shared list and jitters it by up to half a window
                // either way. With window 100 and slot 3, the time falls between 250 and 350 ms.
                long time = (long) (glitchWindow * (charsTime.remove((int) (Math.random() * charsTime.size())) + Math.random() - 0.5));
                charTimes[i] = time;
                // lastTime starts at 0, so negative jittered times never raise it.
                if (time > lastTime) {
                    lastTime = time;
                }
            }
        }
    }

    private static class KeyPoint {
        long time;
        float scale;
        float offsetX;
        float offsetY;

        public KeyPoint(long time) {
            this.time = time;
            // Scale is 0.3–0.9, and the offsets are fractions of the view size between 0.1 and
            // 0.9.
            scale = (float) (Math.random() * 0.6f + 0.3f);
            offsetX = (float) (Math.random() * 0.8f + 0.1f);
            offsetY = (float) (Math.random() * 0.8f + 0.1f);
        }
    }
}
