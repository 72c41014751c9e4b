/*
 * Gates PhotoListActivity's loadData and takePhoto on runtime permissions: each check method calls
 * straight through when every listed permission is held, and otherwise requests them with its own
 * request code. The activity forwards its permission results to onRequestPermissionsResult, which
 * runs the method on grant. For takePhoto the media type waits in a pending request object kept in
 * a static field until the result arrives.
 */
package com.prilaren.album.activity;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.prilaren.album.bean.MediaType;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

final class PhotoListActivityPermissionsDispatcher {
  private static final int REQUEST_LOADDATA = 0;

  private static final String[] PERMISSION_LOADDATA = {"android.permission.READ_EXTERNAL_STORAGE"};

  private static final int REQUEST_TAKEPHOTO = 1;

  private static final String[] PERMISSION_TAKEPHOTO = {"android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};

  /**
   * Holds only the latest takePhoto request; it is cleared after any takePhoto result, granted or
   * denied.
   */
  private static GrantableRequest PENDING_TAKEPHOTO;

  private PhotoListActivityPermissionsDispatcher() {
  }

  static void loadDataWithPermissionCheck(@NonNull PhotoListActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_LOADDATA)) {
      target.loadData();
    } else {
      ActivityCompat.requestPermissions(target, PERMISSION_LOADDATA, REQUEST_LOADDATA);
    }
  }

  static void takePhotoWithPermissionCheck(@NonNull PhotoListActivity target, MediaType mediaType) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_TAKEPHOTO)) {
      target.takePhoto(mediaType);
    } else {
      // A newer request replaces any older one still pending.
      PENDING_TAKEPHOTO = new PhotoListActivityTakePhotoPermissionRequest(target, mediaType);
      ActivityCompat.requestPermissions(target, PERMISSION_TAKEPHOTO, REQUEST_TAKEPHOTO);
    }
  }

  static void onRequestPermissionsResult(@NonNull PhotoListActivity target, int requestCode,
      int[] grantResults) {
    switch (requestCode) {
      case REQUEST_LOADDATA:
        // verifyPermissions needs every result granted; on a denial nothing runs.
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.loadData();
        }
        break;
      case REQUEST_TAKEPHOTO:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          if (PENDING_TAKEPHOTO != null) {
            PENDING_TAKEPHOTO.grant();
          }
        }
        PENDING_TAKEPHOTO = null;
        break;
      default:
        break;
    }
  }

  private static final class PhotoListActivityTakePhotoPermissionRequest implements GrantableRequest {
    private final MediaType mediaType;

    /**
     * A weak reference, so the static pending field does not keep a destroyed activity alive;
     * grant and proceed then do nothing.
     */
    private final WeakReference<PhotoListActivity> weakTarget;

    private PhotoListActivityTakePhotoPermissionRequest(@NonNull PhotoListActivity target, MediaType mediaType) {
      this.weakTarget = new WeakReference<>(target);
      this.mediaType = mediaType;
    }

    @Override
    public void proceed() {
      PhotoListActivity target = weakTarget.get();
      if (target == null) return;
      // Asks again for the same permissions under the same request code.
      ActivityCompat.requestPermissions(target, PERMISSION_TAKEPHOTO, REQUEST_TAKEPHOTO);
    }

    @Override
    public void grant() {
      PhotoListActivity target = weakTarget.get();
      if (target == null) return;
      target.takePhoto(mediaType);
    }

    @Override
    public void cancel() {
    }
  }
}
