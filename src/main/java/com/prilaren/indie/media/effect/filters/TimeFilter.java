/*
 * Single-input filter whose setTime stores the value and queues it as the float uniform iTime.
 */
package com.prilaren.indie.media.effect.filters;

public class TimeFilter extends TextureFilter implements Plain {

    protected float time;

    public TimeFilter() {
        super();
    }

    public TimeFilter(String shader) {
        super(shader);
    }

    public void setTime(float time) {
        this.time = time;

        setFloat("iTime", time);
    }
}
