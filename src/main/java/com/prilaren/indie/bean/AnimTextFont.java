/*
 * JSON-mapped font entry; getFontPath resolves fontName to a file through the ResourceCache
 * singleton and returns that file's path.
 */
package com.prilaren.indie.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.prilaren.indie.billing.ResourceCache;

public class AnimTextFont {

    @JsonProperty("fontName")
    public String fontName;

    @JsonProperty("free")
    public boolean free;

    @JsonProperty("id")
    public int id;

    @JsonProperty("showImage")
    public String showImage;

    /**
     * JsonIgnore keeps this derived path out of serialised JSON, so only the stored fields
     * round-trip.
     */
    @JsonIgnore
    public String getFontPath(){
        return ResourceCache.getInstance().getTextFontFile(fontName).getPath();
    }
}
