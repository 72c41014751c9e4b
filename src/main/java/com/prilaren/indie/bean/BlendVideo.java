/*
 * JSON-mapped video layer naming a file, a blend mode and a still-frame time that defaults to -1;
 * getVideoSDPath places the file name under the video effects directory given by ConfigManager.
 */
package com.prilaren.indie.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.prilaren.indie.billing.ConfigManager;

import java.io.File;

public class BlendVideo {

    @JsonProperty("videoName")
    public String videoName;

    @JsonProperty("staticFrameTime")
    public float staticFrameTime = -1f;

    @JsonProperty("blendMode")
    public int blendMode;


    @JsonIgnore
    public String getVideoSDPath() {
        return new File(ConfigManager.getInstance().getVideoEffectsPath(), videoName).getPath();
    }
}
