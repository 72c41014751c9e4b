/*
 * Uses the same two-tone scheme as the four-color variant, but with nine light/dark pairs: every
 * dark entry is the same color, and only the light entries vary.
 */
package com.prilaren.indie.media.effect.shadertoy;

import com.prilaren.indie.media.effect.filters.SizedTimeFilter;
import com.prilaren.indie.media.effect.filters.mosh.MoshShaders;
import com.prilaren.indie.util.ColorUtil;

public class DuoColor9Filter extends SizedTimeFilter {

    public DuoColor9Filter() {
        super(MoshShaders.loadShaderAsset("HGYShaderToy/sixth/kGPUImageDuoColor9FragmentShaderString"));
        // Nine RGB triples need 27 floats; the last triple starts at offset 24 (3*8) and ends at
        // index 26.
        final float[] lightColors = new float[3 * 9];
        final float[] darkColors = new float[3 * 9];

        ColorUtil.parseColorInto(lightColors, 0, "#ea4141");
        ColorUtil.parseColorInto(darkColors, 0, "#181419");

        ColorUtil.parseColorInto(lightColors, 3, "#ea41b0");
        ColorUtil.parseColorInto(darkColors, 3, "#181419");

        ColorUtil.parseColorInto(lightColors, 6, "#41cbea");
        ColorUtil.parseColorInto(darkColors, 6, "#181419");

        ColorUtil.parseColorInto(lightColors, 9, "#41eaad");
        ColorUtil.parseColorInto(darkColors, 9, "#181419");

        ColorUtil.parseColorInto(lightColors, 12, "#e6ea41");
        ColorUtil.parseColorInto(darkColors, 12, "#181419");

        // This light color repeats the one at offset 3, so pairs 1 and 5 share a tint.
        ColorUtil.parseColorInto(lightColors, 15, "#ea41b0");
        ColorUtil.parseColorInto(darkColors, 15, "#181419");

        ColorUtil.parseColorInto(lightColors, 18, "#c841ea");
        ColorUtil.parseColorInto(darkColors, 18, "#181419");

        ColorUtil.parseColorInto(lightColors, 21, "#41ea70");
        ColorUtil.parseColorInto(darkColors, 21, "#181419");

        ColorUtil.parseColorInto(lightColors, 24, "#eaa641");
        ColorUtil.parseColorInto(darkColors, 24, "#181419");

        // Passes nine as the element count, matching the 27-float arrays.
        setColors("lightColors", 9, lightColors);
        setColors("darkColors", 9, darkColors);
    }

}
