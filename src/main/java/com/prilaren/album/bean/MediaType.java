/*
 * Lists which kinds of media the picker offers; AlbumConfig parcels it by ordinal.
 */
package com.prilaren.album.bean;

public enum MediaType {
    IMAGE,
    VIDEO,
    IMAGE_AND_VIDEO
}
