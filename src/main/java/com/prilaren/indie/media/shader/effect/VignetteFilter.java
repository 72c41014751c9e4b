package com.prilaren.indie.media.shader.effect;

/**
 * Graph source that draws the texture on input 0 with its corners darkened, as the base the
 * sparkles are merged onto.
 */
public class VignetteFilter extends ShaderFilter {

    private static final String FRAGMENT_SHADER = "" +
            "precision mediump float;\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform sampler2D sTexture;\n" +
            "void main() {\n" +
            "    vec4 color = texture2D(sTexture, textureCoordinate);\n" +
            "    float d = distance(textureCoordinate, vec2(0.5)) / 0.7071;\n" +
            "    gl_FragColor = vec4(color.rgb * (1.0 - 0.35 * smoothstep(0.55, 1.0, d)), color.a);\n" +
            "}\n";

    public VignetteFilter() {
        super(1);
        compileProgram(InputFilter.VERTEX_SHADER, FRAGMENT_SHADER);
    }
}
