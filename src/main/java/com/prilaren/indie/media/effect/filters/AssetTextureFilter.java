/*
 * Builds a filter whose extra texture is an image loaded from assets. The constructors hand
 * CustomTexture a supplier that decodes the image, uploads it as a GL texture and returns its id,
 * along with the input position (0 by default, range 0 to 1).
 */
package com.prilaren.indie.media.effect.filters;

import android.graphics.Bitmap;

import androidx.annotation.IntRange;

import com.prilaren.indie.media.gl.GlUtil;
import com.prilaren.utils.EncryptShaderUtil;

public class AssetTextureFilter extends CustomTexture {

    public AssetTextureFilter(DualCheck filter, String assetName) {
        this(filter, assetName, 0);
    }

    public AssetTextureFilter(DualCheck filter, String assetName, @IntRange(from = 0, to = 1) int position) {
        super(filter, () -> loadAssetTexture(assetName), position);
    }

    /**
     * Returns -1 when the image can't be read or is already recycled; otherwise the bitmap is
     * recycled right after the upload, so it can't be reused here.
     */
    private static Integer loadAssetTexture(String assetName) {
        Bitmap bitmap = EncryptShaderUtil.instance.getImageFromAsset(assetName);

        int textureId = -1;

        if (bitmap != null) {
            if (!bitmap.isRecycled()) {
                textureId = GlUtil.loadTexture(bitmap);
                bitmap.recycle();
            }
        }
        return textureId;
    }
}
