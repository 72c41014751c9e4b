/*
 * Darkens alternate rows of the output by scaling their RGB by (1 - intensity), leaving alpha and
 * the other rows untouched.
 */
package com.prilaren.indie.media.effect.gl.filters;

import com.prilaren.indie.media.effect.filters.TextureFilter;

/**
 * Darkens every other pixel row by intensity (0 = unchanged, 1 = black rows), like the lines of an
 * old screen.
 */
public class ScanlineFilter extends TextureFilter {

    /**
     * gl_FragCoord.y counts rows of the render target from the bottom, so line is 1 only on odd
     * rows. With intensity 0.3, an odd-row pixel keeps 70% of its colour.
     */
    private static final String FRAGMENT_SHADER = "" +
            "precision mediump float;\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform float intensity;\n" +
            "void main() {\n" +
            "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    float line = mod(floor(gl_FragCoord.y), 2.0);\n" +
            "    gl_FragColor = vec4(color.rgb * (1.0 - intensity * line), color.a);\n" +
            "}\n";

    public ScanlineFilter() {
        super(FRAGMENT_SHADER);
    }

    public void setIntensity(float intensity) {
        setFloat("intensity", intensity);
    }
}
