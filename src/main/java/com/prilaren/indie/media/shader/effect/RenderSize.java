package com.prilaren.indie.media.shader.effect;

/**
 * Sizes of one graph filter: the input it reads (width, height) and the output it renders
 * (outWidth, outHeight), in pixels.
 */
public class RenderSize {
    public int width;
    public int height;
    public int outWidth;
    public int outHeight;
}
