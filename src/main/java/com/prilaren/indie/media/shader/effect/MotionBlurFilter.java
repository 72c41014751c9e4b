/*
 * Directional blur pass. setBlur stores strength and angle, and each draw derives the step and
 * ratio again from shared ShaderParams. A strength below 0.5 selects the weak entries (106, 108,
 * 112); otherwise it uses the strong entries (105, 107).
 */
package com.prilaren.indie.media.shader.effect;

import android.graphics.PointF;
import android.opengl.GLES20;

public class MotionBlurFilter extends ShaderFilter {

    private PointF directionalTexelStep = new PointF(0f, 0f);
    private float strength, angle, ratio, progress;

    private int directionalTexelStepLocation;
    private int ratioLocation;

    public MotionBlurFilter() {
        super(1);
        onProgramLinked("kira_motion_blur_vs", "kira_motion_blur_fs");
    }

    @Override
    public void onProgramLinked(String vs, String fs) {
        super.onProgramLinked(vs, fs);
        directionalTexelStepLocation = GLES20.glGetUniformLocation(programId, "directionalTexelStep");
        ratioLocation = GLES20.glGetUniformLocation(programId, "ratio");
    }

    public void setBlur(float strength, float angle) {
        this.strength = strength;
        this.angle = angle;
        updateDirection();
    }

    /**
     * Converts strength and angle, the latter rotated by 360 * progress, into a step in texture
     * units by dividing by the viewport size. applyUniforms then replaces both ratio and step.
     */
    private void updateDirection() {
        float rotation = 360 * progress;

        float stepRanion = 1.45F;
        float ratioProportion = 1.45F;

        // 弱模糊使用不同的步长系数与比例
        if (strength < 0.5) {
            stepRanion = 1.5F;
            ratioProportion = 1.25F;
        }

        ratio = ratioProportion;

        directionalTexelStep.x = (float) (strength * stepRanion * Math.cos((angle + rotation) * Math.PI / 180f) / viewport.width());
        directionalTexelStep.y = (float) (strength * stepRanion * Math.sin((angle + rotation) * Math.PI / 180f) / viewport.height());
    }

    @Override
    protected void applyUniforms() {
        updateDirection();

        // With preset 1, params[106] = 0, so ratio falls back to params[112] = 0.8. The step
        // factor is 3 * 0.5 = 1.5, so strength 0.4 moves 0.6 texels along the angle.
        if (strength < 0.5) {
            ratio = ShaderParams.params[106] + 1F;
            if (ShaderParams.params[106] == 0.0F) {
                ratio = ShaderParams.params[112];
            }
            float stepRanion = 3.0F * ShaderParams.params[108];

            directionalTexelStep.x = (float) (strength * stepRanion * Math.cos(angle * Math.PI / 180) / viewport.width());
            directionalTexelStep.y = (float) (strength * stepRanion * Math.sin(angle * Math.PI / 180) / viewport.height());
        } else {
            // With preset 1, ratio is 1.25 and the factor is 3 * 0.45 = 1.35. At 45 degrees and
            // strength 1, x is 1.35 * 0.7071 / width.
            ratio = ShaderParams.params[105] + 1F;

            float stepRanion = 3.0F * ShaderParams.params[107];

            directionalTexelStep.x = (float) (strength * stepRanion * Math.cos(angle * Math.PI / 180) / viewport.width());
            directionalTexelStep.y = (float) (strength * stepRanion * Math.sin(angle * Math.PI / 180) / viewport.height());
        }

        GLES20.glUniform2f(directionalTexelStepLocation, directionalTexelStep.x, directionalTexelStep.y);
        GLES20.glUniform1f(ratioLocation, ratio);
    }
}
