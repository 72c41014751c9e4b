/*
 * Wraps one shader program for a single offscreen pass. MultiPassFilter fills the package-private
 * locations after construction, and draw uploads the resolution, optional params and textures
 * before drawing a quad.
 */
package com.prilaren.indie.media.shader.multipass;

import android.opengl.GLES20;
import android.util.Log;

import com.prilaren.indie.media.gl.GlUtil;
import com.prilaren.indie.media.shader.ShaderProgram;

public class SubFilter extends ShaderProgram {

    int[] textureLocs;
    int paramsLoc;
    int positionLoc;
    int texCoordLoc;
    int resolutionLoc;

    public SubFilter(String vertexShaderFileName, String fragmentShaderFileName) {
        super(vertexShaderFileName, fragmentShaderFileName);
    }

    /**
     * Exposes the inherited program id so MultiPassFilter can look up locations in it.
     */
    int getProgram() {
        return programId;
    }

    public void draw(int[] textureIDs, int width, int height, float[] params) {
        // Clears the current target to transparent black so nothing from an earlier frame shows
        // through.
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        // set params
        GLES20.glUseProgram(programId);
        GLES20.glUniform2f(resolutionLoc, width, height);
        // A null or empty params array is skipped rather than uploaded.
        if (params != null && params.length > 0) {
            GLES20.glUniform1fv(paramsLoc, params.length, params, 0);
        }

        // set textures
        for (int i = 0; i < textureIDs.length; i++) {
            // Texture i goes to unit i and sampler textureLocs[i], so textureIDs may hold no more
            // entries than textureLocs, which is two as set up.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIDs[i]);
            GLES20.glUniform1i(textureLocs[i], i);
        }

        // draw
        GLES20.glEnableVertexAttribArray(positionLoc);
        GLES20.glVertexAttribPointer(positionLoc, 2, GLES20.GL_FLOAT, false, 4 * 2, GlUtil.VERTEX_BUFFER);
        GLES20.glEnableVertexAttribArray(texCoordLoc);
        GLES20.glVertexAttribPointer(texCoordLoc, 2, GLES20.GL_FLOAT, false, 4 * 2, GlUtil.TEXTURE_BUFFER);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLES20.glDisableVertexAttribArray(positionLoc);
        GLES20.glDisableVertexAttribArray(texCoordLoc);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glUseProgram(0);

        // Errors are only logged, not thrown, so the chain of passes carries on after a failed
        // draw.
        int err = GLES20.glGetError();
        if (err != GLES20.GL_NO_ERROR) {
            Log.e("SubFilter", "draw: errCode=" + err );
        }
    }
}
