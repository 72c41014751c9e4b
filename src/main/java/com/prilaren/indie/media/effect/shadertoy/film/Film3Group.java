/*
 * Chains two passes into one filter group. A film shader runs first, and its output feeds a grain
 * filter that also loads a bundled film texture image. Input enters through film3, and the group's
 * result comes from grain.
 */
package com.prilaren.indie.media.effect.shadertoy.film;

import com.prilaren.indie.media.effect.gl.filters.FilmGrainFilter;
import com.prilaren.indie.media.effect.filters.GenericFilterGroup;
import com.prilaren.indie.media.effect.filters.Renderable;
import com.prilaren.indie.media.effect.filters.SimpleAssetFilter;
import com.prilaren.indie.media.effect.filters.SizedTimeFilter;
import com.prilaren.indie.media.effect.filters.mosh.MoshShaders;

public class Film3Group extends GenericFilterGroup<Renderable> {

    public Film3Group() {
        final SimpleAssetFilter grain = new SimpleAssetFilter(
            new FilmGrainFilter(),
            "effects/HGYShaderToy/sixth/film3Filter/film00104.jpg");

        final Film3Filter film3 = new Film3Filter();
        // Routes film3's output into grain, which makes grain the second stage of the chain.
        film3.attachTarget(grain);
        addFilter(film3);

        addFilter(grain);

        // Lists only film3 as an entry filter and marks grain as last, so the group's input and
        // output ends match the chain order.
        setFilters(new Renderable[]{film3});
        setLastFilter(grain);
    }

    private static class Film3Filter extends SizedTimeFilter {
        Film3Filter() {
            super(MoshShaders.loadShaderAsset("HGYShaderToy/sixth/film3Filter/kGPUImageFilm3FragmentShaderString"));
        }
    }

}
