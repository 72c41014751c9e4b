/*
 * Builds timestamp-named paths for photos and videos, either in an app-private temp folder or in a
 * Mixal folder under DCIM on external storage, and tells the media scanner about saved files. All
 * directory paths are computed once when the class loads. The path builders create the parent
 * folder on demand, but only createTempVideoPath also creates the file. clearTempDir empties the
 * temp folder.
 */
package com.prilaren.indie.billing;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;

import com.prilaren.indie.App;
import com.prilaren.utils.FileUtil2;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class MediaFiles {

    // external root dir
    private final static String externalRootDir = Environment.getExternalStorageDirectory().getPath();
    // dcim dir
    private final static String dcimMixalDir = externalRootDir + File.separator + "DCIM" + File.separator + "Mixal";
    // root dir on external storage
    private final static String mixalDir = externalRootDir + File.separator + "Mixal";

    /**
     * Computed at class load, so App.appContext must already be set when any member of this class
     * is first touched, or class initialization fails.
     */
    private final static String appFilesDir = App.appContext.getFilesDir().getPath();
    private final static String tempDir = appFilesDir + File.separator + "temp";

    public static String newTempImagePath() {
        File dir = new File(tempDir);
        if (!dir.exists()) dir.mkdirs();

        // The name has millisecond resolution, so two calls in the same millisecond return the
        // same path; nothing here checks for an existing file.
        String name = timestampName() + ".jpg";
        return tempDir + File.separator + name;
    }

    public static String newDcimImagePath() {
        File dir = new File(dcimMixalDir);
        if (!dir.exists()) dir.mkdirs();

        String name = timestampName() + ".jpg";
        return dcimMixalDir + File.separator + name;
    }

    public static String newDcimVideoPath() {
        File dir = new File(dcimMixalDir);
        if (!dir.exists()) dir.mkdirs();

        String name = timestampName() + ".mp4";
        return dcimMixalDir + File.separator + name;
    }

    /**
     * The pattern yields a 17-digit local-time string from year down to milliseconds, so names
     * sort in creation order within one time zone; a new formatter per call avoids sharing a
     * non-thread-safe SimpleDateFormat.
     */
    public static String timestampName() {
        String format = "yyyyMMddHHmmssSSS";
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(Calendar.getInstance().getTime());
    }


    /**
     * The boolean result of delete is ignored, so a missing file or a failed delete passes
     * silently.
     */
    public static void deleteFile(String path) {
        File file = new File(path);
        file.delete();
    }

    public static void copyAndScan(Context context, String src, String dst) {
        // The copy must finish before the broadcast, since the scanner reads dst; the file URI is
        // built by plain concatenation of the raw path.
        FileUtil2.copyFile(src, dst);
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + dst)));
    }

    public static void scanFile(Context activity, String path) {
        // MediaScannerConnection calls back once the scan completes, passing the scanned path and
        // its content URI, and the rebroadcast runs from that callback.
        MediaScannerConnection.scanFile(activity, new String[]{path}, null, (absolutePath, uri) -> {
            sendScanBroadcast(activity, absolutePath, uri);
        });
    }

    private static void sendScanBroadcast(Context activity, String path, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(uri);
        activity.sendBroadcast(intent);
    }


    /**
     * Returns null when a file with this millisecond name already exists or cannot be created;
     * otherwise the returned path points to a new empty file.
     */
    public static String createTempVideoPath() {
        File dir = new File(tempDir);
        if (!dir.exists()) dir.mkdirs();

        String name = timestampName() + ".mp4";
        String path = tempDir + File.separator + name;

        File file = new File(path);
        if (file.exists()) {
            return null;
        }
        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return path;
    }

    /**
     * Same name rule as createTempVideoPath but the file is left uncreated, so two calls within
     * one millisecond both return the same path.
     */
    public static String nextTempVideoPath() {
        File dir = new File(tempDir);
        if (!dir.exists()) dir.mkdirs();

        String name = timestampName() + ".mp4";
        String path = tempDir + File.separator + name;

        File file = new File(path);
        if (file.exists()) return null;

        return path;
    }

    public static void clearTempDir() {
        File dir = new File(tempDir);
        if (!dir.exists()) return;

        // Only direct entries are removed; File.delete fails on non-empty subfolders, so those
        // stay in place.
        for (String name : dir.list()) {
            File file = new File(dir, name);
            if (file.exists()) {
                file.delete();
            }
        }
    }

}
