/*
 * Describes one color filter read from JSON. It carries English and Chinese display texts, a cover
 * image name and a LUT image name. The getters pick the text that matches the device language and
 * resolve image names to files under ConfigManager's cover and filter directories, or to a URL
 * through ResourceCache.
 */
package com.prilaren.indie.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.prilaren.indie.billing.ConfigManager;
import com.prilaren.indie.billing.ResourceCache;

import java.io.File;
import java.util.Locale;

public class Filter {

    @JsonProperty("id")
    public int id;

    @JsonProperty("showName")
    public String showName;

    @JsonProperty("showName_zh")
    public String showNameZh;

    @JsonProperty("tag")
    public String tag;

    @JsonProperty("tag_zh")
    public String tagZh;

    @JsonProperty("showImage")
    public String showImage;

    @JsonProperty("lutImage")
    public String lutImage;

    /**
     * Excluded from JSON, so it is only set at runtime.
     */
    @JsonIgnore
    public String colorString;

    @JsonProperty("free")
    public boolean free;

    @JsonProperty("newPublish")
    public boolean newPublish;

    /**
     * Runtime-only flag that is never read from or written to JSON.
     */
    @JsonIgnore
    public boolean returnItem;

    /**
     * Any Chinese locale, whether zh_CN or zh_TW, selects showNameZh, which may be null if the
     * JSON lacks it. Every other language gets showName.
     */
    @JsonIgnore
    public String getShowName() {
        return Locale.getDefault().getLanguage().equals(Locale.CHINESE.getLanguage())?showNameZh:showName;
    }

    @JsonIgnore
    public String getTag() {
        return Locale.getDefault().getLanguage().equals(Locale.CHINESE.getLanguage())?tagZh:tag;
    }

    /**
     * Checks the disk under ConfigManager.coversDir. A null showImage makes the File constructor
     * throw NullPointerException.
     */
    @JsonIgnore
    public boolean isCoverExistSD() {
        return new File(ConfigManager.coversDir, showImage).exists();
    }

    @JsonIgnore
    public String getSDCoverPath() {
        return new File(ConfigManager.coversDir, showImage).getPath();
    }

    @JsonIgnore
    public String getCoverUrl() {
        return ResourceCache.getInstance().getCoverUrl(showImage);
    }

    /**
     * Builds the path only and does not check that the LUT file exists.
     */
    @JsonIgnore
    public String getLutImageSDPath() {
        return new File(ConfigManager.filtersDir, lutImage).getPath();
    }
}
