/*
 * Rating settings read by Jackson; toJsonString rebuilds them by hand.
 */
package com.prilaren.indie.bean;

import com.fasterxml.jackson.annotation.JsonProperty;

public class RatingConfig {
    @JsonProperty(("version"))
    public int version;
    @JsonProperty(("rate"))
    public int rate;

    public String toJsonString() {
        // Version 3 with rate 4 gives {"version":3, "rate":4}.
        return "{" +
                "\"version\":" + version + ", " +
                "\"rate\":" + rate +
                '}';
    }
}
