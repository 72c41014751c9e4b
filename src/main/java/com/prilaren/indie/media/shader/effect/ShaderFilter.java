package com.prilaren.indie.media.shader.effect;

import android.graphics.Rect;
import android.opengl.GLES20;
import android.util.Log;

import com.prilaren.indie.media.gl.FrameBuffer;
import com.prilaren.indie.media.gl.GlUtil;
import com.prilaren.utils.EncryptShaderUtil;

/**
 * One node of a GroupFilter graph: a program with a fixed number of input textures that renders
 * into its own frame buffer at its output size (viewport).
 * <p>
 * Programs come from Java sources (compileProgram) or from shader assets read through
 * EncryptShaderUtil: onProgramLinked reads them from "glsl/kira/", loadShaders from the folder
 * given, initShaders from "glsl/". Sources may name the attributes aPosition/aTexCoord (or
 * position/inputTextureCoordinate) and the inputs sTexture, sTexture2, ... (or
 * inputImageTexture, inputImageTexture2, ...). When a program cannot be built the node passes
 * its first input through.
 * <p>
 * Subclasses set their uniforms in applyUniforms or setUniforms; both run on every draw with the
 * program in use. program and programId hold the same id.
 */
public class ShaderFilter {

    private static final String TAG = "ShaderFilter";
    private static final String KIRA_FOLDER = "glsl/kira/";
    private static final String DEFAULT_FOLDER = "glsl/";

    protected int programId;
    protected int program;
    protected final Rect viewport = new Rect();
    protected RenderSize renderSize;

    private final int inputCount;
    private final int[] inputTextures;
    private int[] textureLocs = new int[0];
    private int positionLoc = -1;
    private int texCoordLoc = -1;
    private FrameBuffer frameBuffer;
    private int outputTexture = -1;

    public ShaderFilter() {
        this(1);
    }

    public ShaderFilter(int inputCount) {
        this.inputCount = inputCount;
        // At least one slot, so a generator (0 inputs) can still be handed a texture to pass on.
        inputTextures = new int[Math.max(inputCount, 1)];
        java.util.Arrays.fill(inputTextures, -1);
    }

    /**
     * Loads vertexShaderName and fragmentShaderName from the sparkle shader folder and links them.
     */
    public void onProgramLinked(String vertexShaderName, String fragmentShaderName) {
        loadShaders(vertexShaderName, fragmentShaderName, KIRA_FOLDER);
    }

    public void initShaders(String vertexShaderName, String fragmentShaderName) {
        loadShaders(vertexShaderName, fragmentShaderName, DEFAULT_FOLDER);
    }

    public void loadShaders(String vertexShaderName, String fragmentShaderName, String folder) {
        String vs = readAsset(folder + vertexShaderName);
        String fs = readAsset(folder + fragmentShaderName);
        if (vs == null || fs == null) {
            Log.w(TAG, "shader asset missing, passing input through: " + folder
                    + (vs == null ? vertexShaderName : fragmentShaderName));
            programId = program = 0;
            return;
        }
        compileProgram(vs, fs);
    }

    private static String readAsset(String path) {
        try {
            return EncryptShaderUtil.instance.getShaderStringFromAsset(path);
        } catch (RuntimeException e) {
            Log.e(TAG, "cannot read " + path, e);
            return null;
        }
    }

    public void compileProgram(String vertexShader, String fragmentShader) {
        try {
            programId = GlUtil.createProgram(vertexShader, fragmentShader);
        } catch (RuntimeException e) {
            Log.e(TAG, "program failed, passing input through", e);
            programId = 0;
        }
        program = programId;
        if (programId == 0) {
            return;
        }
        positionLoc = attrib("aPosition", "position");
        texCoordLoc = attrib("aTexCoord", "inputTextureCoordinate");
        textureLocs = new int[inputCount];
        for (int i = 0; i < inputCount; i++) {
            String suffix = i == 0 ? "" : String.valueOf(i + 1);
            int loc = GLES20.glGetUniformLocation(programId, "sTexture" + suffix);
            if (loc < 0) {
                loc = GLES20.glGetUniformLocation(programId, "inputImageTexture" + suffix);
            }
            textureLocs[i] = loc;
        }
    }

    private int attrib(String name, String altName) {
        int loc = GLES20.glGetAttribLocation(programId, name);
        return loc >= 0 ? loc : GLES20.glGetAttribLocation(programId, altName);
    }

    public void setFrameSize(FrameSize size) {
        RenderSize r = new RenderSize();
        r.width = size.inputWidth;
        r.height = size.inputHeight;
        r.outWidth = size.outputWidth;
        r.outHeight = size.outputHeight;
        setRenderSize(r);
    }

    public void setRenderSize(RenderSize size) {
        renderSize = size;
        viewport.set(0, 0, size.outWidth, size.outHeight);
    }

    /**
     * Slots past the filter's inputs are ignored, except slot 0 of a generator.
     */
    public void setInputTexture(int slot, int textureId) {
        if (slot >= 0 && slot < inputTextures.length) {
            inputTextures[slot] = textureId;
        }
    }

    /**
     * Sets uniforms for the sparkle filters; runs on every draw with the program in use.
     */
    protected void applyUniforms() {
        setUniforms();
    }

    /**
     * Sets uniforms for the stellar filters; called from applyUniforms by default.
     */
    protected void setUniforms() {
        // No uniforms besides the input textures.
    }

    /**
     * Renders into this node's buffer at its output size (or defaultWidth x defaultHeight before a
     * size is set) and returns the output texture. Without a program it returns input 0.
     */
    int render(int defaultWidth, int defaultHeight) {
        if (programId == 0) {
            outputTexture = inputTextures[0];
            return outputTexture;
        }
        if (viewport.width() <= 0 || viewport.height() <= 0) {
            viewport.set(0, 0, defaultWidth, defaultHeight);
        }
        int w = viewport.width();
        int h = viewport.height();
        if (frameBuffer == null) {
            frameBuffer = new FrameBuffer();
        }
        frameBuffer.bind(w, h);
        GLES20.glViewport(0, 0, w, h);
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(programId);
        for (int i = 0; i < textureLocs.length; i++) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, inputTextures[i]);
            GLES20.glUniform1i(textureLocs[i], i);
        }
        applyUniforms();
        GLES20.glEnableVertexAttribArray(positionLoc);
        GLES20.glVertexAttribPointer(positionLoc, 2, GLES20.GL_FLOAT, false, 8, GlUtil.VERTEX_BUFFER);
        GLES20.glEnableVertexAttribArray(texCoordLoc);
        GLES20.glVertexAttribPointer(texCoordLoc, 2, GLES20.GL_FLOAT, false, 8, GlUtil.TEXTURE_BUFFER);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionLoc);
        GLES20.glDisableVertexAttribArray(texCoordLoc);
        for (int i = textureLocs.length - 1; i >= 0; i--) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }
        GLES20.glUseProgram(0);
        frameBuffer.unbind();
        outputTexture = frameBuffer.getTextureId();
        return outputTexture;
    }

    /**
     * The texture of the last render, or -1 before the first one.
     */
    int getOutputTexture() {
        return outputTexture;
    }

    public void release() {
        if (programId != 0) {
            GLES20.glDeleteProgram(programId);
        }
        programId = program = 0;
        if (frameBuffer != null) {
            frameBuffer.release();
            frameBuffer = null;
        }
    }
}
