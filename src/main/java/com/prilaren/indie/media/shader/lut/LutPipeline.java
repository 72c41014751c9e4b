/*
 * Builds its program lazily on the first process call and keeps it until release. Each process
 * call binds the pipeline's own buffer and sets the per-call switches and strength. It then binds
 * the source and up to two tables to units 0 to 2, draws one quad, and restores the texture units
 * and the program. If no program can be built, process hands back the source texture untouched.
 * Every call needs a current GL context.
 */
package com.prilaren.indie.media.shader.lut;

import android.opengl.GLES20;
import android.util.Log;

import com.prilaren.indie.media.gl.FrameBuffer;
import com.prilaren.indie.media.gl.GlUtil;
import com.prilaren.utils.EncryptShaderUtil;

/**
 * Grades a frame through up to two 512x512 lookup tables (8x8 tiles of 64x64), A then B, and mixes
 * the result over the source by strength. It renders into its own buffer and returns that texture.
 * A lookup id of -1 (or 0) skips that table.
 * <p>
 * The vertex shader is the "effects/shader/" asset named in the effect's config; it must pass
 * textureCoordinate. When that asset is absent or does not link, a built-in vertex shader is used.
 */
public class LutPipeline {

    private static final String TAG = "LutPipeline";

    /**
     * Built-in fallback. Its attribute names, position and inputTextureCoordinate, are the ones
     * process looks up, so an asset vertex shader has to declare the same names.
     */
    private static final String VERTEX_SHADER = "" +
            "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "varying vec2 textureCoordinate;\n" +
            "void main() {\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = inputTextureCoordinate.xy;\n" +
            "}\n";

    /**
     * lookup picks the two 64x64 tiles on either side of the scaled blue and blends them by its
     * fraction. For example, blue 0.5 gives 31.5: tile 31 sits at column 7, row 3 and tile 32 at
     * column 0, row 4, and the two are mixed half and half. The half-texel inset keeps samples
     * inside each tile.
     */
    private static final String FRAGMENT_SHADER = "" +
            "precision mediump float;\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform sampler2D lookupTextureA;\n" +
            "uniform sampler2D lookupTextureB;\n" +
            "uniform float useA;\n" +
            "uniform float useB;\n" +
            "uniform float strength;\n" +
            "vec4 lookup(sampler2D table, vec4 color) {\n" +
            "    float blue = color.b * 63.0;\n" +
            "    vec2 q1; q1.y = floor(floor(blue) / 8.0); q1.x = floor(blue) - q1.y * 8.0;\n" +
            "    vec2 q2; q2.y = floor(ceil(blue) / 8.0); q2.x = ceil(blue) - q2.y * 8.0;\n" +
            "    vec2 t1 = q1 * 0.125 + 0.5 / 512.0 + (0.125 - 1.0 / 512.0) * color.rg;\n" +
            "    vec2 t2 = q2 * 0.125 + 0.5 / 512.0 + (0.125 - 1.0 / 512.0) * color.rg;\n" +
            "    return vec4(mix(texture2D(table, t1), texture2D(table, t2), fract(blue)).rgb, color.a);\n" +
            "}\n" +
            "void main() {\n" +
            "    vec4 source = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    vec4 graded = source;\n" +
            "    if (useA > 0.5) graded = lookup(lookupTextureA, graded);\n" +
            "    if (useB > 0.5) graded = lookup(lookupTextureB, graded);\n" +
            "    gl_FragColor = mix(source, graded, strength);\n" +
            "}\n";

    private final String vertexShaderName;
    private int program;
    private final FrameBuffer frameBuffer = new FrameBuffer();

    public LutPipeline(String vertexShaderName) {
        this.vertexShaderName = vertexShaderName;
    }

    /**
     * Returns true once a program exists. The asset vertex shader is tried first; if linking it
     * throws, the built-in one is linked instead. While program is still 0, each call tries again.
     */
    private boolean ensureProgram() {
        if (program != 0) {
            return true;
        }
        // A null name skips the asset read and goes straight to the built-in shader.
        String vs = vertexShaderName == null ? null
                : EncryptShaderUtil.instance.getShaderStringFromAsset("effects/shader/" + vertexShaderName);
        if (vs != null) {
            try {
                program = GlUtil.createProgram(vs, FRAGMENT_SHADER);
                return true;
            } catch (RuntimeException e) {
                Log.w(TAG, "vertex shader " + vertexShaderName + " unusable, using the built-in one", e);
            }
        }
        try {
            program = GlUtil.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        } catch (RuntimeException e) {
            Log.e(TAG, "program failed", e);
        }
        return program != 0;
    }

    /**
     * Draws at width x height into the pipeline's single buffer and returns its texture, so the
     * next call draws over the previous result. A strength of 0 gives the source colours, 1 the
     * full grade, and 0.25 a quarter of the way between them.
     */
    public int process(int srcTexture, int lutTextureA, int lutTextureB, float strength, int width, int height) {
        if (!ensureProgram()) {
            return srcTexture;
        }
        frameBuffer.bind(width, height);
        GLES20.glViewport(0, 0, width, height);
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(program);
        // When a table is switched off, the shader skips it and its unit gets texture 0 bound.
        boolean useA = lutTextureA > 0;
        boolean useB = lutTextureB > 0;
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "useA"), useA ? 1f : 0f);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "useB"), useB ? 1f : 0f);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "strength"), strength);
        bind(0, srcTexture, "inputImageTexture");
        bind(1, useA ? lutTextureA : 0, "lookupTextureA");
        bind(2, useB ? lutTextureB : 0, "lookupTextureB");

        int positionLoc = GLES20.glGetAttribLocation(program, "position");
        int texCoordLoc = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
        GLES20.glEnableVertexAttribArray(positionLoc);
        GLES20.glVertexAttribPointer(positionLoc, 2, GLES20.GL_FLOAT, false, 8, GlUtil.VERTEX_BUFFER);
        GLES20.glEnableVertexAttribArray(texCoordLoc);
        GLES20.glVertexAttribPointer(texCoordLoc, 2, GLES20.GL_FLOAT, false, 8, GlUtil.TEXTURE_BUFFER);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionLoc);
        GLES20.glDisableVertexAttribArray(texCoordLoc);

        // Unbinds in reverse order so unit 0 is left as the active unit.
        for (int i = 2; i >= 0; i--) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }
        GLES20.glUseProgram(0);
        frameBuffer.unbind();
        return frameBuffer.getTextureId();
    }

    private void bind(int unit, int textureId, String name) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, name), unit);
    }

    /**
     * Resetting program to 0 makes ensureProgram link again on a later process call.
     */
    public void release() {
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
        frameBuffer.release();
    }
}
