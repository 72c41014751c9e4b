/*
 * JSON-mapped base for effects that carry a list of blend images and optional effect parameters,
 * with helpers that filter the images by type and answer what the user may adjust. The list
 * getters pick images of one type (blend, LUT or multi-LUT) and stamp the given directory onto
 * each, which BlendImage.getImagePath later uses to build a full path. The has and can queries
 * scan the same list or delegate to effectParams, and canAdjust combines the LUT, texture and hazy
 * checks.
 */
package com.prilaren.indie.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BaseEffect {
    @JsonProperty("blendImages")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public List<BlendImage> blendImages;

    /**
     * NON_NULL inclusion leaves this out of the output when absent; every query below treats null
     * as having no parameters.
     */
    @JsonProperty("effectParams")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public EffectParam effectParams;

    /**
     * True only when at least one TYPE_BLEND image also has canAdjust set; a null list, or a list
     * holding only LUT images, gives false.
     */
    @JsonIgnore
    public boolean hasCanAdjustTexture() {
        if (this.blendImages == null) {
            return false;
        }
        for (BlendImage image : this.blendImages) {
            if (image.type == BlendImage.TYPE_BLEND && image.canAdjust) {
                return true;
            }
        }
        return false;
    }

    /**
     * Passes a null directory, which also clears any resDir set earlier on the matching images, so
     * their paths fall back to the bare imageName.
     */
    @JsonIgnore
    public List<BlendImage> getEffectBlendImages() {
        return this.getEffectBlendImages(null);
    }

    /**
     * Returns null when there is no list and an empty list when nothing matches, so callers must
     * handle both. The returned images are the same objects held in blendImages, so writing resDir
     * here changes them for every later caller too.
     */
    @JsonIgnore
    public List<BlendImage> getEffectBlendImages(File dir) {
        if (this.blendImages == null) {
            return null;
        }
        List<BlendImage> effectBlendImages = new ArrayList<>(this.blendImages.size());
        for (BlendImage image : this.blendImages) {
            if (image.type == BlendImage.TYPE_BLEND) {
                image.resDir = dir;
                effectBlendImages.add(image);
            }
        }
        return effectBlendImages;
    }

    @JsonIgnore
    public List<BlendImage> getLutBlendImages() {
        return this.getLutBlendImages(null);
    }

    @JsonIgnore
    public List<BlendImage> getLutBlendImages(File dir) {
        if (this.blendImages == null) {
            return null;
        }
        List<BlendImage> lutBlendImages = new ArrayList<>(this.blendImages.size());
        for (BlendImage image : this.blendImages) {
            if (image.type == BlendImage.TYPE_LUT) {
                image.resDir = dir;
                lutBlendImages.add(image);
            }
        }
        return lutBlendImages;
    }

    @JsonIgnore
    public List<BlendImage> getMultiLutBlendImages() {
        return this.getMultiLutBlendImages(null);
    }

    @JsonIgnore
    public List<BlendImage> getMultiLutBlendImages(File dir) {
        if (this.blendImages == null) {
            return null;
        }
        List<BlendImage> lutBlendImages = new ArrayList<>(this.blendImages.size());
        for (BlendImage image : this.blendImages) {
            if (image.type == BlendImage.TYPE_MULTI_LUT) {
                image.resDir = dir;
                lutBlendImages.add(image);
            }
        }
        return lutBlendImages;
    }

    @JsonIgnore
    public boolean hasCanAdjustMultiLut() {
        if (this.blendImages == null) {
            return false;
        }
        for (BlendImage image : this.blendImages) {
            if (image.type == BlendImage.TYPE_MULTI_LUT && image.canAdjust) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike hasCanAdjustLut, this ignores canAdjust: a list with one LUT image whose canAdjust is
     * false gives true here but false there.
     */
    @JsonIgnore
    public boolean hasAdjustLutBlendImages() {
        if (this.blendImages == null) {
            return false;
        }
        for (BlendImage image : this.blendImages) {
            if (image.type == BlendImage.TYPE_LUT || image.type == BlendImage.TYPE_MULTI_LUT) {
                return true;
            }
        }
        return false;
    }
    @JsonIgnore
    public boolean hasCanAdjustLut() {
        if (this.blendImages == null) {
            return false;
        }
        for (BlendImage image : this.blendImages) {
            if (image.type == BlendImage.TYPE_LUT || image.type == BlendImage.TYPE_MULTI_LUT) {
                if (image.canAdjust) {
                    return true;
                }
            }
        }
        return false;
    }

    @JsonIgnore
    public boolean hasEffectBlendImages() {
        if (this.blendImages == null) {
            return false;
        }
        for (BlendImage image : this.blendImages) {
            if (image.type == BlendImage.TYPE_BLEND) {
                return true;
            }
        }
        return false;
    }

    @JsonIgnore
    public boolean hasEffectParam() {
        return this.effectParams != null && this.effectParams.hasEffectParam();
    }

    @JsonIgnore
    public boolean hasPrequelParam() {
        return this.effectParams != null && this.effectParams.hasPrequelParams();
    }

    @JsonIgnore
    public boolean hasHazyParam() {
        return this.effectParams != null && this.effectParams.hazyParams != null;
    }

    /**
     * Applies the same test as hasHazyParam, so hazy adjustment is offered whenever hazyParams
     * exists.
     */
    @JsonIgnore
    public boolean canAdjustHazy() {
        return this.effectParams != null && this.effectParams.hazyParams != null;
    }

    /**
     * Multi-LUT images count here through hasCanAdjustLut, which accepts both LUT types.
     */
    @JsonIgnore
    public boolean canAdjust() {
        return this.hasCanAdjustLut() || this.hasCanAdjustTexture() || this.canAdjustHazy();
    }

}
