/*
 * Harris corner pass. Each draw uploads three uniforms built from the shared ShaderParams table
 * and the two setters. The shader's "sensitivity" uniform comes from params[6]. The sensitivity
 * field only scales the threshold uniform.
 */
package com.prilaren.indie.media.shader.effect;

import android.opengl.GLES20;

public class HarrisFilter extends ShaderFilter {

    private int sensitivityLocation;
    private int thresholdLocation;
    private int harrisLocation;

    private float threshold = 1.0f;
    private float sensitivity = 1.0f;

    public HarrisFilter() {
        super(1);
        onProgramLinked("kira_default_vs", "kira_harrison_fs");
    }

    @Override
    public void onProgramLinked(String vs, String fs) {
        super.onProgramLinked(vs, fs);
        sensitivityLocation = GLES20.glGetUniformLocation(programId, "sensitivity");
        thresholdLocation = GLES20.glGetUniformLocation(programId, "threshold");
        harrisLocation = GLES20.glGetUniformLocation(programId, "harris");
    }

    public void setThreshold(float threshold) {
        this.threshold = threshold;
    }

    public void setSensitivity(float sensitivity) {
        this.sensitivity = sensitivity;
    }

    @Override
    protected void applyUniforms() {
        // With params[6] = 1 this uploads 9. With preset 1, params[110] = 0.26 gives a harris
        // value of 0.052. A threshold of 0.5 at sensitivity 1.1 gives 0.55.
        GLES20.glUniform1f(sensitivityLocation, ShaderParams.params[6] * 9f);
        GLES20.glUniform1f(thresholdLocation, 1.0f * threshold * sensitivity);
        GLES20.glUniform1f(harrisLocation, ShaderParams.params[110] * 0.2f);
    }
}
