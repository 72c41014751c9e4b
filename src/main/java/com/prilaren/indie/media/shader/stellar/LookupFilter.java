/*
 * Stellar filter using the lookup shader. After loading it finds four uniforms, and setUniforms
 * fills them from the current viewport and from fixed base values multiplied by scale factors.
 */
package com.prilaren.indie.media.shader.stellar;

import android.opengl.GLES20;

public class LookupFilter extends StellarFilter {

    private int texelOffsetLoc;
    private int threshold1Loc;
    private int threshold2Loc;
    private int radiusLoc;

    private float threshold1Scale = 1;
    private float threshold2Scale = 1;
    /**
     * The three scales are private with no setter, so they remain 1.
     */
    private float radiusScale = 1;

    public LookupFilter() {
        super(2);
        initShaders("stellar_default_vs", "lookup");
    }
    @Override
    public void initShaders(String vertexShaderName, String fragmentShaderName){
        super.initShaders(vertexShaderName, fragmentShaderName);

        texelOffsetLoc = GLES20.glGetUniformLocation(program, "texelOffset");
        threshold1Loc = GLES20.glGetUniformLocation(program, "inputThreshold1");
        threshold2Loc = GLES20.glGetUniformLocation(program, "inputThreshold2");
        radiusLoc = GLES20.glGetUniformLocation(program, "inputRadius");
    }

    @Override
    protected void setUniforms(){
        // One texel in texture coordinates: a viewport 1080 pixels wide gives an x offset of about
        // 0.000926.
        GLES20.glUniform2f(texelOffsetLoc, 1f / viewport.width(), 1f / viewport.height());
        // With the scales at 1 the shader gets thresholds of 0.75 and 0.5 and a radius of 15.
        GLES20.glUniform1f(threshold1Loc, 0.75f * threshold1Scale);
        GLES20.glUniform1f(threshold2Loc, 0.5f * threshold2Scale);
        GLES20.glUniform1f(radiusLoc, 15f * radiusScale);
    }
}
