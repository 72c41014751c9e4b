package com.prilaren.indie.media.effect.filters;

/**
 * Brings an image (input 1) into the chain over the frame (input 0) with a screen blend, so the
 * image's light parts (dust, scratches, light leaks) show and its black leaves the frame as it is.
 */
public class ImageSource extends DualTextureFilter {

    private static final String FRAGMENT_SHADER = "" +
            "precision mediump float;\n" +
            "varying vec2 textureCoordinate;\n" +
            "varying vec2 textureCoordinate2;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform sampler2D inputImageTexture2;\n" +
            "void main() {\n" +
            "    vec4 base = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    vec3 image = texture2D(inputImageTexture2, textureCoordinate2).rgb;\n" +
            "    gl_FragColor = vec4(1.0 - (1.0 - base.rgb) * (1.0 - image), base.a);\n" +
            "}\n";

    public ImageSource() {
        super(FRAGMENT_SHADER);
    }
}
