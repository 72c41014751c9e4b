/*
 * An effect type built on BaseEffect that adds an optional RGB color and an optional nested layer
 * from JSON. It converts the color to 0 to 1 floats for rendering and resolves its blend images
 * against ConfigManager.imagesEffectsDir.
 */
package com.prilaren.indie.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.prilaren.indie.billing.ConfigManager;

import java.util.List;

public class KiraEffect extends BaseEffect {

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("rgb")
    public int rgb[];

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("effectLayer")
    public ViewEffect viewEffect;

    /**
     * A null array or one with fewer than three entries yields {0, 0, 0}. Otherwise the first
     * three channels are divided by 255, so 255, 128, 0 becomes 1.0, about 0.502, 0.0. Extra
     * entries are ignored.
     */
    @JsonIgnore
    public float[] getFloatRGB() {
        if (rgb == null || rgb.length < 3) {
            return new float[3];
        }
        float floats[] = new float[] {rgb[0], rgb[1], rgb[2]};
        floats[0] /= 255;
        floats[1] /= 255;
        floats[2] /= 255;
        return floats;
    }

    /**
     * Returns true exactly when no rgb array was supplied, so an empty array counts as false.
     */
    @JsonIgnore
    public boolean isColour() {
        return rgb == null;
    }

    @JsonIgnore
    @Override
    public List<BlendImage> getLutBlendImages() {
        return super.getLutBlendImages(ConfigManager.imagesEffectsDir);
    }

    @JsonIgnore
    @Override
    public List<BlendImage> getEffectBlendImages() {
        return super.getEffectBlendImages(ConfigManager.imagesEffectsDir);
    }

    /**
     * True only when the inherited blendImages list exists and is non-empty.
     */
    @JsonIgnore
    @Override
    public boolean canAdjust() {
        return blendImages != null && blendImages.size() > 0;
    }
}
