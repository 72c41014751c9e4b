/*
 * Runs a chain of fragment-shader passes over one texture, then a final pass with the main
 * program. configure reads the main program's attribute and uniform locations. It then builds one
 * SubFilter per extra shader name, using the prequel_vs vertex shader, and gives each SubFilter
 * its own FrameBuffer. render draws each SubFilter into its buffer, feeding every pass the
 * original input plus the previous pass's output. It then draws the main program with the input
 * and the last output. release calls the base release, releases each SubFilter and destroys each
 * buffer.
 */
package com.prilaren.indie.media.shader.multipass;

import android.opengl.GLES20;

import com.prilaren.indie.media.gl.FrameBuffer;
import com.prilaren.indie.media.gl.GlUtil;

public class MultiPassFilter extends PrequelShader {

    private int positionLoc;
    private int texCoordLoc;
    private int resolutionLoc;
    private int paramsLoc;
    /**
     * Sampler locations for inputImageTexture and inputImageTexture2; in render index 0 takes the
     * original input and index 1 the last pass output.
     */
    private int[] texLocs;
    private SubFilter[] subFilters;
    /**
     * Parallel to subFilters, so pass i renders into frameBuffers[i]. Both arrays stay null when
     * no sub shader names are given.
     */
    private FrameBuffer[] frameBuffers;


    public MultiPassFilter(String shaderFileName, String fragmentShaderFileName, String[] subFragmentShaderFileName) {
        super(shaderFileName, fragmentShaderFileName, subFragmentShaderFileName);
    }

    @Override
    protected void configure(String[] subFragmentShaderFileNames) {
        positionLoc = GLES20.glGetAttribLocation(programId, "aPosition");
        texCoordLoc = GLES20.glGetAttribLocation(programId, "aTexCoord");
        resolutionLoc = GLES20.glGetUniformLocation(programId, "iResolution");
        paramsLoc = GLES20.glGetUniformLocation(programId, "uParams");

        int texCount = 2;
        texLocs = new int[texCount];
        for (int i = 0; i < texCount; i++) {
            // Index 0 maps to inputImageTexture with no suffix, and index 1 maps to
            // inputImageTexture2.
            String name = "inputImageTexture" + ((i == 0) ? "" : (i + 1));
            int loc = GLES20.glGetUniformLocation(programId, name);
            texLocs[i] = loc;
        }

        // With a null or empty list neither array is built, and render then goes straight to the
        // final pass.
        if (subFragmentShaderFileNames != null && subFragmentShaderFileNames.length > 0) {

            subFilters = new SubFilter[subFragmentShaderFileNames.length];
            for (int i = 0; i < subFragmentShaderFileNames.length; i++) {
                SubFilter filter = new SubFilter("prequel_vs", subFragmentShaderFileNames[i]);
                filter.positionLoc = GLES20.glGetAttribLocation(filter.getProgram(), "aPosition");
                filter.texCoordLoc = GLES20.glGetAttribLocation(filter.getProgram(), "aTexCoord");
                filter.resolutionLoc = GLES20.glGetUniformLocation(filter.getProgram(), "iResolution");
                filter.paramsLoc = GLES20.glGetUniformLocation(filter.getProgram(), "uParams");

                texCount = 2;
                filter.textureLocs = new int[texCount];
                filter.textureLocs[0] = GLES20.glGetUniformLocation(filter.getProgram(), "inputImageTexture");
                filter.textureLocs[1] = GLES20.glGetUniformLocation(filter.getProgram(), "inputImageTexture2");

                subFilters[i] = filter;
            }

            frameBuffers = new FrameBuffer[subFragmentShaderFileNames.length];
            for (int i = 0; i < subFragmentShaderFileNames.length; i++) {
                FrameBuffer frameBuffer = new FrameBuffer();
                frameBuffers[i] = frameBuffer;
            }
        }

    }

    @Override
    public void render(int inTextureId, int width, int height, float[] shaderParams) {
        // tempID tracks the latest output; with no passes it stays the input, so both final
        // samplers read the same texture.
        int tempID = inTextureId;
        //////1根据sub filter循环绘制
        int i = 0;
        for (SubFilter subFilter : subFilters != null ? subFilters : new SubFilter[0]) {
            FrameBuffer frameBuffer = frameBuffers[i % frameBuffers.length];
            frameBuffer.bind(width, height);

            // Slot 0 always carries the untouched input and slot 1 the previous pass output; on
            // the first pass both are the input.
            int[] textures = new int[2];
            textures[0] = inTextureId;
            textures[1] = tempID;
            subFilter.draw(textures, width, height, shaderParams);

            frameBuffer.unbind();
            tempID = frameBuffer.getTexture();
            i++;
        }
        ///// 2根据最后一个subfilter再次draw
        GLES20.glUseProgram(programId);
        GLES20.glUniform2f(resolutionLoc, width, height);

        // shaderParams must not be null here because its length is read; the whole array goes to
        // the uParams uniform.
        GLES20.glUniform1fv(paramsLoc, shaderParams.length, shaderParams, 0);

        GLES20.glEnable(GLES20.GL_BLEND);
        // GL_ONE with GL_ZERO makes each fragment replace what is already in the target, so
        // blending is on but acts as a plain overwrite.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ZERO);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, inTextureId);
        GLES20.glUniform1i(texLocs[0], 0);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tempID);
        GLES20.glUniform1i(texLocs[1], 1);

        // draw
        GLES20.glEnableVertexAttribArray(positionLoc);
        // Each vertex is two 4-byte floats, hence the stride of 8 bytes; four vertices from
        // GlUtil's shared buffers make one triangle strip.
        GLES20.glVertexAttribPointer(positionLoc, 2, GLES20.GL_FLOAT, false, 4 * 2, GlUtil.VERTEX_BUFFER);
        GLES20.glEnableVertexAttribArray(texCoordLoc);
        GLES20.glVertexAttribPointer(texCoordLoc, 2, GLES20.GL_FLOAT, false, 4 * 2, GlUtil.TEXTURE_BUFFER);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        ////disable
        GLES20.glDisable(GLES20.GL_BLEND);

        GLES20.glDisableVertexAttribArray(positionLoc);
        GLES20.glDisableVertexAttribArray(texCoordLoc);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glUseProgram(0);

    }

    @Override
    public void release() {
        super.release();
        // Each field is set to null after its contents are released, so a second release call
        // skips it.
        if (subFilters != null) {
            for (SubFilter subFilter : subFilters) {
                subFilter.release();
            }
            subFilters = null;
        }
        if (frameBuffers != null) {
            for (FrameBuffer buffer : frameBuffers) {
                buffer.destroy();
            }
            frameBuffers = null;
        }

    }
}
