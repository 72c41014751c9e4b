/*
 * Describes one media clip for editing: its path, stored pixel size, rotation, trim window, full
 * duration, volume and audio presence. The geometry getters swap width and height for 90 and 270
 * degree rotations. The trim getters compare the start and end window with the full duration. The
 * class is Parcelable, and writeToParcel and the Parcel constructor must keep the same field
 * order.
 */
package com.prilaren.indie.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.prilaren.indie.media.MediaType2;

public class MediaInfo implements Parcelable {
    /**
     * 5,000,000 microseconds, that is 5 seconds.
     */
    public static final long DURATION_US_IMAGE_VIDEO = 5000000L;

    public MediaType2 mediaType;

    public String mediaPath;

    /**
     * 像素宽度
     * not rotated!
     */
    public int width;
    public int height;

    /**
     * 开始和结束时间戳（单位微秒）
     */
    public long startTimeUs;
    public long endTimeUs;
    /**
     * Full source length in microseconds, which isCut compares against the trimmed span.
     */
    public long durationUs;

    /**
     * 其对应值为 0 ， 90 ， 180 ， 270
     */
    public int rotation;

    /**
     * 素材音量
     */
    public float volume = 1f;

    public boolean hasAudioTrack;


    public MediaInfo() {
    }

    public long getCutDuration() {
        // Length of the trimmed window. For example, a start of 1,000,000 and an end of 4,000,000
        // give 3,000,000 µs, or 3 s.
        return endTimeUs - startTimeUs;
    }

    public float getSizeRatio() {
        // Any rotation other than 0 or 180 takes the swapped branch. For example, 1920 by 1080 at
        // 90 degrees gives 1080 / 1920 = 0.5625. A zero divisor yields Infinity or NaN rather than
        // throwing.
        if (rotation == 0 || rotation == 180) {
            return width * 1.0f / height;
        } else {
            return height * 1.0f / width;
        }
    }

    public int getRotatedWidth() {
        return (rotation == 0 || rotation == 180) ? width : height;
    }

    public int getRotatedHeight() {
        return (rotation == 0 || rotation == 180) ? height : width;
    }

    public boolean isCut() {
        // A window covering the whole source, such as 0 to 10 s of a 10 s clip, is not cut.
        return endTimeUs - startTimeUs < durationUs;
    }

    public MediaInfo instanceCopy() {
        // Copies every field into a new instance, so editing the copy's times or volume leaves the
        // original unchanged.
        MediaInfo mediaInfo = new MediaInfo();
        mediaInfo.mediaType = mediaType;
        mediaInfo.mediaPath = mediaPath;
        mediaInfo.width = width;
        mediaInfo.height = height;
        mediaInfo.startTimeUs = startTimeUs;
        mediaInfo.endTimeUs = endTimeUs;
        mediaInfo.durationUs = durationUs;
        mediaInfo.rotation = rotation;
        mediaInfo.volume = volume;
        mediaInfo.hasAudioTrack = hasAudioTrack;
        return mediaInfo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<MediaInfo> CREATOR = new Parcelable.Creator<MediaInfo>() {

        @Override
        public MediaInfo createFromParcel(Parcel source) {
            return new MediaInfo(source);
        }

        @Override
        public MediaInfo[] newArray(int size) {
            return new MediaInfo[size];
        }

    };

    // 写入 Parcel：mediaType 以序号保存，null 记为 -1
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int value = mediaType != null ? mediaType.ordinal() : -1;
        // The ordinal ties the parcel to MediaType2's declaration order, so the writing and
        // reading sides must use the same enum order.
        dest.writeInt(value);
        dest.writeString(mediaPath);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeLong(startTimeUs);
        dest.writeLong(endTimeUs);
        dest.writeLong(durationUs);
        dest.writeInt(rotation);
        dest.writeFloat(volume);
        // The boolean travels as an int, and the reader treats any non-zero value as true.
        dest.writeInt(hasAudioTrack ? 1 : 0);


    }

    // 从 Parcel 读取，顺序与 writeToParcel 一致
    public MediaInfo(Parcel source) {
        int ordinal = source.readInt();
        // An ordinal outside MediaType2.values() throws ArrayIndexOutOfBoundsException.
        mediaType = ordinal == -1 ? null : MediaType2.values()[ordinal];
        mediaPath = source.readString();
        width = source.readInt();
        height = source.readInt();
        startTimeUs = source.readLong();
        endTimeUs = source.readLong();
        durationUs = source.readLong();
        rotation = source.readInt();
        volume = source.readFloat();
        hasAudioTrack = source.readInt() != 0;
    }
}
