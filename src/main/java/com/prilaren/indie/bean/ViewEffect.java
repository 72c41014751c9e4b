/*
 * Overlay layer effect read by Jackson, with up to four decor images (top, bottom, full screen,
 * left), an optional named layer with fonts and a layer shader, and a beAffected flag. Each decor
 * getter sizes its image from the requested width or height and the decor's getSizeRatio(). It
 * then passes the file path under ConfigManager.imagesEffectsDir and that target size to
 * EncryptShaderUtil.getImageFromFullPath. Blend image lookups also use imagesEffectsDir.
 * Adjustment depends only on blend images, and hazy adjustment is off.
 */
package com.prilaren.indie.bean;

import android.graphics.Bitmap;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.prilaren.indie.billing.ConfigManager;
import com.prilaren.utils.EncryptShaderUtil;

import java.io.File;
import java.util.List;

public class ViewEffect extends BaseEffect {
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("topDecor")
    public ImageDecor topDecor;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("bottomDecor")
    public ImageDecor bottomDecor;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("fullScreenDecor")
    public ImageDecor fullScreenDecor;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("leftDecor")
    public ImageDecor leftDecor;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("layerShader")
    public LayerShader layerShader;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("layerName")
    public String layerName;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("fonts")
    public List<String> fonts;
    @JsonProperty("beAffected")
    public boolean beAffected;

    @JsonIgnore
    public boolean haveViewName() {
        // Whitespace-only names count as absent, so "  " gives false.
        return layerName != null && layerName.trim().length() > 0;
    }

    @JsonIgnore
    public boolean haveEffectView() {
        // A named layer alone is enough for true, even when all four decors are null.
        return topDecor != null || bottomDecor != null
                || fullScreenDecor != null || leftDecor != null || haveViewName();
    }

    @JsonIgnore
    public Bitmap getTopDecor(int width, int height) {
        // Returns null for a missing decor or a non-positive size, so callers must handle null.
        if (topDecor == null || width <= 0 || height <= 0) {
            return null;
        }
        // Width is kept and height follows the ratio: width 1080 with ratio 4.0 gives a
        // 270-pixel-high image. The height argument is only checked, not used for sizing. The int
        // cast truncates, and a result of 0 returns null.
        int decorHeight = (int) (width / topDecor.getSizeRatio());
        if (width > 0 && decorHeight > 0) {
            File decor = new File(ConfigManager.imagesEffectsDir, topDecor.imageName);
            return EncryptShaderUtil.instance.getImageFromFullPath(decor.getPath(), width, decorHeight);
        }
        return null;
    }

    @JsonIgnore
    public Bitmap getBottomDecor(int width, int height) {
        if (bottomDecor == null || width <= 0 || height <= 0) {
            return null;
        }
        // Sized like the top decor, from width and the ratio.
        int decorHeight = (int) (width / bottomDecor.getSizeRatio());
        if (width > 0 && decorHeight > 0) {
            File decor = new File(ConfigManager.imagesEffectsDir, bottomDecor.imageName);
            return EncryptShaderUtil.instance.getImageFromFullPath(decor.getPath(), width, decorHeight);
        }
        return null;
    }

    @JsonIgnore
    public Bitmap getFullScreenDecor(int width, int height) {
        if (fullScreenDecor == null || width <= 0 || height <= 0) {
            return null;
        }
        // Also derived from width, so the decor keeps its ratio rather than taking the given
        // height.
        int decorHeight = (int) (width / fullScreenDecor.getSizeRatio());
        if (width > 0 && decorHeight > 0) {
            File decor = new File(ConfigManager.imagesEffectsDir, fullScreenDecor.imageName);
            return EncryptShaderUtil.instance.getImageFromFullPath(decor.getPath(), width, decorHeight);
        }
        return null;
    }

    @JsonIgnore
    public Bitmap getLeftDecor(int width, int height) {
        if (leftDecor == null || width <= 0 || height <= 0) {
            return null;
        }
        // The reverse of the other decors: height is kept and width follows, so height 1920 with
        // ratio 0.25 gives width 480.
        int decorWidth = (int) (height * leftDecor.getSizeRatio());
        if (decorWidth > 0 && height > 0) {
            File decor = new File(ConfigManager.imagesEffectsDir, leftDecor.imageName);
            return EncryptShaderUtil.instance.getImageFromFullPath(decor.getPath(), decorWidth, height);
        }
        return null;
    }

    @Override
    @JsonIgnore
    public List<BlendImage> getEffectBlendImages() {
        return super.getEffectBlendImages(ConfigManager.imagesEffectsDir);
    }

    @Override
    @JsonIgnore
    public List<BlendImage> getLutBlendImages() {
        return super.getLutBlendImages(ConfigManager.imagesEffectsDir);
    }

    @Override
    @JsonIgnore
    public List<BlendImage> getMultiLutBlendImages() {
        return super.getMultiLutBlendImages(ConfigManager.imagesEffectsDir);
    }

    @Override
    @JsonIgnore
    public boolean canAdjust() {
        // Unlike VideoEffect there is no flag here; only a non-empty blendImages list allows
        // adjustment.
        return blendImages != null && blendImages.size() > 0;
    }

    @Override
    public boolean canAdjustHazy() {
        return false;
    }
}
