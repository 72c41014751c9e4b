package com.prilaren.indie.media.shader.effect;

import android.opengl.GLES20;

/**
 * Colours the sparkle layer. setMatrix gives the tint as r, g, b in 0..1; with keepColours the
 * sparkles keep their own colours instead. intensity mixes the tinted layer over the untinted one.
 */
public class TintFilter extends ShaderFilter {

    private static final String FRAGMENT_SHADER = "" +
            "precision mediump float;\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform sampler2D sTexture;\n" +
            "uniform vec3 tint;\n" +
            "uniform float keepColours;\n" +
            "uniform float intensity;\n" +
            "void main() {\n" +
            "    vec4 color = texture2D(sTexture, textureCoordinate);\n" +
            "    float lum = dot(color.rgb, vec3(0.299, 0.587, 0.114));\n" +
            "    vec3 tinted = keepColours > 0.5 ? color.rgb : lum * tint;\n" +
            "    gl_FragColor = vec4(mix(color.rgb, tinted, intensity), color.a);\n" +
            "}\n";

    private final float[] tint = {1f, 1f, 1f};
    private boolean keepColours = true;
    private float intensity = 1f;

    public TintFilter() {
        super(1);
        compileProgram(InputFilter.VERTEX_SHADER, FRAGMENT_SHADER);
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    /**
     * values needs r, g, b at indices 0 to 2 unless keepColours is true; null keeps the colours.
     */
    public void setMatrix(float[] values, boolean keepColours) {
        this.keepColours = keepColours || values == null || values.length < 3;
        if (!this.keepColours) {
            tint[0] = values[0];
            tint[1] = values[1];
            tint[2] = values[2];
        }
    }

    @Override
    protected void applyUniforms() {
        GLES20.glUniform3f(GLES20.glGetUniformLocation(programId, "tint"), tint[0], tint[1], tint[2]);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(programId, "keepColours"), keepColours ? 1f : 0f);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(programId, "intensity"), intensity);
    }
}
