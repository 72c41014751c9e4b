/*
 * First-derivative pass. Each draw uploads the texel size from the viewport, so neighbour samples
 * stay one pixel apart at any size. It also uploads an edge strength of 1.0, which no method
 * changes.
 */
package com.prilaren.indie.media.shader.effect;

import android.opengl.GLES20;

public class XYDerivativeFilter extends ShaderFilter {


    private int texelWidthLocation;
    private int texelHeightLocation;
    private int edgeStrengthLocation;

    private float edgeStrength = 1.0f;

    public XYDerivativeFilter() {
        super(1);
        onProgramLinked("kira_xyderivative_vs", "kira_xyderivative_fs");
    }

    @Override
    public void onProgramLinked(String vs, String fs) {
        super.onProgramLinked(vs, fs);
        texelWidthLocation = GLES20.glGetUniformLocation(programId, "texelWidth");
        texelHeightLocation = GLES20.glGetUniformLocation(programId, "texelHeight");
        edgeStrengthLocation = GLES20.glGetUniformLocation(programId, "edgeStrength");
    }

    @Override
    protected void applyUniforms() {
        GLES20.glUniform1f(texelWidthLocation, 1.0f / viewport.width());
        GLES20.glUniform1f(texelHeightLocation, 1.0f / viewport.height());
        GLES20.glUniform1f(edgeStrengthLocation, edgeStrength);
    }
}
