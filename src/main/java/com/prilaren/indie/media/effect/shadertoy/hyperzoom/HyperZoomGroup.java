/*
 * Color-grades the input with a lookup-table filter whose intensity uniform is 1.0, then passes
 * the graded image to a zoom shader. The zoom shader's output is the group's result.
 */
package com.prilaren.indie.media.effect.shadertoy.hyperzoom;

import com.prilaren.indie.media.effect.filters.GenericFilterGroup;
import com.prilaren.indie.media.effect.filters.Renderable;
import com.prilaren.indie.media.effect.filters.SizedTimeFilter;
import com.prilaren.indie.media.effect.filters.mosh.LookupEffect;
import com.prilaren.indie.media.effect.filters.mosh.MoshShaders;

public class HyperZoomGroup extends GenericFilterGroup<Renderable> {

    public HyperZoomGroup() {
        final LookupEffect lookup = MoshShaders.createMoshLookup("lookup_amatorka.png");
        lookup.setFloat("intensity", 1.0f);

        final HyperZoom4Filter hyperZoom4 = new HyperZoom4Filter();
        // The lookup output is routed into the zoom pass, so the zoom works on the graded frame
        // rather than on the raw input.
        lookup.attachTarget(hyperZoom4);

        addFilter(lookup);
        addFilter(hyperZoom4);

        // The lookup is the only entry filter and the zoom pass is last, matching the order of the
        // chain.
        setFilters(new Renderable[] { lookup });
        setLastFilter(hyperZoom4);
    }

    private static class HyperZoom4Filter extends SizedTimeFilter {
        HyperZoom4Filter() {
            super(MoshShaders.loadShaderAsset("HGYShaderToy/sixth/hyperZoom/kGPUImageHyperZoom4FragmentShaderString"));
        }
    }

}
