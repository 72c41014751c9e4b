package com.prilaren.album.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.FileProvider;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Files for system-camera captures: created under DCIM/Camera, handed to the camera as a content
 * Uri, and scanned into the MediaStore afterwards so the album reload sees them.
 */
public class FileUtil {

  public static File createAlbumJPG() {
    return createAlbumFile("IMG_", ".jpg");
  }

  public static File createAlbumMP4() {
    return createAlbumFile("VID_", ".mp4");
  }

  /**
   * Returns null when the directory or the empty file cannot be made.
   */
  private static File createAlbumFile(String prefix, String suffix) {
    File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
    if (!dir.exists() && !dir.mkdirs()) {
      return null;
    }
    String name = prefix + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + suffix;
    File file = new File(dir, name);
    try {
      if (file.exists() || file.createNewFile()) {
        return file;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * A FileProvider Uri (authority packageName + ".fileprovider") on API 24+, a file Uri before.
   * Returns null for a null file or when the provider refuses the path.
   */
  public static Uri parUri(Context context, File file) {
    if (context == null || file == null) {
      return null;
    }
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
      }
      return Uri.fromFile(file);
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Adds the file to the MediaStore. The callback runs on the scanner's thread once the scan is
   * done, also when path is null (nothing to scan).
   */
  public static void scanPath(Context context, String path, Runnable callback) {
    if (path == null) {
      if (callback != null) {
        callback.run();
      }
      return;
    }
    MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{path}, null,
      (scannedPath, uri) -> {
        if (callback != null) {
          callback.run();
        }
      });
  }
}
