/*
 * Time filter that also sends its size as the vec2 uniform iResolution on each setSize, next to
 * iTime from setTime.
 */
package com.prilaren.indie.media.effect.filters;

public class SizedTimeFilter extends TimeFilter implements FullFilter {

    protected final float[] resolution = new float[2];

    public SizedTimeFilter() {
        super();
    }

    public SizedTimeFilter(String fragmentShader) {
        super(fragmentShader);
    }

    @Override
    public void setSize(int width, int height) {
        super.setSize(width, height);

        setResolution(width, height);
    }

    /**
     * The shared resolution array is read when the queued upload runs, so the last values set
     * before a draw are the ones used.
     */
    public void setResolution(float width, float height) {
        resolution[0] = width;
        resolution[1] = height;

        setVec2("iResolution", resolution);
    }
}
