package com.prilaren.indie.media.shader;

import android.opengl.GLES20;

import com.prilaren.indie.media.gl.FrameBuffer;

import java.nio.FloatBuffer;

/**
 * Two-pass 9-tap Gaussian blur. The horizontal pass goes into an internal buffer, the vertical
 * pass into whatever target and viewport were current when draw was called. The tap spacing is
 * blurScale (setBlurScale, default 1) times strength times 2 texels.
 */
public class BlurFilter extends GlFilter {

    private static final String FRAGMENT_SHADER = "" +
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform sampler2D sTexture;\n" +
            "uniform vec2 uStep;\n" +
            "void main() {\n" +
            "    vec4 sum = texture2D(sTexture, vTexCoord) * 0.2270270270;\n" +
            "    sum += texture2D(sTexture, vTexCoord + uStep * 1.3846153846) * 0.3162162162;\n" +
            "    sum += texture2D(sTexture, vTexCoord - uStep * 1.3846153846) * 0.3162162162;\n" +
            "    sum += texture2D(sTexture, vTexCoord + uStep * 3.2307692308) * 0.0702702703;\n" +
            "    sum += texture2D(sTexture, vTexCoord - uStep * 3.2307692308) * 0.0702702703;\n" +
            "    gl_FragColor = sum;\n" +
            "}\n";

    private float blurScale = 1f;
    private final FrameBuffer horizontalBuffer = new FrameBuffer();

    public BlurFilter() {
        super(FRAGMENT_SHADER);
    }

    public void setBlurScale(float blurScale) {
        this.blurScale = blurScale;
    }

    public void draw(int textureId, int width, int height) {
        drawBlur(textureId, width, height, null, null, 1f);
    }

    /**
     * texCoords and texMatrix apply to how the input is read in the first pass.
     */
    public void drawBlur(int textureId, int width, int height, FloatBuffer texCoords, float[] texMatrix, float strength) {
        if (width <= 0 || height <= 0 || !use()) {
            return;
        }
        int[] viewport = new int[4];
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
        float spacing = 2f * blurScale * strength;

        // horizontal pass into the internal buffer
        horizontalBuffer.bind(width, height);
        GLES20.glViewport(0, 0, width, height);
        pass(textureId, texCoords, texMatrix, spacing / width, 0f);
        horizontalBuffer.unbind();

        // vertical pass into the caller's target
        GLES20.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
        pass(horizontalBuffer.getTextureId(), null, null, 0f, spacing / height);
        GLES20.glUseProgram(0);
    }

    private void pass(int textureId, FloatBuffer texCoords, float[] texMatrix, float stepX, float stepY) {
        GLES20.glUseProgram(program);
        clear();
        setMatrices(null, texMatrix);
        GLES20.glUniform2f(loc("uStep"), stepX, stepY);
        bindTexture(0, GLES20.GL_TEXTURE_2D, textureId, "sTexture");
        drawQuad(null, texCoords);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    @Override
    public void release() {
        super.release();
        horizontalBuffer.release();
    }
}
