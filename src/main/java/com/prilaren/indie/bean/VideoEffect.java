/*
 * Video-based effect read by Jackson: a video file name, blend mode, crop and opacity settings,
 * plus an optional layer shader and a ViewEffect layer read from the JSON key "effectLayer". The
 * video path comes from ConfigManager.getInstance().getVideoEffectsPath(), while blend image
 * lookups use the static ConfigManager.videoEffectsDir.
 */
package com.prilaren.indie.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.prilaren.indie.billing.ConfigManager;

import java.io.File;
import java.util.List;

public class VideoEffect extends BaseEffect {
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("layerShader")
    public LayerShader layerShader;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("effectLayer")
    public ViewEffect viewEffect;

    @JsonProperty("fileName")
    public String fileName;
    @JsonProperty("blendMode")
    public int blendMode;

    @JsonProperty("crop")
    public boolean crop = true;
    @JsonProperty("opacity")
    public float opacity = 1.0f;
    @JsonProperty("canAdjust")
    public boolean canAdjust = true;

    //额外参数
    @JsonProperty("staticFrameTime")
    public float staticFrameTime = -1f;

    @JsonIgnore
    public String getVideoSDPath() {
        return new File(ConfigManager.getInstance().getVideoEffectsPath(), fileName).getPath();
    }

    @JsonIgnore
    public boolean isExist(){
        // Checks the disk on every call; the path is built the same way as in getVideoSDPath.
        return new File(ConfigManager.getInstance().getVideoEffectsPath(), fileName).exists();
    }

    @Override
    public boolean hasCanAdjustTexture() {
        // Uses the canAdjust field alone, whereas canAdjust() is also true when blend images
        // exist.
        return canAdjust;
    }

    @JsonProperty
    @Override
    public boolean canAdjust() {
        // && binds tighter than ||, so this is true when the flag is set or blendImages is
        // non-empty. Unlike the other derived getters it is marked @JsonProperty rather than
        // ignored.
        return canAdjust || blendImages != null && blendImages.size() > 0;
    }

    @JsonIgnore
    @Override
    public List<BlendImage> getLutBlendImages() {
        return super.getLutBlendImages(ConfigManager.videoEffectsDir);
    }

    @JsonIgnore
    @Override
    public List<BlendImage> getEffectBlendImages() {
        return getEffectBlendImages(ConfigManager.videoEffectsDir);
    }

    @JsonIgnore
    @Override
    public boolean hasEffectParam() {
        return effectParams != null && effectParams.hasEffectParam();
    }

    @JsonIgnore
    @Override
    public List<BlendImage> getMultiLutBlendImages() {
        return super.getMultiLutBlendImages(ConfigManager.videoEffectsDir);
    }

}
