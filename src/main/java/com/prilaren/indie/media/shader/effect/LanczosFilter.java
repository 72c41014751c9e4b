/*
 * Lanczos resampling along one axis. The texel step comes from the size passed to setSize, not
 * from the viewport, so it measures one texel of the source image.
 */
package com.prilaren.indie.media.shader.effect;

import android.opengl.GLES20;

public class LanczosFilter extends ShaderFilter {

    private int texelWidthLocation;
    private int texelHeightLocation;
    private float texelHeightOffset;

    private float texelWidthOffset;
    private boolean vertical;

    private int width, height;

    public LanczosFilter() {
        super(1);
        onProgramLinked("kira_lanczos_resampling_vs", "kira_lanczos_resampling_fs");
    }

    @Override
    public void onProgramLinked(String vs, String fs) {
        super.onProgramLinked(vs, fs);
        texelWidthLocation = GLES20.glGetUniformLocation(programId, "texelWidthOffset");
        texelHeightLocation = GLES20.glGetUniformLocation(programId, "texelHeightOffset");
    }

    public void setVertical(boolean vertical) {
        this.vertical = vertical;
    }

    /**
     * Must be set before drawing; a 0 side makes the float division below yield Infinity.
     */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    protected void applyUniforms() {
        // For a vertical pass with height 1066 the offsets are (0, 1/1066).
        if (vertical) {
            texelWidthOffset = 0.0f;
            texelHeightOffset = 1.0f / height;
        } else {
            texelWidthOffset = 1.0f / width;
            texelHeightOffset = 0.0f;
        }

        GLES20.glUniform1f(texelWidthLocation, texelWidthOffset);
        GLES20.glUniform1f(texelHeightLocation, texelHeightOffset);
    }
}
