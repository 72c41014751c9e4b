package com.prilaren.indie.media.shader.effect;

/**
 * A two-input merge node (a screen blend of input 0 and input 1), and the static entry points for
 * building the graph of the GroupFilter whose init() is running.
 */
public class FilterChain extends ScreenBlendFilter {

    /**
     * Set by GroupFilter.init(); the static builders below add to this graph.
     */
    static FilterGraph building;

    /**
     * Adds filter as a source of the graph being built.
     */
    public static FilterNode fromSource(ShaderFilter filter) {
        return building.begin(filter);
    }

    public static FilterNode from(ShaderFilter filter) {
        return building.from(filter);
    }

    public static void setOutput(ShaderFilter filter) {
        building.end(filter);
    }
}
