/*
 * Mutable record of one sound for AudioMixer: id keys it, times are microseconds, and volume and
 * speed default to 1 though the single constructor, which takes duration last, overwrites them.
 */
package com.prilaren.indie.jni;

public class SoundInfo {
    public int id;
    public String filepath;
    public long srcBeginTime;
    public long beginTime;
    public long duration;

    public float volume = 1.f;
    public float speed = 1.f;
    public boolean fadeIn;
    public boolean fadeOut;

    public SoundInfo(int id, String filepath, long srcBeginTime, long beginTime, float volume, float speed, boolean fadeIn, boolean fadeOut, long duration) {
        this.id = id;
        this.filepath = filepath;
        this.srcBeginTime = srcBeginTime;
        this.beginTime = beginTime;
        this.volume = volume;
        this.speed = speed;
        this.fadeIn = fadeIn;
        this.fadeOut = fadeOut;
        this.duration = duration;
    }
}
