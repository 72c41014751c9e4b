package com.prilaren.indie.media.shader;

import android.opengl.GLES20;
import android.util.Log;

import com.prilaren.indie.media.gl.GlUtil;

import java.nio.FloatBuffer;

/**
 * Base of the single-pass filters in this package: a program built from Java sources on first
 * draw, drawn as a full-screen triangle strip. A program that fails to build is logged and the
 * draw is skipped; the next draw tries again.
 */
abstract class GlFilter {

    static final String VERTEX_SHADER = "" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTexCoord;\n" +
            "uniform mat4 uMVPMatrix;\n" +
            "uniform mat4 uTexMatrix;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "    gl_Position = uMVPMatrix * aPosition;\n" +
            "    vTexCoord = (uTexMatrix * aTexCoord).xy;\n" +
            "}\n";

    private final String vertexShader;
    private final String fragmentShader;
    protected int program;
    protected int positionLoc;
    protected int texCoordLoc;

    GlFilter(String vertexShader, String fragmentShader) {
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;
    }

    GlFilter(String fragmentShader) {
        this(VERTEX_SHADER, fragmentShader);
    }

    /**
     * Builds the program if needed and makes it current. Returns false when it cannot be built.
     */
    protected boolean use() {
        if (program == 0) {
            try {
                program = GlUtil.createProgram(vertexShader, fragmentShader);
            } catch (RuntimeException e) {
                Log.e(getClass().getSimpleName(), "program failed", e);
                return false;
            }
            positionLoc = GLES20.glGetAttribLocation(program, "aPosition");
            texCoordLoc = GLES20.glGetAttribLocation(program, "aTexCoord");
        }
        GLES20.glUseProgram(program);
        return true;
    }

    protected int loc(String uniformName) {
        return GLES20.glGetUniformLocation(program, uniformName);
    }

    protected void setMatrices(float[] mvp, float[] texMatrix) {
        GLES20.glUniformMatrix4fv(loc("uMVPMatrix"), 1, false, mvp != null ? mvp : GlUtil.IDENTITY_MATRIX, 0);
        GLES20.glUniformMatrix4fv(loc("uTexMatrix"), 1, false, texMatrix != null ? texMatrix : GlUtil.IDENTITY_MATRIX, 0);
    }

    protected void bindTexture(int unit, int target, int textureId, String samplerName) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLES20.glBindTexture(target, textureId);
        GLES20.glUniform1i(loc(samplerName), unit);
    }

    protected static void clear() {
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }

    /**
     * Draws the 4-vertex strip; null buffers mean the full-screen quad and full texture.
     */
    protected void drawQuad(FloatBuffer vertices, FloatBuffer texCoords) {
        drawArrays(vertices != null ? vertices : GlUtil.VERTEX_BUFFER,
                texCoords != null ? texCoords : GlUtil.TEXTURE_BUFFER,
                GLES20.GL_TRIANGLE_STRIP, 4);
    }

    protected void drawArrays(FloatBuffer vertices, FloatBuffer texCoords, int mode, int count) {
        vertices.position(0);
        texCoords.position(0);
        GLES20.glEnableVertexAttribArray(positionLoc);
        GLES20.glVertexAttribPointer(positionLoc, 2, GLES20.GL_FLOAT, false, 8, vertices);
        GLES20.glEnableVertexAttribArray(texCoordLoc);
        GLES20.glVertexAttribPointer(texCoordLoc, 2, GLES20.GL_FLOAT, false, 8, texCoords);
        GLES20.glDrawArrays(mode, 0, count);
        GLES20.glDisableVertexAttribArray(positionLoc);
        GLES20.glDisableVertexAttribArray(texCoordLoc);
    }

    /**
     * Unbinds units 0..units-1 and the program.
     */
    protected void finish(int units, int target) {
        for (int i = units - 1; i >= 0; i--) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(target, 0);
        }
        GLES20.glUseProgram(0);
    }

    public void release() {
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
    }
}
