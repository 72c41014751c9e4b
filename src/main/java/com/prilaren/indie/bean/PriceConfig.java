/*
 * Jackson-mapped price settings: one float per JSON price key, left at 0 when the key is absent.
 */
package com.prilaren.indie.bean;

import com.fasterxml.jackson.annotation.JsonProperty;

public class PriceConfig {
    @JsonProperty(("onetimePrice"))
    public float onetimePrice;
    @JsonProperty(("watermarkPrice"))
    public float watermarkPrice;
    @JsonProperty(("monthlyPrice"))
    public float monthlyPrice;
    @JsonProperty(("yearlyPrice"))
    public float yearlyPrice;
}
