/*
 * Parcelable record of one saved output: whether it is a video, two media strings (one without a
 * watermark, one with it), and its width and height. writeToParcel and the Parcel constructor form
 * a matched pair, and CREATOR connects them for Android's Parcelable machinery.
 */
package com.prilaren.indie.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class SavedMedia implements Parcelable {
    public boolean isVideo;
    public String noWatermarkMedia;
    public String hasWatermarkMedia;
    public int width;
    public int height;

    public SavedMedia() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering either side without
     * the other scrambles the values.
     */
    protected SavedMedia(Parcel in) {
        isVideo = in.readByte() != 0;
        noWatermarkMedia = in.readString();
        hasWatermarkMedia = in.readString();
        width = in.readInt();
        height = in.readInt();
    }

    public boolean isVideo() {
        return isVideo;
    }

    public void setVideo(boolean video) {
        isVideo = video;
    }

    public String getNoWatermarkMedia() {
        return noWatermarkMedia;
    }

    public void setNoWatermarkMedia(String noWatermarkMedia) {
        this.noWatermarkMedia = noWatermarkMedia;
    }

    public String getHasWatermarkMedia() {
        return hasWatermarkMedia;
    }

    public void setHasWatermarkMedia(String hasWatermarkMedia) {
        this.hasWatermarkMedia = hasWatermarkMedia;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The flag is stored as byte 1 or 0; the reading constructor treats any nonzero byte as
        // true.
        dest.writeByte((byte) (isVideo ? 1 : 0));
        dest.writeString(noWatermarkMedia);
        dest.writeString(hasWatermarkMedia);
        dest.writeInt(width);
        dest.writeInt(height);
    }

    /**
     * Static factory that Android requires to rebuild single instances and arrays from a Parcel.
     */
    public static final Creator<SavedMedia> CREATOR = new Creator<SavedMedia>() {
        @Override
        public SavedMedia createFromParcel(Parcel in) {
            return new SavedMedia(in);
        }

        @Override
        public SavedMedia[] newArray(int size) {
            return new SavedMedia[size];
        }
    };
}
