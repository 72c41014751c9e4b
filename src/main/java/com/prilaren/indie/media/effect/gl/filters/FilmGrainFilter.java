package com.prilaren.indie.media.effect.gl.filters;

import com.prilaren.indie.media.effect.filters.DualTextureFilter;

/**
 * Lays a film-grain image (input 1) over the frame (input 0) with an overlay blend, so mid-grey
 * grain leaves the frame unchanged and lighter or darker grain brightens or darkens it.
 */
public class FilmGrainFilter extends DualTextureFilter {

    private static final String FRAGMENT_SHADER = "" +
            "precision mediump float;\n" +
            "varying vec2 textureCoordinate;\n" +
            "varying vec2 textureCoordinate2;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform sampler2D inputImageTexture2;\n" +
            "void main() {\n" +
            "    vec4 base = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    vec3 grain = texture2D(inputImageTexture2, textureCoordinate2).rgb;\n" +
            "    vec3 result = mix(2.0 * base.rgb * grain, 1.0 - 2.0 * (1.0 - base.rgb) * (1.0 - grain), step(0.5, base.rgb));\n" +
            "    gl_FragColor = vec4(result, base.a);\n" +
            "}\n";

    public FilmGrainFilter() {
        super(FRAGMENT_SHADER);
    }
}
