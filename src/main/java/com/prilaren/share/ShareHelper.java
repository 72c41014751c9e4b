package com.prilaren.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Shares the app, or a saved video or image, through the system chooser (ACTION_SEND). Files go
 * out as FileProvider content URIs under the authority packageName + ".fileprovider".
 */
public class ShareHelper {

    private final Activity activity;

    public ShareHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Shares a line of text: the app's name and its store link.
     */
    public void share() {
        String name = String.valueOf(activity.getApplicationInfo().loadLabel(activity.getPackageManager()));
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, name);
        intent.putExtra(Intent.EXTRA_TEXT, name + " https://play.google.com/store/apps/details?id="
                + activity.getPackageName());
        activity.startActivity(Intent.createChooser(intent, name));
    }

    public void shareVideo(String path) {
        shareFile(path, "video/*");
    }

    public void shareImage(String path) {
        shareFile(path, "image/*");
    }

    /**
     * Throws IllegalArgumentException when the file lies outside the provider's paths.
     */
    private void shareFile(String path, String mimeType) {
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", new File(path));
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, null));
    }
}
