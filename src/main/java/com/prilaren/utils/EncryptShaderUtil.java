package com.prilaren.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.prilaren.indie.util.BitmapUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Loader for the effect resources (shader texts, effect images, downloaded effect videos).
 * It decodes nothing: every resource is taken as it is stored, shader texts as plain asset text
 * and images through BitmapFactory. An absent or unreadable resource gives null (or false), and
 * callers go on without it.
 */
public class EncryptShaderUtil {

    public static final EncryptShaderUtil instance = new EncryptShaderUtil();

    private Context context;
    private boolean cacheShaders;
    private final Map<String, String> shaderCache = new HashMap<>();

    private EncryptShaderUtil() {}

    /**
     * Keeps the application context for asset reads. With cacheShaders each shader text is read
     * from the assets once and then served from memory.
     */
    public void init(Context context, boolean cacheShaders) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.cacheShaders = cacheShaders;
    }

    /**
     * The asset's text as stored, or null when it is absent (or init has not run).
     */
    public String getShaderStringFromAsset(String assetPath) {
        if (cacheShaders) {
            synchronized (shaderCache) {
                String cached = shaderCache.get(assetPath);
                if (cached != null) {
                    return cached;
                }
            }
        }
        if (context == null) {
            return null;
        }
        try (InputStream in = context.getAssets().open(assetPath)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            String text = new String(out.toByteArray(), StandardCharsets.UTF_8);
            if (cacheShaders) {
                synchronized (shaderCache) {
                    shaderCache.put(assetPath, text);
                }
            }
            return text;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The asset decoded by BitmapFactory, or null when it is absent or not an image.
     */
    public Bitmap getImageFromAsset(String assetPath) {
        if (context == null) {
            return null;
        }
        try (InputStream in = context.getAssets().open(assetPath)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The file decoded by BitmapFactory at full size, or null when it is absent or not an image.
     */
    public Bitmap getImageFromFullPath(String path) {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        return BitmapFactory.decodeFile(path);
    }

    /**
     * The file decoded and scaled to exactly width x height. It is subsampled while decoding so
     * that no more than about twice the target is held. Null when absent or not an image.
     */
    public Bitmap getImageFromFullPath(String path, int width, int height) {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        return BitmapUtil.decodeScaled(path, width, height);
    }

    /**
     * Leaves the file exactly as it is and answers whether it is there as a readable file.
     */
    public boolean decryptFile(String path) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        return file.isFile() && file.canRead();
    }
}
