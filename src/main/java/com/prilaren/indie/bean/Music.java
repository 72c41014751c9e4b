/*
 * Describes one background music track placed on a video, with times in microseconds. It covers
 * where the track starts on the video, how long it plays there, where in the audio the trim
 * begins, and its volume, along with optional library category and name. instanceCopy clones it,
 * and Parcelable support moves it between components.
 */
package com.prilaren.indie.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class Music implements Parcelable {
    /**
     * 视频对应音频的路径（可用于查找该音频）
     */
    public String path;

    /**
     * Copied and parceled like the other fields. The parcel carries it as a byte.
     */
    public boolean free;

    /**
     * 对应音频的总时长（单位微秒）
     */
    public long durationUs;
    /**
     * 在视频上的开始时间戳（单位微秒）
     */
    public long startInVideoUs;
    /**
     * 在视频上的时长（单位微秒）
     */
    public long durationInVideo;
    /**
     * 裁剪的开始时间戳（单位微秒）
     */
    public long starTimeUs;

    /**
     * 素材音量
     */
    public float volume = 1f;

    /**
     * The library origin of the track. Both values may be null, since writeString and readString
     * accept null.
     */
    public String libMusicCategory;
    public String libMusicName;

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding, removing or reordering
     * a field requires changing both methods together, or later values are misread.
     */
    protected Music(Parcel in) {
        path = in.readString();
        free = in.readByte() != 0;
        durationUs = in.readLong();
        startInVideoUs = in.readLong();
        durationInVideo = in.readLong();
        starTimeUs = in.readLong();
        volume = in.readFloat();
        libMusicCategory = in.readString();
        libMusicName = in.readString();
    }

    public Music() {
    }

    public Music instanceCopy() {
        // Copies all nine fields. Strings are immutable, so sharing them between copies is
        // harmless.
        Music music = new Music();
        music.path = path;
        music.durationUs = durationUs;
        music.free = free;
        music.startInVideoUs = startInVideoUs;
        music.durationInVideo = durationInVideo;
        music.starTimeUs = starTimeUs;
        music.volume = volume;
        music.libMusicCategory = libMusicCategory;
        music.libMusicName = libMusicName;
        return music;
    }


    public static final Parcelable.Creator<Music> CREATOR = new Parcelable.Creator<Music>() {

        @Override
        public Music createFromParcel(Parcel source) {
            return new Music(source);
        }

        @Override
        public Music[] newArray(int size) {
            return new Music[size];
        }

    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        // Unlike MediaInfo, which uses an int, this boolean is written as one byte, and the reader
        // treats any non-zero byte as true.
        dest.writeByte((byte) (free ? 1 : 0));
        dest.writeLong(durationUs);
        dest.writeLong(startInVideoUs);
        dest.writeLong(durationInVideo);
        dest.writeLong(starTimeUs);
        dest.writeFloat(volume);
        dest.writeString(libMusicCategory);
        dest.writeString(libMusicName);
    }
}
