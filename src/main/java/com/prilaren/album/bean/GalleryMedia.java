/*
 * Carries a media item's path, duration, MIME type and pixel size. The Parcel constructor mirrors
 * writeToParcel field for field, and CREATOR lets the framework rebuild single items and arrays
 * from a Parcel.
 */
package com.prilaren.album.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One picture or video found by MediaLoader. Parcelable so a selection can travel in an Intent.
 */
public class GalleryMedia implements Parcelable {

    private String path;
    private int duration; // ms, 0 for images
    private String mimeType;
    private int width;
    private int height;

    public GalleryMedia(String path, int duration, String mimeType, int width, int height) {
        this.path = path;
        this.duration = duration;
        this.mimeType = mimeType;
        this.width = width;
        this.height = height;
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them.
     */
    protected GalleryMedia(Parcel in) {
        path = in.readString();
        duration = in.readInt();
        mimeType = in.readString();
        width = in.readInt();
        height = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written as path, duration, mimeType, width, height. A new field must go in at the same
        // position in the Parcel constructor, or every later read picks up the wrong value.
        dest.writeString(path);
        dest.writeInt(duration);
        dest.writeString(mimeType);
        dest.writeInt(width);
        dest.writeInt(height);
    }

    @Override
    public int describeContents() {
        // 0 because only strings and ints are written, with no file descriptors.
        return 0;
    }

    public static final Creator<GalleryMedia> CREATOR = new Creator<GalleryMedia>() {
        @Override
        public GalleryMedia createFromParcel(Parcel in) {
            return new GalleryMedia(in);
        }

        @Override
        public GalleryMedia[] newArray(int size) {
            return new GalleryMedia[size];
        }
    };

    public String getPath() {
        return path;
    }

    /**
     * The only mutable field besides construction, so a path can be replaced after loading without
     * rebuilding the item.
     */
    public void setPath(String path) {
        this.path = path;
    }

    public int getDuration() {
        return duration;
    }

    public boolean isVideo() {
        // Decided by the MIME prefix alone: "video/mp4" is a video, while "image/jpeg" or a null
        // type is not. Duration is not consulted.
        return mimeType != null && mimeType.startsWith("video");
    }
}
