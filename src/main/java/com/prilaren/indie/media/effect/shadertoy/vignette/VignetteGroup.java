/*
 * Chains three passes. A vignette shader runs first. Next comes an asset filter built on
 * ImageSource with a bundled film image. Last is a mosh vignette shader whose darkness starts at 0
 * and whose output ends the group.
 */
package com.prilaren.indie.media.effect.shadertoy.vignette;

import com.prilaren.indie.media.effect.filters.AssetTextureFilter;
import com.prilaren.indie.media.effect.filters.GenericFilterGroup;
import com.prilaren.indie.media.effect.filters.ImageSource;
import com.prilaren.indie.media.effect.filters.Renderable;
import com.prilaren.indie.media.effect.filters.SimpleAssetFilter;
import com.prilaren.indie.media.effect.filters.SizedTimeFilter;
import com.prilaren.indie.media.effect.filters.mosh.MoshShaders;

public class VignetteGroup extends GenericFilterGroup<Renderable> {

    private SizedTimeFilter vignetteFilter;

    public VignetteGroup() {
        final AssetTextureFilter assetFilter = new SimpleAssetFilter(new ImageSource(), "effects/HGYShaderToy/sixth/film3Filter/film33.jpg");
        addFilter(assetFilter);

        final Vignette3Filter vignette3 = new Vignette3Filter();
        addFilter(vignette3);

        vignetteFilter = new SizedTimeFilter(MoshShaders.loadMoshShader("vignette"));
        vignetteFilter.setFloat("darkness", 0.000000f);
        addFilter(vignetteFilter);

        // The processing order set here differs from the addFilter registration order: vignette3
        // feeds the asset filter, which feeds vignetteFilter.
        vignette3.attachTarget(assetFilter);
        assetFilter.attachTarget(vignetteFilter);

        setFilters(new Renderable[]{vignette3});
        setLastFilter(vignetteFilter);
    }

    private static class Vignette3Filter extends SizedTimeFilter {
        public Vignette3Filter() {
            super(MoshShaders.loadShaderAsset("HGYShaderToy/sixth/vignette3Filter/kGPUImageVignette3FragmentShaderString"));
        }
    }

}
