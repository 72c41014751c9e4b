/*
 * Groups library tracks under one category read from JSON. It holds English and Chinese names and
 * a runtime-only favorite flag, and the getter picks the name by device language.
 */
package com.prilaren.indie.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Locale;

public class LibMusicCategory {

    @JsonProperty("category")
    public String category;

    @JsonProperty("category_zh")
    public String categoryZh;

    @JsonIgnore
    public boolean favorite;

    @JsonProperty("list")
    public List<LibMusic> musics;

    @JsonIgnore
    public String getCategory() {
        // A Chinese default locale returns categoryZh, which may be null. Every other language
        // returns category.
        return Locale.getDefault().getLanguage().equals(Locale.CHINESE.getLanguage())?categoryZh:category;
    }
}
