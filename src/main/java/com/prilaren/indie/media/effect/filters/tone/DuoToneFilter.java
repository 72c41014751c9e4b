/*
 * A duotone shader whose light and dark colors cycle through five palette pairs as time rises.
 * Within each second the color moves from one pair to the next along a smoothstep curve. setTime
 * recomputes both colors on every call and uploads them as the lightColor and darkColor vec3
 * uniforms.
 */
package com.prilaren.indie.media.effect.filters.tone;

import android.graphics.Color;

import com.prilaren.indie.media.effect.filters.TimeFilter;
import com.prilaren.indie.media.effect.filters.mosh.MoshShaders;

public class DuoToneFilter extends TimeFilter {

    /**
     * The two palettes pair up by index and are both indexed with a value taken modulo
     * lightPalette.length, so they must stay the same length.
     */
    private static String[] lightPalette = {"#cca0a5", "#b6a0cc", "#aab2d1", "#aac9ad", "#c6c69a"};
    private static String[] darkPalette = {"#87031b", "#740387", "#3431db", "#144c13", "#5e5a06"};

    /**
     * Output buffers reused by every setTime call and sent to the shader with setVec3.
     */
    private final float[] lightColor = new float[3];
    private final float[] darkColor = new float[3];

    public DuoToneFilter() {
        super(MoshShaders.loadMoshShader("duoTone"));
        // Sets the starting colors to the first palette pair.
        setTime(0);
    }

    @Override
    public void setTime(float time) {
        super.setTime(time);

        // For time 2.25 floor gives index 2 and ceil gives 3, so the colors blend from pair 2
        // toward pair 3; at a whole time both are equal and no blending shows.
        int startIndex = ((int) Math.floor(time)) % lightPalette.length;
        int endIndex = ((int) Math.ceil(time)) % lightPalette.length;
        startIndex %= lightPalette.length;
        endIndex %= lightPalette.length;

        float[]
                startLightColor = new float[3],
                endLightColor = new float[3],
                startDarkColor = new float[3],
                endDarkColor = new float[3];

        parseColorInto(startLightColor, lightPalette[startIndex]);
        parseColorInto(endLightColor, lightPalette[endIndex]);
        parseColorInto(startDarkColor, darkPalette[startIndex]);
        parseColorInto(endDarkColor, darkPalette[endIndex]);

        // Takes the fractional part through milliseconds: 2.25 gives 2250 % 1000 = 250, so x is
        // 0.25 and the weight is 0.0625 × 2.5 = 0.15625.
        float weight = smoothStep(0, 1, ((long) (time * 1000) % 1000) / 1000f);
        lerpColor(lightColor, startLightColor, endLightColor, weight);
        lerpColor(darkColor, startDarkColor, endDarkColor, weight);
        setVec3("lightColor", lightColor);
        setVec3("darkColor", darkColor);
    }

    /**
     * parseColor returns an ARGB int; the masks pull out red, green and blue and scale them to
     * 0..1, so "#cca0a5" has red 204/255 = 0.8.
     */
    private void parseColorInto(float[] floats, String s) {
        int color = Color.parseColor(s);
        floats[0] = ((color & 0xff0000) >> 16) / 255.0f;
        floats[1] = ((color & 0xff00) >> 8) / 255.0f;
        floats[2] = (color & 0xff) / 255.0f;
    }

    private void lerpColor(float[] result, float[] start, float[] end, float mix) {
        // A mix of 0 gives start and a mix of 1 gives end.
        result[0] = (float) ((start[0] * (1.0 - mix)) + (end[0] * mix));
        result[1] = (float) ((start[1] * (1.0 - mix)) + (end[1] * mix));
        result[2] = (float) ((start[2] * (1.0 - mix)) + (end[2] * mix));
    }

    /**
     * Clamps x to the edges, then applies 3t² − 2t³, which is flat at both ends, so each color
     * change eases in and out.
     */
    private float smoothStep(float edge0, float edge1, float x) {
        float t;
        if (x < edge0) {
            return 0;
        }

        if (x > edge1) {
            return 1;
        }
        
        t = (x - edge0) / (edge1 - edge0);

        return (float) (t * t * (3.0 - 2.0 * t));
    }
}
