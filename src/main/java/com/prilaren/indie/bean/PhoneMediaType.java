/*
 * Kinds of phone media. The camera variants count as video or image in the helper checks.
 */
package com.prilaren.indie.bean;

public enum PhoneMediaType {
    Video, Image, Audio, Camera_Video, Camera_Image, Poster;

    public boolean isVideo() {
        // Camera videos count as videos. Poster is neither a video nor an image.
        return this == Video || this == Camera_Video;
    }

    public boolean isImage() {
        return this == Image || this == Camera_Image;
    }

    public boolean isPoster(){
        return this == Poster;
    }
}
