/*
 * Turns image files into OpenGL ES 2 textures: EncryptShaderUtil decodes them, BitmapUtil can
 * shrink them, and GlUtil uploads the bitmap, which is then recycled. The public entry points
 * check the path or the size and then hand off to loadTextureScaled or loadTextureSized, and
 * failures come back as -1. A holder class creates the single instance. The GL calls need a
 * current GL context on the calling thread.
 */
package com.prilaren.indie.billing;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.prilaren.indie.media.gl.GlUtil;
import com.prilaren.indie.util.BitmapUtil;
import com.prilaren.utils.EncryptShaderUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TextureCache {

    /**
     * This maps a key to a GL texture id, and several keys may share one id, which deleteTexture
     * handles by removing every key that points at it.
     */
    private Map<String, Integer> textureIds = new HashMap<>(1);

    public static TextureCache getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        public static final TextureCache instance = new TextureCache();
    }

    private TextureCache() {}

    /**
     * A single-element array is reused to delete each texture in turn, and the map is emptied
     * afterwards.
     */
    public void clearAll() {
        int[] textures = new int[1];
        for (int textureId : textureIds.values()) {
            textures[0] = textureId;
            GLES20.glDeleteTextures(1, textures, 0);
        }
        textureIds.clear();
    }

    /**
     * The GL delete runs even when the id is not in the map. Removing through the iterator avoids
     * a ConcurrentModificationException while entries are dropped.
     */
    public void deleteTexture(int textureId) {
        GLES20.glDeleteTextures(1, new int[] {textureId}, 0);

        if (textureIds.isEmpty()) {
            return;
        }

        Iterator<String> iterator = textureIds.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            int value = textureIds.get(key);
            if (value == textureId) {
                iterator.remove();
            }
        }
    }

    public int loadTextureScaled(String imageFullPath, int width, int height, boolean scaled) {
        if (imageFullPath == null || imageFullPath.length() == 0) {
            return -1;
        }
        Bitmap original = null;
        // The decode size is chosen from width and height: for example, 0 and 0 decode the image
        // at full size, while 256 and 256 request a sized decode.
        if ((width * height) > 0) {
            original = EncryptShaderUtil.instance.getImageFromFullPath(imageFullPath, width, height);
        } else {
            original = EncryptShaderUtil.instance.getImageFromFullPath(imageFullPath);
        }
        if (original == null) {
            return -1;
        }

        // If scaling runs out of memory, the original is used instead. The original is recycled
        // only when scaling returned a different bitmap, so the bitmap about to be uploaded is not
        // freed early.
        if (scaled) {
            Bitmap scaledBitmap = null;
            try {
                scaledBitmap = BitmapUtil.scaleBitmap(original);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                // 内存不足时退回使用原图
                scaledBitmap = original;
            }
            if (original != null && original != scaledBitmap && !original.isRecycled()) {
                original.recycle();
            }
            original = scaledBitmap;
        }

        if (original == null) {
            return -1;
        }

        // The bitmap is recycled once GlUtil has built the texture, so the returned id is the only
        // handle left.
        int textureId = GlUtil.createTextureFromBitmap(original);

        if (original != null && !original.isRecycled()) {
            original.recycle();
        }

        return textureId;
    }

    /**
     * Unlike loadTextureScaled, this always runs BitmapUtil.scaleBitmap without catching
     * OutOfMemoryError. It also rejects whitespace-only paths and returns -1 when scaling yields
     * null.
     */
    public int loadTextureSized(String imageFullPath, int width, int height) {
        if (imageFullPath == null || imageFullPath.trim().length() == 0) {
            return -1;
        }

        Bitmap original = null;
        if ((width * height) > 0) {
            original = EncryptShaderUtil.instance.getImageFromFullPath(imageFullPath, width, height);
        } else {
            original = EncryptShaderUtil.instance.getImageFromFullPath(imageFullPath);
        }

        if (original == null) {
            return -1;
        }

        Bitmap compressed = BitmapUtil.scaleBitmap(original);

        if (original != null && !original.isRecycled()) {
            original.recycle();
        }

        if (compressed == null) {
            return -1;
        }

        int textureId = GlUtil.createTextureFromBitmap(compressed);

        if (compressed != null && !compressed.isRecycled()) {
            compressed.recycle();
        }

        return textureId;
    }

    /**
     * Passing false sends the call to loadTextureScaled with scaling turned on.
     */
    public int loadTextureOrDefault(String imageFullPath, int width, int height) {
        return loadTextureChecked(imageFullPath, width, height, false);
    }

    /**
     * Both dimensions must be positive; for example, 0 by 100 returns -1 before any decode.
     */
    public int loadTextureChecked(String imageFullPath, int width, int height, boolean sized) {
        if (width <= 0 || height <= 0) {
            return -1;
        }
        return sized ? loadTextureSized(imageFullPath, width, height) : loadTextureScaled(imageFullPath, width, height, true);
    }

    public int loadTextureByPath(String imageFullPath) {
        if (imageFullPath == null) {
            return -1;
        }

        return loadTextureTrimmed(imageFullPath);
    }

    /**
     * The image is decoded at full size with no scaling step.
     */
    public int loadTextureTrimmed(String imageFullPath) {
        if (imageFullPath == null || imageFullPath.trim().length() == 0) {
            return -1;
        }

        return loadTextureScaled(imageFullPath, 0, 0, false);
    }
}
