/*
 * Stellar filter using tjh_pq_volumetriclight_fs with three uniforms: a light position fixed at
 * (0.5, 0.5), plus a density and a sample count that StellarPipeline.setParams replaces.
 */
package com.prilaren.indie.media.shader.stellar;

import android.opengl.GLES20;

public class VolumetricLightFilter extends StellarFilter {

    private int lightPosLoc;
    private int densityLoc;
    private int samplesLoc;

    private float density = 0.6f;
    /**
     * The sample count is held and uploaded as a float, so a scaled value such as 32 times 0.5
     * gives 16.0 and is not rounded here.
     */
    private float samples = 32;

    public VolumetricLightFilter() {
        super(1);
        initShaders("stellar_default_vs", "tjh_pq_volumetriclight_fs");
    }

    @Override
    public void initShaders(String vertexShaderName,String fragmentShaderName){
        super.initShaders(vertexShaderName, fragmentShaderName);

        lightPosLoc = GLES20.glGetUniformLocation(program, "lightPos");
        densityLoc = GLES20.glGetUniformLocation(program, "density");
        samplesLoc = GLES20.glGetUniformLocation(program, "samples");
    }

    public void setDensity(float value) {
        density = value;
    }

    public void setSamples(float value) {
        samples = value;
    }

    @Override
    protected void setUniforms(){
        GLES20.glUniform2f(lightPosLoc, 0.5f, 0.5f);
        GLES20.glUniform1f(densityLoc, density);
        GLES20.glUniform1f(samplesLoc, samples);
    }
}
