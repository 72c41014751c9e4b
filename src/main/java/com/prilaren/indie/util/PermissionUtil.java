/*
 * Checks runtime permissions against the application context and shows a short toast asking for
 * camera access. Each check returns false while App.appContext is null.
 */
package com.prilaren.indie.util;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import com.cerdillac.storyeffecteditor.R;
import com.prilaren.indie.App;

public class PermissionUtil {

    /**
     * True only when camera, write storage and record audio are all granted; checks stop at the
     * first denial.
     */
    public static boolean hasAvPermissions() {
        if (App.appContext == null) {
            return false;
        }
        return hasCameraPermission() &&
                ActivityCompat.checkSelfPermission(App.appContext,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(App.appContext,
                        Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasCameraPermission() {
        if (App.appContext == null) {
            return false;
        }
        return ActivityCompat.checkSelfPermission(App.appContext,
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Checks read access only, not write.
     */
    public static boolean hasStoragePermission() {
        if (App.appContext == null) {
            return false;
        }
        return ActivityCompat.checkSelfPermission(App.appContext,
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * ToastUtil posts the toast to the main thread, so this may be called from a background
     * thread.
     */
    public static void showCameraPermissionTip() {
        if (App.appContext == null) {
            return;
        }
        ToastUtil.showShort(App.appContext.getString(R.string.grant_camera));
    }

}
