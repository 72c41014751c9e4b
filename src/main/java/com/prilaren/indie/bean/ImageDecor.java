/*
 * Describes a decoration image by file name and pixel size, both read from JSON, and derives its
 * aspect ratio.
 */
package com.prilaren.indie.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ImageDecor {

    @JsonProperty("width")
    public int width;

    @JsonProperty("height")
    public int height;

    @JsonProperty("imageName")
    public String imageName;

    @JsonIgnore
    public float getSizeRatio() {
        // A missing or zero dimension falls back to a 1:1 ratio instead of producing Infinity or
        // NaN. Otherwise 1080 by 1920 gives 0.5625.
        if (width == 0 || height == 0) {
            return 1f;
        }
        return width * 1.0f / height;
    }
}
