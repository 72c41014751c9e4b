/*
 * JSON-mapped entry for an animated text style: a display name, a view name, a free flag and a
 * numeric id.
 */
package com.prilaren.indie.bean;

import com.fasterxml.jackson.annotation.JsonProperty;

public class AnimTextBean {
    @JsonProperty("displayName")
    public String displayName;
    @JsonProperty("viewName")
    public String viewName;
    @JsonProperty("free")
    public boolean free;
    @JsonProperty("id")
    public int id;



}
