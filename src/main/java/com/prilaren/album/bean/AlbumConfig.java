/*
 * Carries the picker's options between Android components as a Parcelable. The fields are written
 * and read back in one fixed order. getDefaultInstance gives a single-choice set-up for images and
 * videos without the camera tile.
 */
package com.prilaren.album.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class AlbumConfig implements Parcelable {

    /**
     * Defaults to IMAGE for a plain new instance, while getDefaultInstance sets IMAGE_AND_VIDEO.
     */
    public MediaType mediaType = MediaType.IMAGE; //媒体类型
    public boolean useCamera; //使否可以点击相机
    public boolean singleSelect; //是否是单选择
    public int minSelectPhoto; //多选择时最少选择图片数量
    public int maxSelectPhoto; //多选择时最多选择图片数量
    public boolean forResult;

    public AlbumConfig() {
    }

    protected AlbumConfig(Parcel in) {
        // Must read the fields in exactly the order writeToParcel writes them, or the values shift
        // into the wrong fields.
        mediaType = MediaType.values()[in.readInt()];
        useCamera = in.readByte() != 0;
        singleSelect = in.readByte() != 0;
        minSelectPhoto = in.readInt();
        maxSelectPhoto = in.readInt();
        forResult = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The enum goes into the parcel as its ordinal, so reordering MediaType changes what a
        // stored value decodes to.
        dest.writeInt(mediaType.ordinal());
        dest.writeByte((byte) (useCamera ? 1 : 0));
        dest.writeByte((byte) (singleSelect ? 1 : 0));
        dest.writeInt(minSelectPhoto);
        dest.writeInt(maxSelectPhoto);
        dest.writeByte((byte) (forResult ? 1 : 0));
    }

    public static final Creator<AlbumConfig> CREATOR = new Creator<AlbumConfig>() {
        @Override
        public AlbumConfig createFromParcel(Parcel in) {
            return new AlbumConfig(in);
        }

        @Override
        public AlbumConfig[] newArray(int size) {
            return new AlbumConfig[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Minimum and maximum are both 1, which matches singleSelect being true.
     */
    public static AlbumConfig getDefaultInstance() {
        AlbumConfig config = new AlbumConfig();
        config.useCamera = false;
        config.singleSelect = true;
        config.mediaType = MediaType.IMAGE_AND_VIDEO;
        config.minSelectPhoto = 1;
        config.maxSelectPhoto = 1;
        config.forResult = true;
        return config;
    }

}
