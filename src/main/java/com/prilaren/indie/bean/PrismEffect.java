/*
 * Prism effect read by Jackson, made of optional foreground and background BlendVideo layers plus
 * a list of PrismShape entries read from the JSON key "prismShape". Null layers and a null shape
 * list are left out when serializing. The derived getters are marked @JsonIgnore so they never
 * become JSON properties. Blend image lookups resolve against ConfigManager.videoEffectsDir.
 */
package com.prilaren.indie.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.prilaren.indie.billing.ConfigManager;
import com.prilaren.indie.media.shader.prism.PrismShape;

import java.util.List;

public class PrismEffect extends BaseEffect {
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("fgVideo")
    public BlendVideo fgVideo;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("bgVideo")
    public BlendVideo bgVideo;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("prismShape")
    public List<PrismShape> prismShapes;

    @JsonIgnore
    public boolean hasShapes() {
        // False for both a null and an empty list, so callers need no separate null check.
        return prismShapes != null && prismShapes.size() > 0;
    }

    @JsonIgnore
    public String getBgVideoSDPath() {
        // Null when no background video is set; otherwise the BlendVideo's own path.
        return bgVideo != null ? bgVideo.getVideoSDPath() : null;
    }

    @JsonIgnore
    public String getFgVideoSDPath() {
        return fgVideo != null ? fgVideo.getVideoSDPath() : null;
    }

    @Override
    @JsonIgnore
    public List<BlendImage> getEffectBlendImages() {
        return super.getEffectBlendImages(ConfigManager.videoEffectsDir);
    }

    @Override
    @JsonIgnore
    public List<BlendImage> getLutBlendImages() {
        return super.getLutBlendImages(ConfigManager.videoEffectsDir);
    }

    @Override
    @JsonIgnore
    public boolean hasCanAdjustTexture() {
        return true;
    }

    @JsonIgnore
    public boolean isExistVideo() {
        // True if either video layer is present; prism shapes alone do not count.
        return bgVideo != null || fgVideo != null;
    }
}
