/*
 * Single-input pass. Each draw uploads a fixed 4x4 colour matrix and an intensity of 2 to the
 * color_matrix_fs program; no method changes either value.
 */
package com.prilaren.indie.media.shader.effect;

import android.opengl.GLES20;

public class ColorMatrixFilter extends ShaderFilter {

    /**
     * Uploaded with transpose false, so GL reads each group of four values as one column.
     */
    private float[] colorMatrix = new float[]{
            0.3588f, 0.7044f, 0.1368f, 0.0f,
            0.2990f, 0.5870f, 0.1140f, 0.0f,
            0.2392f, 0.4696f, 0.0912f, 0.0f,
            0.0f, 0f, 0f, 1f
    };

    private float intensity = 2f;
    private int intensityLocation;
    private int colorMatrixLocation;

    public ColorMatrixFilter() {
        super(1);
        onProgramLinked("kira_default_vs", "color_matrix_fs");
    }

    @Override
    public void onProgramLinked(String vs, String fs) {
        super.onProgramLinked(vs, fs);
        intensityLocation = GLES20.glGetUniformLocation(programId, "intensity");
        colorMatrixLocation = GLES20.glGetUniformLocation(programId, "colorMatrix");
    }

    @Override
    protected void applyUniforms() {
        GLES20.glUniform1f(intensityLocation, intensity);
        GLES20.glUniformMatrix4fv(colorMatrixLocation, 1, false, colorMatrix, 0);
    }
}
