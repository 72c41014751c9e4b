/*
 * Defines a one-input ShaderFilter whose program, compiled at construction from the sources below,
 * samples input 0 unchanged. ShaderFilter.render supplies its frame buffer, viewport and default
 * size.
 */
package com.prilaren.indie.media.shader.effect;

/**
 * Graph source that copies the texture set on input 0, resampled to its output size.
 */
public class InputFilter extends ShaderFilter {

    /**
     * Also used as the vertex stage by TintFilter and VignetteFilter.
     */
    static final String VERTEX_SHADER = "" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTexCoord;\n" +
            "varying vec2 textureCoordinate;\n" +
            "void main() {\n" +
            "    gl_Position = aPosition;\n" +
            "    textureCoordinate = aTexCoord.xy;\n" +
            "}\n";

    private static final String FRAGMENT_SHADER = "" +
            "precision mediump float;\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform sampler2D sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, textureCoordinate);\n" +
            "}\n";

    public InputFilter() {
        super(1);
        compileProgram(VERTEX_SHADER, FRAGMENT_SHADER);
    }
}
