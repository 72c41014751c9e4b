package com.prilaren.indie.media.shader.multipass;

import android.opengl.GLES20;
import android.util.Log;

import com.prilaren.indie.media.gl.GlUtil;
import com.prilaren.indie.media.shader.ShaderProgram;

/**
 * A full-screen effect pass from shader assets (see ShaderProgram for where they are read). The
 * shader gets the input as inputImageTexture, the target size as iResolution and the effect
 * parameters as the float array uParams. render draws into the target that is bound.
 * <p>
 * When the assets are absent the pass copies its input unchanged, so the chain runs on.
 */
public class PrequelShader extends ShaderProgram {

    public enum EffectType {FISHEYE, FILM, VHS, VHS2, RADIAL_BLUR, AROUND_BLUR}

    private static final String COPY_VERTEX_SHADER = "" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTexCoord;\n" +
            "varying vec2 textureCoordinate;\n" +
            "void main() {\n" +
            "    gl_Position = aPosition;\n" +
            "    textureCoordinate = aTexCoord.xy;\n" +
            "}\n";

    private static final String COPY_FRAGMENT_SHADER = "" +
            "precision mediump float;\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "}\n";

    /**
     * Set by PrequelEffects when it builds the pass; null for passes built elsewhere.
     */
    EffectType effectType;

    private int positionLoc;
    private int texCoordLoc;
    private int resolutionLoc;
    private int paramsLoc;
    private int textureLoc;

    public PrequelShader(String vertexShaderName, String fragmentShaderName, String[] subFragmentShaderNames) {
        super(vertexShaderName, fragmentShaderName);
        if (programId == 0) {
            try {
                programId = GlUtil.createProgram(COPY_VERTEX_SHADER, COPY_FRAGMENT_SHADER);
            } catch (RuntimeException e) {
                Log.e("PrequelShader", "copy program failed", e);
            }
        }
        configure(subFragmentShaderNames);
    }

    /**
     * Runs once from the constructor after the program is linked. The single pass only looks up
     * its locations; the sub shader names are for multi-pass subclasses.
     */
    protected void configure(String[] subFragmentShaderNames) {
        positionLoc = GLES20.glGetAttribLocation(programId, "aPosition");
        texCoordLoc = GLES20.glGetAttribLocation(programId, "aTexCoord");
        resolutionLoc = GLES20.glGetUniformLocation(programId, "iResolution");
        paramsLoc = GLES20.glGetUniformLocation(programId, "uParams");
        textureLoc = GLES20.glGetUniformLocation(programId, "inputImageTexture");
    }

    public EffectType getEffectType() {
        return effectType;
    }

    public void render(int inTextureId, int width, int height, float[] shaderParams) {
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(programId);
        GLES20.glUniform2f(resolutionLoc, width, height);
        if (shaderParams != null && shaderParams.length > 0) {
            GLES20.glUniform1fv(paramsLoc, shaderParams.length, shaderParams, 0);
        }

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, inTextureId);
        GLES20.glUniform1i(textureLoc, 0);

        GLES20.glEnableVertexAttribArray(positionLoc);
        GLES20.glVertexAttribPointer(positionLoc, 2, GLES20.GL_FLOAT, false, 4 * 2, GlUtil.VERTEX_BUFFER);
        GLES20.glEnableVertexAttribArray(texCoordLoc);
        GLES20.glVertexAttribPointer(texCoordLoc, 2, GLES20.GL_FLOAT, false, 4 * 2, GlUtil.TEXTURE_BUFFER);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLES20.glDisableVertexAttribArray(positionLoc);
        GLES20.glDisableVertexAttribArray(texCoordLoc);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glUseProgram(0);
    }
}
