package com.prilaren.indie.media.shader;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * Draws the part of a 2D texture picked by texCoords over the whole target, onto a transparent
 * clear. Null vertices or matrix mean the full-screen quad and identity.
 */
public class CropFilter extends GlFilter {

    private static final String FRAGMENT_SHADER = "" +
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform sampler2D sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTexCoord);\n" +
            "}\n";

    public CropFilter() {
        super(FRAGMENT_SHADER);
    }

    public void draw(int textureId, FloatBuffer vertices, float[] mvpMatrix, FloatBuffer texCoords) {
        if (!use()) {
            return;
        }
        clear();
        setMatrices(mvpMatrix, null);
        bindTexture(0, GLES20.GL_TEXTURE_2D, textureId, "sTexture");
        drawQuad(vertices, texCoords);
        finish(1, GLES20.GL_TEXTURE_2D);
    }
}
