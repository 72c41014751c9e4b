/*
 * Darkens the image in one full-screen pass. draw passes the caller's matrices and radius, then
 * scales each colour by a shade factor and leaves alpha unchanged.
 */
package com.prilaren.indie.media.shader;

import android.opengl.GLES20;

/**
 * Round vignette: keeps the image inside radius (in half-diagonal units from the centre) and
 * darkens smoothly to black towards the corners.
 */
public class CircleFilter extends GlFilter {

    /**
     * Dividing by 0.7071 puts the corners at d = 1. With radius 0.5, a pixel at d = 0.75 gets
     * smoothstep 0.5 and keeps half its brightness.
     */
    private static final String FRAGMENT_SHADER = "" +
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform sampler2D sTexture;\n" +
            "uniform float uRadius;\n" +
            "void main() {\n" +
            "    vec4 color = texture2D(sTexture, vTexCoord);\n" +
            "    float d = distance(vTexCoord, vec2(0.5)) / 0.7071;\n" +
            "    float shade = 1.0 - smoothstep(uRadius, 1.0, d);\n" +
            "    gl_FragColor = vec4(color.rgb * shade, color.a);\n" +
            "}\n";

    public CircleFilter() {
        super(FRAGMENT_SHADER);
    }

    public void draw(int textureId, float radius, float[] mvpMatrix, float[] texMatrix) {
        if (!use()) {
            return;
        }
        clear();
        setMatrices(mvpMatrix, texMatrix);
        GLES20.glUniform1f(loc("uRadius"), radius);
        bindTexture(0, GLES20.GL_TEXTURE_2D, textureId, "sTexture");
        drawQuad(null, null);
        finish(1, GLES20.GL_TEXTURE_2D);
    }
}
