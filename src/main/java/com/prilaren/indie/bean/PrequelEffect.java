/*
 * An effect type built on BaseEffect whose LUT blend images resolve against
 * ConfigManager.imagesEffectsDir. It can be adjusted only through hazy parameters, and it reports
 * no adjustable LUT or texture.
 */
package com.prilaren.indie.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.prilaren.indie.billing.ConfigManager;

import java.util.List;

public class PrequelEffect extends BaseEffect {
    @JsonIgnore
    @Override
    public List<BlendImage> getLutBlendImages() {
        return super.getLutBlendImages(ConfigManager.imagesEffectsDir);
    }

    @JsonIgnore
    @Override
    public boolean canAdjust() {
        // True only when the inherited effectParams carries a hazy list. Other effect lists do not
        // make this effect adjustable.
        return effectParams != null && effectParams.hazyParams != null;
    }

    @JsonIgnore
    @Override
    public boolean hasCanAdjustLut() {
        return false;
    }

    @JsonIgnore
    @Override
    public boolean hasCanAdjustTexture() {
        return false;
    }
}
