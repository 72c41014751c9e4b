/*
 * Maps a device model string to a display name, both read from JSON.
 */
package com.prilaren.indie.bean;

import com.fasterxml.jackson.annotation.JsonProperty;

public class PhoneModel {
    @JsonProperty("deviceModel")
    public String deviceModel;

    @JsonProperty("deviceName")
    public String deviceName;

}
