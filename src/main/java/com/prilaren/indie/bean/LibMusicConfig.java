/*
 * Top-level music library JSON: a version number and the categories found under the "data" key.
 */
package com.prilaren.indie.bean;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class LibMusicConfig {
    @JsonProperty("version")
    public int version;

    @JsonProperty("data")
    public List<LibMusicCategory> libMusicCategories;

}
