package com.prilaren.indie.media.gl;

import android.graphics.Bitmap;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Shared GL helpers: full-screen quad buffers, common matrices, textures, programs and pixel
 * read-back. Quads are 4-vertex triangle strips with 2 floats per vertex, in the order bottom-left,
 * bottom-right, top-left, top-right. Everything except the buffers and matrices needs a current GL
 * context.
 */
public class GlUtil {

    private static final String TAG = "GlUtil";

    private static final float[] VERTEX_COORDS = {
            -1f, -1f,
            1f, -1f,
            -1f, 1f,
            1f, 1f,
    };

    private static final float[] TEXTURE_COORDS = {
            0f, 0f,
            1f, 0f,
            0f, 1f,
            1f, 1f,
    };

    // The same corners with the image turned by 90, 180 and 270 degrees clockwise.
    private static final float[] TEXTURE_COORDS_90 = {
            1f, 0f,
            1f, 1f,
            0f, 0f,
            0f, 1f,
    };
    private static final float[] TEXTURE_COORDS_180 = {
            1f, 1f,
            0f, 1f,
            1f, 0f,
            0f, 0f,
    };
    private static final float[] TEXTURE_COORDS_270 = {
            0f, 1f,
            0f, 0f,
            1f, 1f,
            1f, 0f,
    };

    public static final FloatBuffer VERTEX_BUFFER = toFloatBuffer(VERTEX_COORDS);
    public static final FloatBuffer TEXTURE_BUFFER = toFloatBuffer(TEXTURE_COORDS);
    public static final FloatBuffer TEXTURE_BUFFER_ROTATE_90 = toFloatBuffer(TEXTURE_COORDS_90);
    public static final FloatBuffer TEXTURE_BUFFER_ROTATE_180 = toFloatBuffer(TEXTURE_COORDS_180);
    public static final FloatBuffer TEXTURE_BUFFER_ROTATE_270 = toFloatBuffer(TEXTURE_COORDS_270);

    public static final float[] IDENTITY_MATRIX = createIdentityMatrix();

    /**
     * Flips y, for drawing a bottom-up GL texture into a top-down target or back.
     */
    public static final float[] FLIP_MATRIX = createFlipMatrix();

    /**
     * Texture matrix that pulls the coordinates in by 1/512 on every side, so decoder frames do not
     * show the padding rows at their edges.
     */
    public static final float[] INSET_MATRIX = createInsetMatrix(1f / 512);

    public static float[] createIdentityMatrix() {
        float[] m = new float[16];
        Matrix.setIdentityM(m, 0);
        return m;
    }

    public static float[] createFlipMatrix() {
        float[] m = createIdentityMatrix();
        Matrix.scaleM(m, 0, 1f, -1f, 1f);
        return m;
    }

    private static float[] createInsetMatrix(float inset) {
        float[] m = createIdentityMatrix();
        Matrix.translateM(m, 0, inset, inset, 0f);
        Matrix.scaleM(m, 0, 1f - 2 * inset, 1f - 2 * inset, 1f);
        return m;
    }

    /**
     * A direct, native-order copy of values, positioned at 0.
     */
    public static FloatBuffer toFloatBuffer(float[] values) {
        ByteBuffer bb = ByteBuffer.allocateDirect(values.length * 4);
        bb.order(ByteOrder.nativeOrder());
        FloatBuffer fb = bb.asFloatBuffer();
        fb.put(values);
        fb.position(0);
        return fb;
    }

    /**
     * cropX and cropY are the fractions of the width and height to cut away, half on each side:
     * 0.25 keeps x from 0.125 to 0.875.
     */
    public static FloatBuffer createInsetBuffer(float cropX, float cropY) {
        float l = cropX / 2f;
        float r = 1f - cropX / 2f;
        float b = cropY / 2f;
        float t = 1f - cropY / 2f;
        return toFloatBuffer(new float[]{
                l, b,
                r, b,
                l, t,
                r, t,
        });
    }

    /**
     * Texture coordinates that centre-crop an imgW×imgH image to fill a viewW×viewH target without
     * stretching.
     */
    public static FloatBuffer createAspectCropBuffer(int viewW, int viewH, int imgW, int imgH) {
        if (viewW <= 0 || viewH <= 0 || imgW <= 0 || imgH <= 0) {
            return toFloatBuffer(TEXTURE_COORDS);
        }
        float viewRatio = (float) viewW / viewH;
        float imgRatio = (float) imgW / imgH;
        float cropX = 0f;
        float cropY = 0f;
        if (imgRatio > viewRatio) {
            // The image is wider: cut the sides.
            cropX = 1f - viewRatio / imgRatio;
        } else {
            cropY = 1f - imgRatio / viewRatio;
        }
        return createInsetBuffer(cropX, cropY);
    }

    /**
     * A GL_TEXTURE_EXTERNAL_OES texture for a SurfaceTexture.
     */
    public static int createExternalTexture() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        return textures[0];
    }

    /**
     * Ignores ids of 0 and below, which name no texture.
     */
    public static void deleteTexture(int textureId) {
        if (textureId > 0) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
        }
    }

    /**
     * Uploads bitmap into a new 2D texture; the bitmap is left to the caller. Returns -1 for a
     * missing or recycled bitmap.
     */
    public static int createTextureFromBitmap(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return -1;
        }
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        return textures[0];
    }

    public static int loadTexture(Bitmap bitmap) {
        return createTextureFromBitmap(bitmap);
    }

    /**
     * Compiles and links a program. Throws a RuntimeException when a source is missing or fails
     * to compile or link.
     */
    public static int createProgram(String vertexSource, String fragmentSource) {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        int program = GLES20.glCreateProgram();
        if (program == 0) {
            throw new RuntimeException("glCreateProgram failed");
        }
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
        // The shaders are no longer needed once linked into the program.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        if (linkStatus[0] != GLES20.GL_TRUE) {
            String log = GLES20.glGetProgramInfoLog(program);
            GLES20.glDeleteProgram(program);
            throw new RuntimeException("could not link program: " + log);
        }
        return program;
    }

    private static int loadShader(int type, String source) {
        if (source == null) {
            throw new RuntimeException("shader source missing");
        }
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            Log.e(TAG, "could not compile shader " + type + ": " + log);
            throw new RuntimeException("could not compile shader: " + log);
        }
        return shader;
    }

    /**
     * Reads width×height RGBA pixels from the bound framebuffer into a bitmap, flipped so row 0 is
     * the top.
     */
    public static Bitmap readBitmap(int width, int height) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 4);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        buffer.rewind();
        Bitmap raw = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        raw.copyPixelsFromBuffer(buffer);
        android.graphics.Matrix flip = new android.graphics.Matrix();
        flip.preScale(1f, -1f);
        Bitmap flipped = Bitmap.createBitmap(raw, 0, 0, width, height, flip, false);
        if (flipped != raw) {
            raw.recycle();
        }
        return flipped;
    }
}
