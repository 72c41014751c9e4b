/*
 * Blends two 2D textures in one full-screen pass. The constructor only stores shader text, with
 * the blend mode baked in, so it needs no GL context. The program is built on the first draw. draw
 * binds the base to unit 0 and the overlay to unit 1, sets the opacity, and renders into whatever
 * framebuffer and viewport are current.
 */
package com.prilaren.indie.media.shader;

import android.opengl.GLES20;

/**
 * Blends an overlay texture onto a base texture. The blended colour is mixed over the base by the
 * overlay's alpha times opacity.
 * <p>
 * blendMode: 0 normal, 1 multiply, 2 screen, 3 overlay, 4 add, 5 lighten, 6 darken, 7 soft
 * light, 8 difference; any other value blends as normal.
 */
public class BlendFilter extends GlFilter {

    /**
     * Example of the final mix: overlay alpha 0.5 at opacity 0.8 gives a = 0.4. Each colour then
     * moves 40% of the way from base to the blended value, and a base alpha of 0.5 becomes 0.5 +
     * 0.4 * 0.5 = 0.7.
     */
    private static final String FRAGMENT_SHADER = "" +
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform sampler2D sTexture;\n" +
            "uniform sampler2D sTexture2;\n" +
            "uniform float uOpacity;\n" +
            "vec3 blend(vec3 b, vec3 o) {\n" +
            "#if BLEND_MODE == 1\n" +
            "    return b * o;\n" +
            "#elif BLEND_MODE == 2\n" +
            "    return 1.0 - (1.0 - b) * (1.0 - o);\n" +
            "#elif BLEND_MODE == 3\n" +
            "    return mix(2.0 * b * o, 1.0 - 2.0 * (1.0 - b) * (1.0 - o), step(0.5, b));\n" +
            "#elif BLEND_MODE == 4\n" +
            "    return min(b + o, 1.0);\n" +
            "#elif BLEND_MODE == 5\n" +
            "    return max(b, o);\n" +
            "#elif BLEND_MODE == 6\n" +
            "    return min(b, o);\n" +
            "#elif BLEND_MODE == 7\n" +
            "    return (1.0 - 2.0 * o) * b * b + 2.0 * o * b;\n" +
            "#elif BLEND_MODE == 8\n" +
            "    return abs(b - o);\n" +
            "#else\n" +
            "    return o;\n" +
            "#endif\n" +
            "}\n" +
            "void main() {\n" +
            "    vec4 base = texture2D(sTexture, vTexCoord);\n" +
            "    vec4 over = texture2D(sTexture2, vTexCoord);\n" +
            "    float a = over.a * uOpacity;\n" +
            "    gl_FragColor = vec4(mix(base.rgb, blend(base.rgb, over.rgb), a), base.a + a * (1.0 - base.a));\n" +
            "}\n";

    public BlendFilter(int blendMode) {
        // The define comes before the rest of the source, so the preprocessor keeps one branch of
        // blend(), and each mode yields distinct program text.
        super("#define BLEND_MODE " + blendMode + "\n" + FRAGMENT_SHADER);
    }

    public void draw(int baseTextureId, int overlayTextureId, float opacity) {
        if (!use()) {
            return;
        }
        clear();
        setMatrices(null, null);
        GLES20.glUniform1f(loc("uOpacity"), opacity);
        bindTexture(0, GLES20.GL_TEXTURE_2D, baseTextureId, "sTexture");
        bindTexture(1, GLES20.GL_TEXTURE_2D, overlayTextureId, "sTexture2");
        drawQuad(null, null);
        // Unbinds unit 1, then unit 0, then the program.
        finish(2, GLES20.GL_TEXTURE_2D);
    }
}
