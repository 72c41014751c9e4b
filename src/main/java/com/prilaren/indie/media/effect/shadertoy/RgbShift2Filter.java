/*
 * Loads an RGB shift shader and gives it a nine-entry saturations array: five positive values
 * rising to 1.0, then four negative values mirroring the first four.
 */
package com.prilaren.indie.media.effect.shadertoy;

import com.prilaren.indie.media.effect.filters.SizedTimeFilter;
import com.prilaren.indie.media.effect.filters.mosh.MoshShaders;

public class RgbShift2Filter extends SizedTimeFilter {

    public RgbShift2Filter() {
        super(MoshShaders.loadShaderAsset("HGYShaderToy/sixth/kGPUImageRGBShift2FragmentShaderString"));
        setFloats("saturations", new float[]{0.3f, 0.5f, 0.7f, 0.9f, 1.0f, -0.3f, -0.5f, -0.7f, -0.9f});
    }

}
