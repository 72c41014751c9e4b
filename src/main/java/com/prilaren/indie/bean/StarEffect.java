/*
 * Star effect whose star image and blend images all resolve against
 * ConfigManager.imagesEffectsDir, with texture adjustment always enabled.
 */
package com.prilaren.indie.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.prilaren.indie.billing.ConfigManager;

import java.io.File;
import java.util.List;

public class StarEffect extends BaseEffect {
    @JsonProperty("starImage")
    public String starImage;

    @JsonIgnore
    public String getStarSDPath() {
        // Joins starImage under the images effects directory, so "star.png" gives
        // "<dir>/star.png"; the file is not checked for existence.
        return new File(ConfigManager.imagesEffectsDir, starImage).getPath();
    }

    @Override
    @JsonIgnore
    public boolean hasCanAdjustTexture() {
        return true;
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
}
