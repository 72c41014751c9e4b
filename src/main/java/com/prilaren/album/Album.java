/*
 * Fluent builder that fills an AlbumConfig and launches a photo list screen with it. It starts
 * from AlbumConfig.getDefaultInstance(), and each setter writes one field and returns the same
 * Album for chaining. open packs the config into the intent extra "albumConfig" and then starts
 * the activity.
 */
package com.prilaren.album;

import android.app.Activity;
import android.content.Intent;

import com.prilaren.album.activity.PhotoListActivity;
import com.prilaren.album.bean.AlbumConfig;
import com.prilaren.album.bean.MediaType;

public class Album {

    public static final String KEY_ALBUM_MEDIAS = "medias";

    private AlbumConfig albumConfig = AlbumConfig.getDefaultInstance();

    private Album() {
    }

    /**
     * 创建
     *
     * @return Album
     */
    public static Album create() {
        return new Album();
    }

    public Album mediaType(MediaType mediaType) {

        albumConfig.mediaType = mediaType;
        return this;
    }

    public Album single(boolean singleSelect) {

        albumConfig.singleSelect = singleSelect;
        return this;
    }

    public Album maxPhoto(int maxSelectPhoto) {

        albumConfig.maxSelectPhoto = maxSelectPhoto;
        return this;
    }

    public Album minPhoto(int minSelectPhoto) {

        albumConfig.minSelectPhoto = minSelectPhoto;
        return this;
    }

    public Album useCamera(boolean useCamera) {

        albumConfig.useCamera = useCamera;
        return this;
    }

    public Album forResult(boolean forResult) {
        albumConfig.forResult = forResult;
        return this;
    }

    /**
     * 执行
     *
     * @param activity activity
     */
    public void open(Activity activity) {
        open(activity, null);
    }

    /**
     * 执行
     *
     * @param activity activity
     */
    public void open(Activity activity, Class<? extends PhotoListActivity> clazz) {
        open(activity, clazz, null);
    }

    /**
     * 执行
     *
     * @param activity activity
     */
    public void open(Activity activity, Class<? extends PhotoListActivity> clazz, Intent intent) {

        // A null activity makes open return silently without launching anything.
        if (activity == null) {
            return;
        }
        // Without a class, PhotoListActivity is used; a subclass can be passed to supply a custom
        // screen.
        if (clazz == null) {
            clazz = PhotoListActivity.class;
        }
        if (intent == null) {
            intent = new Intent(activity, clazz);
        }
        // setClass runs even for a caller-supplied intent, so any component that intent already
        // named is replaced by clazz, while its other extras are kept.
        intent.setClass(activity, clazz);
        intent.putExtra("albumConfig", albumConfig);
        activity.startActivity(intent);
    }

}
