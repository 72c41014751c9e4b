/*
 * Loads a two-tone fragment shader and feeds it four light/dark color pairs, packed as RGB triples
 * into flat float arrays and handed to the shader as named color array uniforms.
 */
package com.prilaren.indie.media.effect.shadertoy;

import com.prilaren.indie.media.effect.filters.SizedTimeFilter;
import com.prilaren.indie.media.effect.filters.mosh.MoshShaders;
import com.prilaren.indie.util.ColorUtil;

public class DuoColor4Filter extends SizedTimeFilter {

    public DuoColor4Filter() {
        super(MoshShaders.loadShaderAsset("HGYShaderToy/sixth/kGPUImageDuoColor4FragmentShaderString"));
        // Each color takes three floats, so four colors need 12 slots; pair i is written at offset
        // 3*i in both arrays, e.g. the third pair at offset 6.
        final float[] lightColors = new float[3 * 4];
        final float[] darkColors = new float[3 * 4];

        ColorUtil.parseColorInto(lightColors, 0, "#f20d28");
        ColorUtil.parseColorInto(darkColors, 0, "#1b1b26");

        ColorUtil.parseColorInto(lightColors, 3, "#dff20d");
        ColorUtil.parseColorInto(darkColors, 3, "#0b0b47");

        ColorUtil.parseColorInto(lightColors, 6, "#30dfea");
        ColorUtil.parseColorInto(darkColors, 6, "#151522");

        ColorUtil.parseColorInto(lightColors, 9, "#ea43d9");
        ColorUtil.parseColorInto(darkColors, 9, "#291f2b");

        // The count 4 matches the four triples written above.
        setColors("lightColors", 4, lightColors);
        setColors("darkColors", 4, darkColors);
    }

}
