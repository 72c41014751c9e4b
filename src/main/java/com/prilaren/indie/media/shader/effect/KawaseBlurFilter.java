/*
 * Single Kawase blur pass with one iteration. It reports a display size 640 wide with the
 * viewport's aspect ratio; a 320x568 viewport gives 640x1136.
 */
package com.prilaren.indie.media.shader.effect;

import android.opengl.GLES20;

public class KawaseBlurFilter extends ShaderFilter {
    private int iterationCountLocation;
    private int displaySizeLocation;

    public KawaseBlurFilter() {
        super(1);
        onProgramLinked("kira_kawase_blur_vs", "kira_kawase_blur_fs");
    }

    @Override
    public void onProgramLinked(String vs, String fs) {
        super.onProgramLinked(vs, fs);
        iterationCountLocation = GLES20.glGetUniformLocation(programId, "iterationCount");
        displaySizeLocation = GLES20.glGetUniformLocation(programId, "displaySize");
    }

    @Override
    protected void applyUniforms() {
        GLES20.glUniform1i(iterationCountLocation, 1);
        GLES20.glUniform2f(displaySizeLocation, 640,640f * viewport.height() / viewport.width());
    }
}
