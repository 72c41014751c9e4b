/*
 * Builds a two-branch filter graph. One branch runs the input through a rainbow shader and then a
 * brightness shader into a final resolution-based shader. A separate lookup-table filter feeds
 * that same final shader on input index 1. Both rainbow and lookup are listed as entry filters,
 * and the final shader's output is the group's result.
 */
package com.prilaren.indie.media.effect.shadertoy.rainbow;

import com.prilaren.indie.media.effect.filters.GenericFilterGroup;
import com.prilaren.indie.media.effect.filters.Renderable;
import com.prilaren.indie.media.effect.filters.ResolutionFilter;
import com.prilaren.indie.media.effect.filters.SizedTimeFilter;
import com.prilaren.indie.media.effect.filters.mosh.LookupEffect;
import com.prilaren.indie.media.effect.filters.mosh.MoshShaders;

public class RainbowGroup extends GenericFilterGroup<Renderable> {

    public RainbowGroup() {
        final SizedTimeFilter rainbow = new SizedTimeFilter(MoshShaders.loadMoshShader("rainbow"));
        rainbow.setFloat("amount", 0.300000f);
        rainbow.setFloat("offset", 0.000000f);
        addFilter(rainbow);

        final SizedTimeFilter brightness = new SizedTimeFilter(MoshShaders.loadMoshShader("brightness"));
        brightness.setFloat("contrast", 0.000000f);
        brightness.setFloat("brightness", 0.100000f);
        addFilter(brightness);

        final LookupEffect lookup = MoshShaders.createMoshLookup("lookup_miss_etikate.png");
        addFilter(lookup);

        final Rainbow4Filter rainbow4 = new Rainbow4Filter();
        addFilter(rainbow4);

        rainbow.attachTarget(brightness);
        brightness.attachTarget(rainbow4);
        // Sends the lookup to input index 1 of rainbow4, apart from the chain attached through
        // brightness with attachTarget.
        lookup.addTarget(rainbow4, 1);

        setFilters(new Renderable[]{ rainbow, lookup });
        setLastFilter(rainbow4);
    }

    private static class Rainbow4Filter extends ResolutionFilter {
        public Rainbow4Filter() {
            super(MoshShaders.loadShaderAsset("HGYShaderToy/sixth/rainbow4Filter/kGPUImageRainbow4FragmentShaderString"));
        }
    }
}
