/*
 * Reads the device's external audio collection through MediaStore and groups each usable row into
 * a map keyed by album name, with an extra empty-string key that collects every accepted row. The
 * single instance is created eagerly and reached through getInstance. The query takes its context
 * from SharedContext.context, which must be set before loadAudioByAlbum runs. Each list comes back
 * in reverse cursor order.
 */
package com.prilaren.indie.billing;

import android.database.Cursor;
import android.provider.MediaStore;

import com.prilaren.indie.bean.PhoneMedia;
import com.prilaren.indie.bean.PhoneMediaType;
import com.prilaren.utils.SharedContext;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AudioLibrary {
    private static AudioLibrary instance = new AudioLibrary();

    public static AudioLibrary getInstance() {
        return instance;
    }

    private AudioLibrary() {
    }

    public Map<String, List<PhoneMedia>> loadAudioByAlbum() {
        // The getString and getLong indexes below depend on this projection order, so adding or
        // reordering columns shifts which value each field receives.
        Cursor cursor = SharedContext.context.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{
                        MediaStore.Audio.Media._ID,
                        MediaStore.Audio.Media.ALBUM,
                        MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.DISPLAY_NAME,
                        MediaStore.Audio.Media.MIME_TYPE,
                        MediaStore.Audio.Media.DATA,
                        MediaStore.Audio.Media.DURATION,
                        MediaStore.Audio.Media.SIZE,
                },
                null, null, null);
        // When the resolver gives no cursor the caller gets null rather than an empty map, so
        // callers must check for null.
        if (cursor == null) return null;
        Map<String, List<PhoneMedia>> albumMap = new HashMap<>();
        List<PhoneMedia> all = new ArrayList<>();
        // The empty-string key holds all accepted rows from every album, so callers must not read
        // it as an album of its own.
        albumMap.put("", all);
        while (cursor.moveToNext()) {
            PhoneMedia media = new PhoneMedia();
            media.type = PhoneMediaType.Video;
            media.album = cursor.getString(1);
            media.title = cursor.getString(2);
            // Rows are dropped before grouping when they have no title, an empty or null path, or
            // a path that is a directory.
            if (media.title == null) continue;
            media.displayName = cursor.getString(3);
            media.mimeType = cursor.getString(4);
            media.path = cursor.getString(5);
            if (media.path == null || media.path.length() == 0) {
                continue;
            }
            File file = new File(media.path);
            boolean isDirectory = file.isDirectory();
            if (isDirectory) {
                continue;
            }
            // When there is no album name, the name of the file's parent folder is used instead;
            // for example, /storage/emulated/0/Music/Live/a.mp3 becomes album "Live".
            if (media.album == null || media.album.length() == 0) {
                String dir = (new File(media.path)).getParent();
                media.album = dir.substring(dir.lastIndexOf('/') + 1);
            }
            media.duration = cursor.getLong(6);
            media.size = cursor.getLong(7);

            List<PhoneMedia> list = albumMap.get(media.album);
            if (list == null) {
                list = new ArrayList<>();
                albumMap.put(media.album, list);
            }
            // Inserting at index 0 reverses the cursor order in both the album list and the
            // combined list.
            list.add(0, media);
            all.add(0, media);
        }
        cursor.close();
        return albumMap;
    }
}
