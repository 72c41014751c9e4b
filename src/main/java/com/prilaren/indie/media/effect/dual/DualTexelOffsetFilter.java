/*
 * Sets texel offset uniforms on the two shader programs built by DualEffect: the first pass gets
 * only a horizontal step and the second only a vertical step. The uniforms are recomputed after
 * onPrepare and after onSizeChanged, so they follow the current width and height. The two scale
 * getters are non-final, so a subclass can widen either step.
 */
package com.prilaren.indie.media.effect.dual;

import android.opengl.GLES20;

import com.prilaren.indie.media.effect.Effect2;

public class DualTexelOffsetFilter extends DualEffect {

    public DualTexelOffsetFilter(String vertexShader1, String fragmentShader1, String vertexShader2, String fragmentShader2) {
        super(vertexShader1, fragmentShader1, vertexShader2, fragmentShader2);
    }

    @Override
    public void onPrepare() {
        super.onPrepare();
        updateTexelOffsets();
    }

    /**
     * Relies on effects holding at least two entries, as DualEffect adds. Example: width 1080 and
     * primary scale 1.0 give the first program texelWidthOffset 1/1080 and texelHeightOffset 0;
     * the second program gets 0 and 1/height.
     */
    protected void updateTexelOffsets() {
        float texelWidthOffset = getPrimaryScale();
        Effect2 primaryEffect = effects.get(0);
        int texelWidthOffsetPrimaryLocation = GLES20.glGetUniformLocation(primaryEffect.getProgramId(), "texelWidthOffset");
        int texelHeightOffsetPrimaryLocation = GLES20.glGetUniformLocation(primaryEffect.getProgramId(), "texelHeightOffset");
        primaryEffect.setFloatUniform(texelWidthOffsetPrimaryLocation, texelWidthOffset / width);
        primaryEffect.setFloatUniform(texelHeightOffsetPrimaryLocation, 0f);

        float texelHeightOffset = getSecondaryScale();
        Effect2 secondaryEffect = effects.get(1);
        int texelWidthOffsetSecondaryLocation = GLES20.glGetUniformLocation(secondaryEffect.getProgramId(), "texelWidthOffset");
        int texelHeightOffsetSecondaryLocation = GLES20.glGetUniformLocation(secondaryEffect.getProgramId(), "texelHeightOffset");
        secondaryEffect.setFloatUniform(texelWidthOffsetSecondaryLocation, 0f);
        secondaryEffect.setFloatUniform(texelHeightOffsetSecondaryLocation, texelHeightOffset / height);
    }

    @Override
    public void onSizeChanged(int width, int height) {
        super.onSizeChanged(width, height);
        updateTexelOffsets();
    }

    /**
     * Multiplier for the vertical step of the second pass; 1.0 means one texel.
     */
    public float getSecondaryScale() {
        return 1.0f;
    }

    /**
     * Multiplier for the horizontal step of the first pass; 1.0 means one texel.
     */
    public float getPrimaryScale() {
        return 1.0f;
    }

    @Override
    public void setIntensity(float intensity) {
        super.setIntensity(intensity);
    }
}
