/*
 * Adds random grain per pixel cell. draw reads amount and size from params and advances a seed
 * kept in the instance, so the noise changes on each draw.
 */
package com.prilaren.indie.media.shader;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * Film grain over the input, from the effect's grain parameters: params[0] is the grain amount
 * (0..1) and params[1], when present, the grain size in pixels-ish units (default 1). The grain
 * pattern moves on every draw.
 */
public class CurveFilter extends GlFilter {

    /**
     * Cells are blocks of uSize screen pixels, at least 1, so size 4 gives one noise value per 4x4
     * block. Noise lies in [-0.5, 0.5), so amount 0.2 moves a channel by up to 0.1 before
     * clamping.
     */
    private static final String FRAGMENT_SHADER = "" +
            "precision highp float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform sampler2D sTexture;\n" +
            "uniform float uAmount;\n" +
            "uniform float uSize;\n" +
            "uniform float uSeed;\n" +
            "float rand(vec2 co) {\n" +
            "    return fract(sin(dot(co, vec2(12.9898, 78.233))) * 43758.5453);\n" +
            "}\n" +
            "void main() {\n" +
            "    vec4 color = texture2D(sTexture, vTexCoord);\n" +
            "    vec2 cell = floor(gl_FragCoord.xy / max(uSize, 1.0));\n" +
            "    float noise = rand(cell + uSeed) - 0.5;\n" +
            "    gl_FragColor = vec4(clamp(color.rgb + noise * uAmount, 0.0, 1.0), color.a);\n" +
            "}\n";

    private float seed;

    public CurveFilter() {
        super(FRAGMENT_SHADER);
    }

    public void draw(int textureId, FloatBuffer vertices, FloatBuffer texCoords, float[] params) {
        if (!use()) {
            return;
        }
        clear();
        setMatrices(null, null);
        // Null or empty params give amount 0, which adds no grain.
        float amount = params != null && params.length > 0 ? params[0] : 0f;
        float size = params != null && params.length > 1 ? params[1] : 1f;
        // The seed steps by 1.618 and wraps below 100, so after 62 draws it is about 0.316.
        seed = (seed + 1.618f) % 100f;
        GLES20.glUniform1f(loc("uAmount"), amount);
        GLES20.glUniform1f(loc("uSize"), size);
        GLES20.glUniform1f(loc("uSeed"), seed);
        bindTexture(0, GLES20.GL_TEXTURE_2D, textureId, "sTexture");
        drawQuad(vertices, texCoords);
        finish(1, GLES20.GL_TEXTURE_2D);
    }
}
