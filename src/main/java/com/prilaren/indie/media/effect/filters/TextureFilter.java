/*
 * Single-input filter that samples inputImageTexture on unit 0 at coordinates transformed by
 * uTextureMatrix and draws the quad; by default the fragment shader copies the input unchanged. It
 * renders into whichever framebuffer renderTo binds, at the stored size, and is ready once slot 0
 * is marked.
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

public class TextureFilter extends BaseFilter implements SizedStage {

    protected int texCoordLoc;
    protected int textureLoc;
    protected int textureMatrixLoc;
    protected FloatBuffer texCoordBuffer;
    private final float[] textureMatrix = new float[16];
    /**
     * Single ready flag for slot 0, set by markReady and cleared by resetReady.
     */
    private boolean frameReady;

    public TextureFilter(String vs, String fs) {
        super(vs, fs);
        setTextureMatrix(GlUtil.IDENTITY_MATRIX);
    }

    /**
     * With both matrices left as identity, this default pair copies the input texture unchanged.
     */
    public TextureFilter() {
        this(
        "precision mediump float;\n" +
        "attribute vec4 position;\n" +
        "attribute vec2 inputTextureCoordinate;\n" +
        "\n" +
        "uniform mat4 uVertexMatrix;\n"+
        "uniform mat4 uTextureMatrix;\n" +
        "\n" +
        "varying vec2 textureCoordinate;\n" +
        "\n" +
        "void main(){\n" +
        "    gl_Position = uVertexMatrix*position;\n" +
        "    textureCoordinate = (uTextureMatrix*vec4(inputTextureCoordinate,0,1)).xy;\n" +
        "}",

        "precision mediump float;\n" +
        "varying vec2 textureCoordinate;\n" +
        "uniform sampler2D inputImageTexture;\n" +
        "void main() {\n" +
        "     gl_FragColor = texture2D( inputImageTexture, textureCoordinate);\n" +
        "}");
    }

    /**
     * The given fragment shader must declare inputImageTexture and read textureCoordinate for this
     * vertex shader and the binding code to feed it.
     */
    public TextureFilter(String fs) {
        this(
        "precision mediump float;\n" +
        "attribute vec4 position;\n" +
        "attribute vec2 inputTextureCoordinate;\n" +
        "\n"+
        "uniform mat4 uVertexMatrix;\n" +
        "uniform mat4 uTextureMatrix;\n" +
        "\n" +
        "varying vec2 textureCoordinate;\n" +
        "\n"+
        "void main(){\n" +
        "    gl_Position = uVertexMatrix*position;\n"+
        "    textureCoordinate = (uTextureMatrix*vec4(inputTextureCoordinate,0,1)).xy;\n"+
        "}",
        fs);
    }

    @Override
    protected void initProgram() {
        // Runs after the base method so the lookups use the new programId.
        super.initProgram();
        texCoordLoc = GLES20.glGetAttribLocation(programId, "inputTextureCoordinate");
        textureMatrixLoc = getUniformLocation("uTextureMatrix");
        textureLoc = getUniformLocation("inputImageTexture");
    }

    @Override
    protected void initBuffers() {
        super.initBuffers();
        // 32 bytes: 4 vertices × 2 texture coordinates as floats.
        ByteBuffer buffer2 = ByteBuffer.allocateDirect(32);
        buffer2.order(ByteOrder.nativeOrder());
        texCoordBuffer = buffer2.asFloatBuffer();
        texCoordBuffer.put(VertexUtil.getTextureCoords());
        ((Buffer) texCoordBuffer).position(0);
    }

    protected void bindInputTexture(int textureId) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(textureLoc, 0);
    }

    /**
     * Unbinds the active unit, which is unit 0 after bindInputTexture.
     */
    protected void unbindTexture() {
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
     * Invalid arrays are ignored; the last matrix set before a draw is the one uploaded.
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
        GLES20.glViewport(0, 0, this.width, this.height);
        clearIfEnabled();

        ensureInitialized();
        beginDraw();

        int textureId= getTextureId(0);
        bindInputTexture(textureId);
        drawQuad();
        unbindTexture();
    }

    @Override
    public void renderTo(FrameBuffer framebuffer) {
        framebuffer.bind(this.width, this.height);
        draw();
        framebuffer.unbind();
    }

    @Override
    protected int getTextureCount() {
        return 1;
    }

    @Override
    public boolean isReady() {
        return frameReady;
    }

    @Override
    public void markReady(int position) {
        if (position == 0) {
            frameReady = true;
        }
    }

    @Override
    public void resetReady() {
        frameReady = false;
    }
}
