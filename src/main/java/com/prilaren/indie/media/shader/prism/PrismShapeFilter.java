/*
 * Runs one named fragment shader, paired with the prism_vs vertex shader, over a full-screen quad,
 * sampling an input texture into whatever framebuffer is bound. setSize must run before draw when
 * the shader declares iResolution, since draw uploads the buffer that setSize creates.
 */
package com.prilaren.indie.media.shader.prism;

import android.opengl.GLES20;
import android.util.Log;

import com.prilaren.indie.media.gl.GlUtil;
import com.prilaren.indie.media.shader.ShaderProgram;

import java.nio.FloatBuffer;

public class PrismShapeFilter extends ShaderProgram {
    
    private int positionLocation;
    private int texCoordLocation;
    private int textureLocation;
    private int resolutionLocation;
    
    private float[] size;
    private FloatBuffer sizeBuffer;
    private int width;
    private int height;
    
    public PrismShapeFilter(String shaderName) {
        this("prism_vs", shaderName);
    }
    
    private PrismShapeFilter(String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader, "effects/shader/");
        // Locations are -1 when the shader lacks the name; draw checks that only for iResolution.
        positionLocation = GLES20.glGetAttribLocation(programId, "aPosition");
        texCoordLocation = GLES20.glGetAttribLocation(programId, "aTexCoord");
        
        textureLocation = GLES20.glGetUniformLocation(programId, "inputImageTexture");
        resolutionLocation = GLES20.glGetUniformLocation(programId, "iResolution");
    }
    
    public void setSize(final int width, final int height) {
        this.width = width;
        this.height = height;
        // Width and height are kept as floats in a buffer wrapping this array, e.g. 720x1280 gives
        // vec2(720.0, 1280.0) for iResolution.
        size = new float[]{width, height};
        sizeBuffer = FloatBuffer.wrap(size);
    }
    
    public void draw(final int inputImageTexture) {
        // Clears to transparent black so areas the shader leaves untouched or discards stay empty.
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(programId);
        
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, GlUtil.VERTEX_BUFFER);
        GLES20.glEnableVertexAttribArray(positionLocation);
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 0, GlUtil.TEXTURE_BUFFER);
        GLES20.glEnableVertexAttribArray(texCoordLocation);
        
        if (resolutionLocation != -1) {
            GLES20.glUniform2fv(resolutionLocation, 1, sizeBuffer);
        }
        // A texture id of -1 skips binding the texture and setting the sampler uniform.
        if (inputImageTexture != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, inputImageTexture);
            GLES20.glUniform1i(textureLocation, 0);
        }
        
        // Four vertices as a triangle strip cover the quad given by the shared vertex and texture
        // buffers.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(texCoordLocation);
        
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glUseProgram(0);
        
        // GL errors are only logged, not thrown, so rendering carries on.
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            Log.e("ShapeFilter", "onDraw: " + error);
        }
    }
}
