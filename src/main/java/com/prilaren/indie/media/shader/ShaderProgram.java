package com.prilaren.indie.media.shader;

import android.opengl.GLES20;
import android.util.Log;

import com.prilaren.indie.media.gl.GlUtil;
import com.prilaren.utils.EncryptShaderUtil;

/**
 * A GL program linked from two shader assets named by file name, read through EncryptShaderUtil
 * from assetFolder (default "effects/shader/"). When an asset is absent or does not build,
 * programId stays 0 and the failure is logged; subclasses check it.
 */
public class ShaderProgram {

    private static final String DEFAULT_FOLDER = "effects/shader/";

    protected int programId;

    public ShaderProgram(String vertexShaderName, String fragmentShaderName) {
        this(vertexShaderName, fragmentShaderName, DEFAULT_FOLDER);
    }

    public ShaderProgram(String vertexShaderName, String fragmentShaderName, String assetFolder) {
        String vs = EncryptShaderUtil.instance.getShaderStringFromAsset(assetFolder + vertexShaderName);
        String fs = EncryptShaderUtil.instance.getShaderStringFromAsset(assetFolder + fragmentShaderName);
        if (vs == null || fs == null) {
            Log.w("ShaderProgram", "shader asset missing: " + assetFolder + (vs == null ? vertexShaderName : fragmentShaderName));
            return;
        }
        try {
            programId = GlUtil.createProgram(vs, fs);
        } catch (RuntimeException e) {
            Log.e("ShaderProgram", "program failed: " + vertexShaderName + "/" + fragmentShaderName, e);
            programId = 0;
        }
    }

    public void release() {
        if (programId != 0) {
            GLES20.glDeleteProgram(programId);
            programId = 0;
        }
    }
}
