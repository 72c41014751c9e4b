package com.prilaren.indie.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.MediaStore;

import com.prilaren.indie.App;
import com.prilaren.indie.bean.LocalMedia;

public class MediaUtil {

    /**
     * Newest-first ordering makes the first row the most recently modified image. Returns null
     * when no images exist. Only the file path is read, and type is set to TYPE_IMAGE.
     */
    public static LocalMedia getLatestImage() throws Exception {
        ContentResolver resolver = App.appContext.getContentResolver();
        Cursor cursor = resolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_MODIFIED},
                null, null,
                MediaStore.Images.Media.DATE_MODIFIED + " DESC");

        int dataIndex;
        LocalMedia localMedia = null;
        if (cursor.moveToFirst()) {
            dataIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            localMedia = new LocalMedia();
            localMedia.type = LocalMedia.TYPE_IMAGE;
            localMedia.path = cursor.getString(dataIndex);
        }

        // The cursor is closed on both the found and not-found paths.
        if (!cursor.isClosed()) {
            cursor.close();
        }
        return localMedia;
    }
}
