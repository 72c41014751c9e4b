package com.prilaren.indie.media.animtext;

/**
 * One word of a laid-out line with its bounds and the time its animation starts. Shared by the
 * word-by-word text views (BlueWhite, BYR, SwipeUp, Star).
 */
public class MyWord {
    public String text;
    public long startTime;
    public float left;
    public float right;
    public float baseline;
    public float bottom;
    public float top;

    public MyWord(String text, long startTime, float left, float right, float baseline, float bottom, float top) {
        this.text = text;
        this.startTime = startTime;
        this.left = left;
        this.right = right;
        this.baseline = baseline;
        this.bottom = bottom;
        this.top = top;
    }
}
