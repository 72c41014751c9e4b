/*
 * Builds a one-filter group from a ResolutionFilter whose shader text comes from assets, paired
 * with a noise image by SimpleAssetFilter. The filter is added to the group, then its id is passed
 * to setIds through addTextures and to addId through addTexture.
 */
package com.prilaren.indie.media.effect.filters.noise;

import com.prilaren.indie.media.effect.filters.GenericFilterGroup;
import com.prilaren.indie.media.effect.filters.Renderable;
import com.prilaren.indie.media.effect.filters.ResolutionFilter;
import com.prilaren.indie.media.effect.filters.SimpleAssetFilter;
import com.prilaren.indie.media.effect.filters.mosh.MoshShaders;

public class NoiseGroup extends GenericFilterGroup<Renderable> {

    public NoiseGroup() {
        SimpleAssetFilter noise = new SimpleAssetFilter(new PsychedelicSource(), "effects/HGYShaderToy/seventh/rgba_noise_small.png");
        addFilter(noise);
        addTextures(noise);
        addTexture(noise);
    }

    private static class PsychedelicSource extends ResolutionFilter {

        PsychedelicSource() {
            super(MoshShaders.loadShaderAsset("HGYShaderToy/seventh/kGPUImagePsychedelicLondon2FragmentShaderString"));
        }
    }
}
