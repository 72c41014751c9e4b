package com.prilaren.indie.media.shader;

import android.graphics.Color;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * The general draw pass: draws a 2D texture through an optional 512x512 lookup table (8x8 tiles of
 * 64x64) mixed in by strength, then the colour tint from setAdjustment. A lookup id of -1 (or 0)
 * means none. Null vertices, texCoords or matrix mean the full quad and identity.
 */
public class ColorFilter extends GlFilter {

    private static final String FRAGMENT_SHADER = "" +
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform sampler2D sTexture;\n" +
            "uniform sampler2D sLookup;\n" +
            "uniform float uStrength;\n" +
            "uniform float uUseLookup;\n" +
            "uniform vec3 uTint;\n" +
            "uniform float uTintAmount;\n" +
            "vec4 lookup(vec4 color) {\n" +
            "    float blue = color.b * 63.0;\n" +
            "    vec2 q1; q1.y = floor(floor(blue) / 8.0); q1.x = floor(blue) - q1.y * 8.0;\n" +
            "    vec2 q2; q2.y = floor(ceil(blue) / 8.0); q2.x = ceil(blue) - q2.y * 8.0;\n" +
            "    vec2 t1 = q1 * 0.125 + 0.5 / 512.0 + (0.125 - 1.0 / 512.0) * color.rg;\n" +
            "    vec2 t2 = q2 * 0.125 + 0.5 / 512.0 + (0.125 - 1.0 / 512.0) * color.rg;\n" +
            "    return mix(texture2D(sLookup, t1), texture2D(sLookup, t2), fract(blue));\n" +
            "}\n" +
            "void main() {\n" +
            "    vec4 color = texture2D(sTexture, vTexCoord);\n" +
            "    if (uUseLookup > 0.5) {\n" +
            "        color.rgb = mix(color.rgb, lookup(color).rgb, uStrength);\n" +
            "    }\n" +
            "    color.rgb = mix(color.rgb, color.rgb * uTint, uTintAmount);\n" +
            "    gl_FragColor = color;\n" +
            "}\n";

    private final float[] tint = {1f, 1f, 1f};
    private float tintAmount;

    public ColorFilter() {
        super(FRAGMENT_SHADER);
    }

    /**
     * color is an ARGB colour to tint with and value the tint amount from 0 to 1; (0, 0) turns the
     * tint off.
     */
    public void setAdjustment(int color, float value) {
        tint[0] = Color.red(color) / 255f;
        tint[1] = Color.green(color) / 255f;
        tint[2] = Color.blue(color) / 255f;
        tintAmount = value;
    }

    /**
     * clearFirst clears the target to transparent before drawing.
     */
    public void draw(FloatBuffer vertices, FloatBuffer texCoords, float[] mvpMatrix, int textureId,
                     int lookupTextureId, float strength, boolean clearFirst) {
        if (!use()) {
            return;
        }
        if (clearFirst) {
            clear();
        }
        setMatrices(mvpMatrix, null);
        boolean useLookup = lookupTextureId > 0;
        GLES20.glUniform1f(loc("uStrength"), strength);
        GLES20.glUniform1f(loc("uUseLookup"), useLookup ? 1f : 0f);
        GLES20.glUniform3f(loc("uTint"), tint[0], tint[1], tint[2]);
        GLES20.glUniform1f(loc("uTintAmount"), tintAmount);
        bindTexture(0, GLES20.GL_TEXTURE_2D, textureId, "sTexture");
        bindTexture(1, GLES20.GL_TEXTURE_2D, useLookup ? lookupTextureId : 0, "sLookup");
        drawQuad(vertices, texCoords);
        finish(2, GLES20.GL_TEXTURE_2D);
    }

    public void apply(FloatBuffer vertices, FloatBuffer texCoords, float[] mvpMatrix, int textureId,
                      int lookupTextureId, float strength, boolean clearFirst) {
        draw(vertices, texCoords, mvpMatrix, textureId, lookupTextureId, strength, clearFirst);
    }
}
