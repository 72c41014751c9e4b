package com.prilaren.indie.util;

/**
 * A mutable width and height pair, so callers can swap the two in place.
 */
public class Size {

    public int width;
    public int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
