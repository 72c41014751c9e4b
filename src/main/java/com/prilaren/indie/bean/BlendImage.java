/*
 * JSON-mapped description of one image layer used by an effect: its file name, blend mode,
 * opacity, type code and whether it may be adjusted or cropped. The type is one of the three TYPE_
 * constants, which BaseEffect uses to sort images into blend, LUT and multi-LUT lists.
 */
package com.prilaren.indie.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.prilaren.indie.media.shader.BlendFilter;

import java.io.File;

public class BlendImage {
    public static final int TYPE_BLEND = 0;
    public static final int TYPE_LUT = 1;
    public static final int TYPE_MULTI_LUT = 2;

    @JsonProperty("imageName")
    public String imageName;

    @JsonProperty("blendMode")
    public int blendMode;

    @JsonProperty("opacity")
    public float opacity = 1.f;

    @JsonProperty("type")
    public int type;

    @JsonProperty("canAdjust")
    public boolean canAdjust = true;

    @JsonProperty("crop")
    public boolean crop = false;


    @JsonIgnore
    public File resDir;

    @JsonIgnore
    public int textureId = -1;

    @JsonIgnore
    public BlendFilter blendFilter;


    /**
     * Without resDir the bare imageName is returned unchanged; with it, the name is resolved under
     * that directory.
     */
    @JsonIgnore
    public String getImagePath() {
        if (this.resDir == null) {
            return imageName;
        }
        return new File(resDir, imageName).getPath();
    }

}
