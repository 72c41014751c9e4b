/*
 * Names a shader for a layer together with an integer type. shaderName is omitted from JSON when
 * null, while type is always written.
 */
package com.prilaren.indie.bean;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

public class LayerShader {

    @JsonProperty("shaderName")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String shaderName;

    @JsonProperty("type")
    public int type;
}
