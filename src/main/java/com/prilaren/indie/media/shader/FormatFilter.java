package com.prilaren.indie.media.shader;

import android.opengl.GLES11Ext;

import java.nio.FloatBuffer;

/**
 * Converts an external OES texture (camera or decoder SurfaceTexture) into the bound 2D target.
 * mvp moves the quad, texMatrix transforms the texture coordinates.
 */
public class FormatFilter extends GlFilter {

    private static final String FRAGMENT_SHADER = "" +
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTexCoord);\n" +
            "}\n";

    public FormatFilter() {
        super(FRAGMENT_SHADER);
    }

    public void draw(int oesTextureId, float[] mvpMatrix, float[] texMatrix, FloatBuffer texCoords) {
        if (!use()) {
            return;
        }
        clear();
        setMatrices(mvpMatrix, texMatrix);
        bindTexture(0, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTextureId, "sTexture");
        drawQuad(null, texCoords);
        finish(1, GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
    }
}
