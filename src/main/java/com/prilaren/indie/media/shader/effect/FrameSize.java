package com.prilaren.indie.media.shader.effect;

/**
 * The same sizes as RenderSize under the names the sparkle filters use: input read and output
 * rendered, in pixels.
 */
public class FrameSize {
    public int inputWidth;
    public int inputHeight;
    public int outputWidth;
    public int outputHeight;
}
