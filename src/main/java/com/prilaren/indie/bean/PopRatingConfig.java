/*
 * Holds the rating-prompt config from JSON, a version, a rate and a list of integers, and writes
 * it back to a JSON string by hand.
 */
package com.prilaren.indie.bean;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class PopRatingConfig {
    @JsonProperty("version")
    public int version;
    @JsonProperty("rate")
    public int rate;
    @JsonProperty("popList")
    public List<Integer> popList;


    private String getPopListJsonValues() {
        // A null or empty list gives "[]". Otherwise the values are comma-joined, so [1, 3, 7]
        // becomes "[1,3,7]". A null element prints as null.
        if (popList == null || popList.size() <= 0) {
            return "[]";
        }

        String values = "[";
        for (int i = 0; i < popList.size(); i++) {
            values = values + popList.get(i);
            if (i < popList.size() - 1) {
                values = values + ",";
            }
        }
        values = values + "]";
        return values;
    }

    public String toJsonString() {
        // For version 2, rate 5 and popList [1, 3], the result is {"version":2, "rate":5,
        // "popList":[1,3]}. The only field values are ints, so no string escaping is needed.
        String json = "{";
        json = json + "\"version\":" + version;
        json = json + ", \"rate\":" + rate;
        json = json + ", \"popList\":" + getPopListJsonValues();
        json = json + "}";
        return json;
    }
}
