/*
 * Settings for one prism layer; the filter and matrix are runtime-only and excluded from JSON.
 */
package com.prilaren.indie.media.shader.prism;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class PrismShape {
    public String shaderName;
    public boolean bgBlend;
    public boolean blur;
    public float blurScale = 1;
    public float blurStrength = 0.5f;

    @JsonIgnore
    public PrismShapeFilter shapeFilter;
    @JsonIgnore
    public float[] texMatrix;
}
