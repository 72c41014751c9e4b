/*
 * A media item found on the phone, with raw pixel size and rotation. The getters report the
 * displayed size.
 */
package com.prilaren.indie.bean;

public class PhoneMedia {
    public PhoneMediaType type;
    public String displayName;
    public String mimeType;
    public String title;
    public String path;
    public long duration;
    public int rotation;

    public int rawWidth;
    public int rawHeight;

    public String album;
    public long size;

    public int getWidth(){
        // A rotation divisible by 180 keeps the raw size, and other values swap it. For example,
        // raw 1920 by 1080 at 90 degrees gives a width of 1080.
        return rotation % 180 == 0 ? rawWidth : rawHeight;
    }

    public int getHeight(){
        return rotation % 180 == 0 ? rawHeight : rawWidth;
    }
}
