package com.prilaren.indie.media.animtext;

/**
 * One character of a laid-out line with its bounds and the time its animation starts. Shared by
 * the char-by-char text views (Circle, SwipeUpGlint, FlipArrows, Sun).
 */
public class MyChar {
    public char character;
    public float left;
    public float top;
    public float right;
    public float bottom;
    public float baseline;
    public float ascent;
    public long startTime;

    public MyChar(char character, float left, float top, float right, float bottom, float baseline, float ascent) {
        this.character = character;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.baseline = baseline;
        this.ascent = ascent;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }
}
