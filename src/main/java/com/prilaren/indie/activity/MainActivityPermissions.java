/*
 * Runs four MainActivity actions (camera preview, photo capture, recording, opening the album)
 * only after their runtime permissions are granted. Each request method runs its action at once if
 * every permission in its group is already held, and otherwise asks the system with a fixed
 * request code. The activity must pass that code and the grant array on to onPermissionsResult,
 * which reruns the same action when everything was granted. Codes 0 to 3 link each request method
 * to its switch case, so the two must stay in step.
 */
package com.prilaren.indie.activity;

import android.Manifest;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class MainActivityPermissions {

    /**
     * Recording asks for storage as well as the microphone, so that it can run only when all three
     * are granted.
     */
    private static final String[] recordPermissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO
    };

    private static final String[] storagePermissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    /**
     * Camera preview also needs the microphone and write access, so a denial of any one of the
     * three blocks preview.
     */
    private static final String[] cameraPermissions = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private static final String[] readStoragePermissions = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    static void requestCameraPermission(@NonNull MainActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, cameraPermissions)) {
            target.startPreview();
        } else {
            ActivityCompat.requestPermissions(target, cameraPermissions, 2);
        }
    }

    static void requestStoragePermissions(@NonNull MainActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, storagePermissions)) {
            target.takePhoto();
        } else {
            ActivityCompat.requestPermissions(target, storagePermissions, 1);
        }
    }

    static void requestRecordPermissions(@NonNull MainActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, recordPermissions)) {
            target.startRecording();
        } else {
            ActivityCompat.requestPermissions(target, recordPermissions, 0);
        }
    }

    static void requestAlbumPermission(@NonNull MainActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, readStoragePermissions)) {
            target.openAlbum();
        } else {
            ActivityCompat.requestPermissions(target, readStoragePermissions, 3);
        }
    }

    /**
     * verifyPermissions is true only when every entry in grantResults is granted. A partial grant
     * therefore counts as a denial.
     */
    static void onPermissionsResult(@NonNull MainActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case 0:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.startRecording();
                }
                break;
            case 1:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.takePhoto();
                }
                break;
            case 2:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.startPreview();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, cameraPermissions)) {
                    target.onCameraDenied();
                }
                break;
            case 3:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.openAlbum();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, readStoragePermissions)) {
                    target.onStorageDenied();
                }
                break;
            // Request codes not issued by this class are ignored.
            default:
                break;
        }
    }

}
