package com.prilaren.indie.media.shader;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * Draws one textured sprite quad (two triangles, six vertices) per detected feature point.
 * positions holds the quads in clip space (moved by matrix), texCoords the sprite coordinates of
 * every vertex. Sprites are premultiplied by strength and composited over each other.
 * <p>
 * With normal false the mask is inverted: the target starts opaque white and the sprites cut
 * holes in it.
 */
public class LutFilter extends GlFilter {

    private static final String FRAGMENT_SHADER = "" +
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform sampler2D sTexture;\n" +
            "uniform float uStrength;\n" +
            "void main() {\n" +
            "    vec4 sprite = texture2D(sTexture, vTexCoord);\n" +
            "    gl_FragColor = vec4(sprite.rgb * sprite.a, sprite.a) * uStrength;\n" +
            "}\n";

    public LutFilter() {
        super(FRAGMENT_SHADER);
    }

    public void draw(float strength, int spriteTextureId, FloatBuffer positions, FloatBuffer texCoords,
                     int count, float[] matrix, boolean normal, boolean clearFirst) {
        if (count <= 0 || positions == null || texCoords == null || !use()) {
            return;
        }
        if (clearFirst) {
            if (normal) {
                GLES20.glClearColor(0f, 0f, 0f, 0f);
            } else {
                GLES20.glClearColor(1f, 1f, 1f, 1f);
            }
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }
        setMatrices(matrix, null);
        GLES20.glUniform1f(loc("uStrength"), strength);
        bindTexture(0, GLES20.GL_TEXTURE_2D, spriteTextureId, "sTexture");
        GLES20.glEnable(GLES20.GL_BLEND);
        if (normal) {
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        } else {
            GLES20.glBlendFunc(GLES20.GL_ZERO, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        }
        // Never reads past the end of either buffer.
        int maxVertices = Math.min(positions.capacity(), texCoords.capacity()) / 2;
        drawArrays(positions, texCoords, GLES20.GL_TRIANGLES, Math.min(count * 6, maxVertices));
        GLES20.glDisable(GLES20.GL_BLEND);
        finish(1, GLES20.GL_TEXTURE_2D);
    }

    public void apply(float strength, int spriteTextureId, FloatBuffer positions, FloatBuffer texCoords,
                      int count, float[] matrix) {
        draw(strength, spriteTextureId, positions, texCoords, count, matrix, true, true);
    }
}
