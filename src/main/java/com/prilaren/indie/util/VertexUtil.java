package com.prilaren.indie.util;

/**
 * Coordinates of the full-screen quad as a 4-vertex triangle strip (bottom-left, bottom-right,
 * top-left, top-right), 2 floats per vertex. Each call returns a new array.
 */
public class VertexUtil {

    public static float[] getVertexCoords() {
        return new float[]{
                -1f, -1f,
                1f, -1f,
                -1f, 1f,
                1f, 1f,
        };
    }

    public static float[] getTextureCoords() {
        return new float[]{
                0f, 0f,
                1f, 0f,
                0f, 1f,
                1f, 1f,
        };
    }
}
