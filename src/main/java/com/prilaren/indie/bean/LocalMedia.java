/*
 * Pairs a media path with an integer type, 0 for image and 1 for video.
 */
package com.prilaren.indie.bean;

public class LocalMedia {

    public static final int TYPE_IMAGE = 0;
    public static final int TYPE_VIDEO = 1;

    public String path;

    public int type;
}
