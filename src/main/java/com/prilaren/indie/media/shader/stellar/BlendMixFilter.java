/*
 * Stellar filter using the blend_mix shader, with a mixturePercent uniform that is set through
 * setMixturePercent and pushed to the shader in setUniforms.
 */
package com.prilaren.indie.media.shader.stellar;

import android.opengl.GLES20;

public class BlendMixFilter extends StellarFilter {

    private int mixturePercentLoc;
    /**
     * Starts at 1, and StellarPipeline sets it to 0.5 in init. The value is stored as given, with
     * no clamping.
     */
    private float mixturePercent = 1;

    public BlendMixFilter() {
        super(2);
        initShaders("stellar_default_vs", "blend_mix");
    }

    @Override
    public void initShaders(String vertexShaderName, String fragmentShaderName) {
        super.initShaders(vertexShaderName, fragmentShaderName);
        mixturePercentLoc = GLES20.glGetUniformLocation(program, "mixturePercent");
    }

    public void setMixturePercent(float value) {
        mixturePercent = value;
    }

    @Override
    protected void setUniforms() {
        GLES20.glUniform1f(mixturePercentLoc, mixturePercent);
    }
}
