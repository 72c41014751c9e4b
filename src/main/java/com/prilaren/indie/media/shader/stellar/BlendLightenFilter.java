/*
 * Stellar filter using the ps_blend_lighten shader with one opacity uniform, which setUniforms
 * uploads on each call.
 */
package com.prilaren.indie.media.shader.stellar;

import android.opengl.GLES20;

public class BlendLightenFilter extends StellarFilter {

    private int opacityLoc;
    private float opacity = 1;

    public BlendLightenFilter() {
        super(2);
        initShaders("stellar_default_vs", "ps_blend_lighten");
    }

    @Override
    public void initShaders(String vertexShaderName, String fragmentShaderName) {
        super.initShaders(vertexShaderName,fragmentShaderName);
        // Looked up after super.initShaders, which loads the program this query reads.
        opacityLoc = GLES20.glGetUniformLocation(program, "opacity");
    }

    @Override
    protected void setUniforms() {
        GLES20.glUniform1f(opacityLoc, opacity);
    }
}
