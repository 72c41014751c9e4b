package com.prilaren.indie.util;

/**
 * A mutable width (a) and height (b) pair, so callers can swap the two in place.
 */
public class Size {

    public int a;
    public int b;

    public Size(int a, int b) {
        this.a = a;
        this.b = b;
    }
}
