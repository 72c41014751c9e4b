package com.prilaren.indie.media.shader.effect;

/**
 * Cursor on one filter of a graph being built; each link returns the cursor on the filter it
 * links to.
 */
public class FilterNode {

    private final FilterGraph graph;
    final ShaderFilter filter;

    FilterNode(FilterGraph graph, ShaderFilter filter) {
        this.graph = graph;
        this.filter = filter;
    }

    /**
     * Feeds this filter's output into input 0 of next.
     */
    public FilterNode next(ShaderFilter next) {
        return connect(next, 0);
    }

    public FilterNode then(ShaderFilter next) {
        return next(next);
    }

    /**
     * Feeds this filter's output into the given input slot of target.
     */
    public FilterNode connect(ShaderFilter target, int slot) {
        graph.link(filter, target, slot);
        return new FilterNode(graph, target);
    }

    public FilterNode connectTo(ShaderFilter target, int slot) {
        return connect(target, slot);
    }
}
