/*
 * Enumerates the media kinds handled here, including a combined image-video kind.
 */
package com.prilaren.indie.media;

public enum MediaType2 {
    VIDEO,
    AUDIO,
    IMAGE,
    IMAGE_VIDEO
}
