/*
 * JSON-mapped text colour entry holding a colour string, a free flag and an id.
 */
package com.prilaren.indie.bean;

import com.fasterxml.jackson.annotation.JsonProperty;

public class AnimTextColor {

    @JsonProperty("colorStr")
    public String colorStr;

    @JsonProperty("free")
    public boolean free;

    @JsonProperty("id")
    public int id;

}
