/*
 * Stellar filter using tjh_pq_hsv_color_gen with a three-component ucolor uniform, which defaults
 * to (1, 1, 1) until setColor replaces it.
 */
package com.prilaren.indie.media.shader.stellar;

import android.opengl.GLES20;

public class HsvColorGenFilter extends StellarFilter {

    private int colorLoc;
    private float[] color = new float[]{1,1,1};

    public HsvColorGenFilter() {
        super(0);
        initShaders("stellar_default_vs", "tjh_pq_hsv_color_gen");
    }

    @Override
    public void initShaders(String vertexShaderName, String fragmentShaderName) {
        super.initShaders(vertexShaderName, fragmentShaderName);
        colorLoc = GLES20.glGetUniformLocation(program, "ucolor");
    }

    /**
     * Keeps the caller's array rather than a copy; setUniforms reads its first three entries, so
     * it needs at least three.
     */
    public void setColor(float[] value) {
        color = value;
    }


    @Override
    protected void setUniforms() {
        GLES20.glUniform3f(colorLoc, color[0], color[1], color[2]);
    }
}
