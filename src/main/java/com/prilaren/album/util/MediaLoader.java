/*
 * Queries the MediaStore files table for images (never GIF), videos, or both, newest _ID first,
 * and groups each row into a folder keyed by its parent directory name. An extra folder holding
 * every item is added, and the list is then sorted by item count. loadAsyn runs the same doLoad on
 * a new thread and hands the result to the listener on that thread; loadSyn blocks the caller.
 * Folder ids come from a counter on the instance, so they keep rising across loads.
 */
package com.prilaren.album.util;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.prilaren.album.bean.GalleryMedia;
import com.prilaren.album.bean.MediaFolder;
import com.prilaren.album.bean.MediaType;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MediaLoader {
  private static final Uri QUERY_URI = MediaStore.Files.getContentUri("external");

  private static final String ORDER_BY = MediaStore.Files.FileColumns._ID + " DESC";

  private static final String NOT_GIF = "!='image/gif'";
  private static final String SELECTION_NOT_GIF = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
    + " AND " + MediaStore.Files.FileColumns.MIME_TYPE + NOT_GIF
    + " AND " + MediaStore.Files.FileColumns.SIZE + ">0";
  /**
   * AND binds tighter than OR, so the GIF exclusion applies to images only, and size>0 applies to
   * both kinds.
   */
  private static final String SELECT_IMAGE_VIDEO = "("
    + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
    + " AND " + MediaStore.Files.FileColumns.MIME_TYPE + NOT_GIF
    + " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
    + ") AND " + MediaStore.Files.FileColumns.SIZE + ">0";
  private static final String SELECT_VIDEO = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
    + " AND " + MediaStore.Files.FileColumns.SIZE + ">0";

  private static final String[] PROJECTION = new String[]{
    MediaStore.Files.FileColumns._ID,
    MediaStore.Files.FileColumns.DATA,
    MediaStore.Files.FileColumns.MIME_TYPE,
    MediaStore.Files.FileColumns.WIDTH,
    MediaStore.Files.FileColumns.HEIGHT,
    MediaStore.Files.FileColumns.DURATION,
  };

  private String allFolderName = "All";
  private int folderId = 0;

  public interface MediaLoadListener {
    void onLoaded(List<MediaFolder> folders);
  }

  public void setAllFolderName(String allFolderName) {
    this.allFolderName = allFolderName;
  }

  public void loadAsyn(Activity activity, MediaType mediaType, MediaLoadListener listener) {
    if (activity == null || mediaType == null) {
      return;
    }
    new Thread(new Runnable() {
      @Override
      public void run() {
        if (listener != null) {
          listener.onLoaded(doLoad(activity, mediaType));
        }
      }
    }).start();
  }

  public List<MediaFolder> loadSyn(Activity activity, MediaType mediaType) {
    return doLoad(activity, mediaType);
  }

  private List<MediaFolder> doLoad(Context context, MediaType mediaType) {
    String selection;
    // Any type other than IMAGE_AND_VIDEO and VIDEO falls back to non-GIF images.
    if (mediaType == MediaType.IMAGE_AND_VIDEO) {
      selection = SELECT_IMAGE_VIDEO;
    } else if (mediaType == MediaType.VIDEO) {
      selection = SELECT_VIDEO;
    } else {
      selection = SELECTION_NOT_GIF;
    }
    Cursor cursor = null;
    try {
      cursor = context.getContentResolver().query(
        QUERY_URI,
        PROJECTION,
        selection,
        null,
        ORDER_BY);
    } catch (Exception e) {
      e.printStackTrace();
    }
    // A failed or null query yields an empty list rather than null.
    if (cursor == null) {
      return new ArrayList<>(0);
    }
    List<MediaFolder> imageFolders = new ArrayList<>();
    try {
      MediaFolder allImageFolder = new MediaFolder(); // 存放所有目录和图片信息

      while (cursor.moveToNext()) {
        GalleryMedia media;
        // A row whose columns can't be read is skipped without stopping the scan.
        try {
          String path = cursor.getString(cursor.getColumnIndexOrThrow(PROJECTION[1]));
          String mimeType = cursor.getString(cursor.getColumnIndexOrThrow(PROJECTION[2]));
          int width = cursor.getInt(cursor.getColumnIndexOrThrow(PROJECTION[3]));
          int height = cursor.getInt(cursor.getColumnIndexOrThrow(PROJECTION[4]));
          int duration = cursor.getInt(cursor.getColumnIndexOrThrow(PROJECTION[5]));
          media = new GalleryMedia(path, duration, mimeType, width, height);
        } catch (Exception e) {
          e.printStackTrace();
          continue;
        }
        MediaFolder folder = getImageFolder(media.getPath(), imageFolders);
        if (folder == null) {
          continue;
        }
        folder.addImage(media);
        allImageFolder.addImage(media);
      }
      // With no media the list stays empty and no all-items folder is added; its cover is the
      // first row, the one with the highest _ID.
      if (allImageFolder.getImages().size() > 0) {
        allImageFolder.setFirstImagePath(allImageFolder.getImages().get(0).getPath());
        allImageFolder.setId(genFolderId());
        allImageFolder.setName(allFolderName);
        imageFolders.add(allImageFolder);
      }
      // Collections.sort is stable and the all-items folder is added last, so it leads unless one
      // folder holds every item, in which case the tie keeps that folder ahead of it.
      sortFolder(imageFolders);
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (!cursor.isClosed()) {
        cursor.close();
      }
    }
    return imageFolders;
  }

  private int genFolderId() {
    return ++folderId;
  }

  private void sortFolder(List<MediaFolder> imageFolders) {
    // 文件夹按图片数量多少降序排列
    Collections.sort(imageFolders, (o1, o2) -> {
      // A folder with a null image list compares equal to any other folder.
      if (o1.getImages() == null || o2.getImages() == null) {
        return 0;
      }
      int l1 = o1.getImages().size();
      int l2 = o2.getImages().size();
      // Counts 3 and 8 give 8 - 3 = 5 > 0, putting the 8-item folder first.
      return l2 - l1;
    });
  }

  private MediaFolder getImageFolder(String path, List<MediaFolder> imageFolders) {
    File imageFile = new File(path);
    File folderFile = imageFile.getParentFile();
    if (folderFile == null) {
      return null;
    }
    // Matching is by directory name alone, so /a/Camera and /b/Camera share one folder, which
    // keeps the path of the one seen first.
    for (MediaFolder folder : imageFolders) {
      if (folder == null) {
        continue;
      }
      if (folder.getName().equals(folderFile.getName())) {
        return folder;
      }
    }
    // 第一次扫描到的图片所在的文件夹添加到文件夹列表中
    MediaFolder newFolder = new MediaFolder();
    newFolder.setId(genFolderId());
    newFolder.setName(folderFile.getName());
    newFolder.setPath(folderFile.getAbsolutePath());
    // The first media seen in a folder becomes its cover, and rows arrive in descending _ID order.
    newFolder.setFirstImagePath(path);
    imageFolders.add(newFolder);
    return newFolder;
  }

}
