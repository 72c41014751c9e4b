/*
 * Single-input sharpen pass. Each draw uploads a one-texel step taken from the viewport, for
 * example 1/1080 for a 1080-wide viewport, and a sharpness of 0.5 that no method changes.
 */
package com.prilaren.indie.media.shader.effect;

import android.opengl.GLES20;

public class SharpenFilter extends ShaderFilter {

    private int imageWidthFactorLocation;
    private int imageHeightFactorLocation;
    private int sharpnessLocation;

    private float sharpness = 0.5f;

    public SharpenFilter() {
        super(1);
        onProgramLinked("kira_sharpen_vs", "kira_sharpen_fs");
    }

    @Override
    public void onProgramLinked(String vs, String fs) {
        super.onProgramLinked(vs, fs);
        imageWidthFactorLocation = GLES20.glGetUniformLocation(programId, "imageWidthFactor");
        imageHeightFactorLocation = GLES20.glGetUniformLocation(programId, "imageHeightFactor");
        sharpnessLocation = GLES20.glGetUniformLocation(programId, "sharpness");
    }

    @Override
    protected void applyUniforms() {
        GLES20.glUniform1f(imageWidthFactorLocation, 1.0f / viewport.width());
        GLES20.glUniform1f(imageHeightFactorLocation, 1.0f / viewport.height());
        GLES20.glUniform1f(sharpnessLocation, sharpness);
    }
}
