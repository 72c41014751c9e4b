package com.prilaren.indie.media.shader;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

/**
 * Composites an overlay held in an external OES texture (a View drawn into a SurfaceTexture) over
 * a 2D base by the overlay's alpha. Canvas rows run top-down, so the overlay is sampled with y
 * flipped.
 */
public class OverlayFilter extends GlFilter {

    private static final String FRAGMENT_SHADER = "" +
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform sampler2D sTexture;\n" +
            "uniform samplerExternalOES sOverlay;\n" +
            "void main() {\n" +
            "    vec4 base = texture2D(sTexture, vTexCoord);\n" +
            "    vec4 over = texture2D(sOverlay, vec2(vTexCoord.x, 1.0 - vTexCoord.y));\n" +
            "    gl_FragColor = vec4(over.rgb + base.rgb * (1.0 - over.a), over.a + base.a * (1.0 - over.a));\n" +
            "}\n";

    public OverlayFilter() {
        super(FRAGMENT_SHADER);
    }

    public void draw(int baseTextureId, int overlayOesTextureId) {
        if (!use()) {
            return;
        }
        clear();
        setMatrices(null, null);
        bindTexture(0, GLES20.GL_TEXTURE_2D, baseTextureId, "sTexture");
        bindTexture(1, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, overlayOesTextureId, "sOverlay");
        drawQuad(null, null);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        finish(1, GLES20.GL_TEXTURE_2D);
    }
}
