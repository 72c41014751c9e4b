/*
 * Two-input filter: it binds slot 0 to texture unit 0 as inputImageTexture and slot 1 to unit 1 as
 * inputImageTexture2, then draws the quad with texture coordinates transformed by uTextureMatrix.
 * Each slot has a ready flag that markReady sets and resetReady clears, and isPrepared and
 * isRendered expose the two flags to subclasses. It draws into whatever framebuffer renderTo
 * binds, at the size last given to setSize.
 */
package com.prilaren.indie.media.effect.filters;

import android.opengl.GLES20;

import com.prilaren.indie.media.gl.FrameBuffer;
import com.prilaren.indie.media.gl.GlUtil;
import com.prilaren.indie.util.VertexUtil;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class DualTextureFilter extends BaseFilter implements DualCheck {

    protected int texCoordLoc;
    protected FloatBuffer texCoordBuffer;
    private final float[] textureMatrix = new float[16];
    protected int texLoc0;
    protected int texLoc1;
    protected int matrixLoc2;
    private boolean ready0;
    private boolean ready1;

    public DualTextureFilter(String vs, String fs) {
        super(vs, fs);
        setTextureMatrix(GlUtil.IDENTITY_MATRIX);
    }

    /**
     * The default vertex shader gives textureCoordinate2 the same value as textureCoordinate, so
     * both inputs are sampled at the same point.
     */
    public DualTextureFilter(String fs) {
        this(
        "attribute vec4 position;\n" +
        "attribute vec2 inputTextureCoordinate;\n" +
        "uniform mat4 uVertexMatrix;\n" +
        "uniform mat4 uTextureMatrix;\n" +
        "varying vec2 textureCoordinate;\n" +
        "varying vec2 textureCoordinate2;\n" +
        "void main(){\n" +
        "    gl_Position = uVertexMatrix*position;\n" +
        "    textureCoordinate = (uTextureMatrix*vec4(inputTextureCoordinate,0,1)).xy;\n" +
        "    textureCoordinate2 = textureCoordinate;\n" +
        "}",
        fs);
    }

    /**
     * Runs after the base method so programId is valid; the location lookups fill the shared
     * cache.
     */
    @Override
    protected void initProgram() {
        super.initProgram();
        texCoordLoc = GLES20.glGetAttribLocation(programId, "inputTextureCoordinate");
        matrixLoc2 = getUniformLocation("uTextureMatrix");
        texLoc0 = getUniformLocation("inputImageTexture");
        texLoc1 = getUniformLocation("inputImageTexture2");
    }

    @Override
    public void resetReady() {
        ready0 = false;
        ready1 = false;
    }

    @Override
    protected void initBuffers() {
        super.initBuffers();
        // 32 bytes: 4 vertices × 2 texture coordinates as floats, matching the 2-component
        // attribute in drawQuad.
        ByteBuffer buffer2 = ByteBuffer.allocateDirect(32);
        buffer2.order(ByteOrder.nativeOrder());
        texCoordBuffer = buffer2.asFloatBuffer();
        texCoordBuffer.put(VertexUtil.getTextureCoords());
        ((Buffer) texCoordBuffer).position(0);
    }

    /**
     * Sampler uniforms are set on every draw and need the program made current by beginDraw first.
     */
    protected void bindTextures(int textureId0, int textureId1) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId0);
        GLES20.glUniform1i(texLoc0, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId1);
        GLES20.glUniform1i(texLoc1, 1);
    }

    /**
     * Clears both units; TEXTURE1 is left as the active unit.
     */
    protected void unbindTextures() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    @Override
    protected void drawQuad() {
        GLES20.glEnableVertexAttribArray(texCoordLoc);
        GLES20.glVertexAttribPointer(texCoordLoc, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);
        super.drawQuad();
        GLES20.glDisableVertexAttribArray(texCoordLoc);
    }

    /**
     * Same rules as setVertexMatrix: invalid arrays are ignored, and the last matrix set before a
     * draw is the one uploaded.
     */
    public void setTextureMatrix(float[] matrix) {
        if (matrix == null || matrix.length != 16) {
            return;
        }
        System.arraycopy(matrix, 0, textureMatrix, 0, 16);
        setMatrix4("uTextureMatrix", textureMatrix);
    }

    @Override
    public void draw() {
        GLES20.glViewport(0, 0, width, height);
        clearIfEnabled();

        ensureInitialized();
        beginDraw();

        int textureId0 = getTextureId(0);
        int textureId1 = getTextureId(1);
        bindTextures(textureId0, textureId1);
        drawQuad();
        unbindTextures();
    }

    @Override
    public void renderTo(FrameBuffer framebuffer) {
        // Both draws and the framebuffer use the stored width and height.
        framebuffer.bind(width, height);
        draw();
        framebuffer.unbind();
    }

    @Override
    protected int getTextureCount() {
        return 2;
    }

    @Override
    public boolean isPrepared() {
        return ready0;
    }

    @Override
    public boolean isRendered() {
        return ready1;
    }

    /**
     * Positions other than 0 and 1 are ignored.
     */
    @Override
    public void markReady(int position) {
        if (position == 0) {
            ready0 = true;
        } else if (position == 1) {
            ready1 = true;
        }
    }
}
