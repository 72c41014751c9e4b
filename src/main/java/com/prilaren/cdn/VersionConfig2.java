/*
 * Wraps a parsed v.json whose keys are relative paths and whose values are versions; contains
 * tests whether a key is present.
 */
package com.prilaren.cdn;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionConfig2 {
    private JSONObject json;

    public VersionConfig2(JSONObject json) {
        this.json = json;
    }

    public boolean contains(String path) {
        boolean contained = json.has(path);
        return contained;
    }

    /**
     * Returns the value as a string, or "" when the path is absent or the value cannot be read.
     */
    public String getValue(String path) {
        if (json.has(path)) {
            try {
                String value = json.getString(path);
                return value;
            } catch (JSONException e) {
                return "";
            }
        }
        return "";
    }
}
