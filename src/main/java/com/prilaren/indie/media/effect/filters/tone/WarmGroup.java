/*
 * A two-stage group built from the "rgb" shader with amount 0.0021 and the "huesat" shader with
 * saturation 0.7. rgbShift targets huesat and is given as the entry through addTextures, while
 * huesat's id goes to addTexture.
 */
package com.prilaren.indie.media.effect.filters.tone;

import com.prilaren.indie.media.effect.filters.GenericFilterGroup;
import com.prilaren.indie.media.effect.filters.SizedTimeFilter;
import com.prilaren.indie.media.effect.filters.mosh.MoshShaders;

public class WarmGroup extends GenericFilterGroup<SizedTimeFilter> {

    public WarmGroup() {
        SizedTimeFilter rgbShift = new SizedTimeFilter(MoshShaders.loadMoshShader("rgb"));
        rgbShift.setFloat("amount", 0.0021f);

        SizedTimeFilter huesat = new SizedTimeFilter(MoshShaders.loadMoshShader("huesat"));
        huesat.setFloat("saturation", 0.7f);
        rgbShift.attachTarget(huesat);

        addFilter(rgbShift);
        addFilter(huesat);

        addTextures(rgbShift);
        addTexture(huesat);
    }
}
