package com.prilaren.indie.media.shader.multipass;

import android.opengl.GLES20;

import com.prilaren.indie.media.gl.FrameBuffer;
import com.prilaren.indie.media.gl.GlUtil;
import com.prilaren.indie.media.shader.ShaderProgram;

/**
 * The masked-overlay pass: source, overlay and mask textures plus a parameter array (a transform
 * or lookup settings) go to the "prequel_chain_fs" asset shader as inputImageTexture,
 * inputImageTexture2, inputImageTexture3 and uParams. It renders into its own buffer and returns
 * that texture; without the asset it returns the source unchanged.
 */
public class PrequelChain extends ShaderProgram {

    private final FrameBuffer frameBuffer = new FrameBuffer();
    private float[] params;

    public PrequelChain() {
        super("prequel_vs", "prequel_chain_fs");
    }

    /**
     * Kept by reference; used when process gets no parameters of its own.
     */
    public void setParams(float[] params) {
        this.params = params;
    }

    public int process(int srcTexture, int texture1, int texture2, int width, int height, float[] shaderParams) {
        if (programId == 0) {
            return srcTexture;
        }
        float[] p = shaderParams != null ? shaderParams : params;
        frameBuffer.bind(width, height);
        GLES20.glViewport(0, 0, width, height);
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(programId);
        GLES20.glUniform2f(GLES20.glGetUniformLocation(programId, "iResolution"), width, height);
        if (p != null && p.length > 0) {
            GLES20.glUniform1fv(GLES20.glGetUniformLocation(programId, "uParams"), p.length, p, 0);
        }
        int[] textures = {srcTexture, texture1, texture2};
        String[] names = {"inputImageTexture", "inputImageTexture2", "inputImageTexture3"};
        for (int i = 0; i < textures.length; i++) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(programId, names[i]), i);
        }
        int positionLoc = GLES20.glGetAttribLocation(programId, "aPosition");
        int texCoordLoc = GLES20.glGetAttribLocation(programId, "aTexCoord");
        GLES20.glEnableVertexAttribArray(positionLoc);
        GLES20.glVertexAttribPointer(positionLoc, 2, GLES20.GL_FLOAT, false, 4 * 2, GlUtil.VERTEX_BUFFER);
        GLES20.glEnableVertexAttribArray(texCoordLoc);
        GLES20.glVertexAttribPointer(texCoordLoc, 2, GLES20.GL_FLOAT, false, 4 * 2, GlUtil.TEXTURE_BUFFER);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionLoc);
        GLES20.glDisableVertexAttribArray(texCoordLoc);
        for (int i = textures.length - 1; i >= 0; i--) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }
        GLES20.glUseProgram(0);
        frameBuffer.unbind();
        return frameBuffer.getTextureId();
    }

    @Override
    public void release() {
        super.release();
        frameBuffer.release();
    }
}
