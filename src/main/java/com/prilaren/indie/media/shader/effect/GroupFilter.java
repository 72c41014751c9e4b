package com.prilaren.indie.media.shader.effect;

import android.opengl.GLES20;

/**
 * A graph of ShaderFilters built in init() (through graph, or FilterChain's static builders) and
 * rendered as one pass: draw(width, height, progress) runs the graph and returns the output
 * texture. width x height is the target size; filters without a size of their own render at it,
 * and the viewport is left at it afterwards. Must run on the GL thread.
 */
public class GroupFilter {

    protected FilterGraph graph;

    /**
     * Subclasses call this first and then add their filters.
     */
    public void init() {
        graph = new FilterGraph();
        FilterChain.building = graph;
    }

    /**
     * progress is the animation phase the subclass drives; the graph itself does not read it.
     */
    public int draw(int width, int height, float progress) {
        if (graph == null) {
            return -1;
        }
        int texture = graph.render(width, height);
        GLES20.glViewport(0, 0, width, height);
        return texture;
    }

    public int render(int width, int height, float progress) {
        return draw(width, height, progress);
    }

    public void release() {
        if (graph != null) {
            graph.release();
            if (FilterChain.building == graph) {
                FilterChain.building = null;
            }
            graph = null;
        }
    }
}
