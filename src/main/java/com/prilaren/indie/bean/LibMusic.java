/*
 * Describes one library music track read from JSON. It holds the file name, display name,
 * bilingual tags, duration in seconds and a free flag, plus a runtime download progress. The
 * nested tag class picks the first tag in the app language chosen by LanguageUtil.
 */
package com.prilaren.indie.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.prilaren.indie.util.LanguageUtil;
import com.prilaren.indie.util.TimeUtil2;

import java.util.List;

public class LibMusic {

    @JsonProperty("filename")
    public String filename;

    @JsonProperty("showName")
    public String showName;

    @JsonProperty("tag")
    public LibMusicTag tag;

    /**
     * Starts as an empty string, so it stays non-null unless the JSON sets it to null.
     */
    @JsonProperty("originalCategory")
    public String originalCategory = "";

    @JsonProperty("duration")
    public float duration;

    @JsonProperty("free")
    public boolean free;

    /**
     * Runtime-only value, excluded from JSON.
     */
    @JsonIgnore
    public int downloadingProgress;

    @JsonIgnore
    public String getShowName() {
        return showName;
    }

    @JsonIgnore
    public String getDuration() {
        // Converts seconds to milliseconds before formatting. For example, 125.5 becomes 125500.
        // The long cast drops any sub-millisecond fraction.
        return TimeUtil2.formatDuration((long) (duration * 1000f));
    }

    public static class LibMusicTag {

        @JsonProperty("zh")
        public List<String> tagZh;

        @JsonProperty("en")
        public List<String> tagsEn;

        @JsonIgnore
        public String getFirstTag() {
            // Language type 0 selects the English list, and any other value selects the Chinese
            // list. A missing or empty list gives "" rather than null.
            int appLangType = LanguageUtil.getLanguageType();
            return appLangType == 0 ?
                    (tagsEn != null && tagsEn.size() > 0 ? tagsEn.get(0) : "")
                    :
                    (tagZh != null && tagZh.size() > 0 ? tagZh.get(0) : "");
        }
    }
}
