package com.prilaren.indie.media.gl;

/**
 * A GL viewport rectangle in pixels: origin x, y and its width and height.
 */
public class Viewport {

    public int x;
    public int y;
    public int width;
    public int height;

    /**
     * An empty 0x0 viewport at the origin, to be filled in later.
     */
    public Viewport() {
    }

    public Viewport(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
