/*
 * Copies a 2D texture unchanged into the current target after clearing it to transparent. It uses
 * identity matrices and the full-screen quad, then unbinds unit 0 and the program.
 */
package com.prilaren.indie.media.shader;

import android.opengl.GLES20;

/**
 * Plain copy pass: draws a 2D texture unchanged over the whole viewport.
 */
public class ExposureFilter extends GlFilter {

    private static final String FRAGMENT_SHADER = "" +
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform sampler2D sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTexCoord);\n" +
            "}\n";

    public ExposureFilter() {
        super(FRAGMENT_SHADER);
    }

    public void draw(int textureId) {
        if (!use()) {
            return;
        }
        clear();
        setMatrices(null, null);
        bindTexture(0, GLES20.GL_TEXTURE_2D, textureId, "sTexture");
        drawQuad(null, null);
        finish(1, GLES20.GL_TEXTURE_2D);
    }
}
