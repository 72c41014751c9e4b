/*
 * Runs the input through three passes in a straight line. The first is a scanline-and-noise shader
 * with fixed settings, the second a ScanlineFilter, and the third a final shader. The first pass
 * is the entry filter and the last is the group's output.
 */
package com.prilaren.indie.media.effect.shadertoy.scanlines;

import com.prilaren.indie.media.effect.filters.GenericFilterGroup;
import com.prilaren.indie.media.effect.filters.Renderable;
import com.prilaren.indie.media.effect.gl.filters.ScanlineFilter;
import com.prilaren.indie.media.effect.filters.SizedTimeFilter;
import com.prilaren.indie.media.effect.filters.mosh.MoshShaders;

public class ScanlinesGroup extends GenericFilterGroup<Renderable> {

    public ScanlinesGroup() {
        final SizedTimeFilter scanlines = new SizedTimeFilter(MoshShaders.loadMoshShader("scanlines"));
        scanlines.setFloat("count", 0.210000f);
        scanlines.setFloat("linesAmount", 0.000000f);
        scanlines.setFloat("noiseAmount", 0.380000f);
        addFilter(scanlines);

        final ScanlineFilter scanlineFilter = new ScanlineFilter();
        // ScanlineFilter is set to intensity 0, yet it is still wired between the other two
        // passes.
        scanlineFilter.setIntensity(0.000000f);
        addFilter(scanlineFilter);

        final Black3Filter black3 = new Black3Filter();
        addFilter(black3);

        // These attachTarget calls set the pass order: scanlines, then scanlineFilter, then
        // black3.
        scanlines.attachTarget(scanlineFilter);
        scanlineFilter.attachTarget(black3);

        setFilters(new Renderable[]{scanlines});
        setLastFilter(black3);
    }

    private static class Black3Filter extends SizedTimeFilter {
        Black3Filter() {
            super(MoshShaders.loadShaderAsset("HGYShaderToy/sixth/black3Filter/kGPUImageBlack3FragmentShaderString"));
        }
    }

}
