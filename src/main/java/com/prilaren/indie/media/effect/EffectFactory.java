/*
 * Maps an effect name to a newly built filter through one of two separate lookups: createEffect
 * handles the timed passes, and createRenderable handles the render graphs, including every name
 * in MOSH_KEYS. The lookups never consult each other, so a name can mean different things in each.
 * For example, "shake" gives a ShakeFilter from createEffect but a mosh shader from
 * createRenderable. Each call builds a new object, and a null or unknown name returns null instead
 * of throwing.
 */
package com.prilaren.indie.media.effect;

import com.prilaren.indie.media.effect.dual.DualTexelOffsetFilter;
import com.prilaren.indie.media.effect.filters.Renderable;
import com.prilaren.indie.media.effect.filters.SizedTimeFilter;
import com.prilaren.indie.media.effect.filters.mosh.MoshShaders;
import com.prilaren.indie.media.effect.filters.noise.NoiseGroup;
import com.prilaren.indie.media.effect.filters.tone.DuoToneFilter;
import com.prilaren.indie.media.effect.filters.tone.WarmGroup;
import com.prilaren.indie.media.effect.shader.GlitchFilter;
import com.prilaren.indie.media.effect.shader.ShakeFilter;
import com.prilaren.indie.media.effect.shadertoy.DuoColor4Filter;
import com.prilaren.indie.media.effect.shadertoy.DuoColor9Filter;
import com.prilaren.indie.media.effect.shadertoy.RgbShift2Filter;
import com.prilaren.indie.media.effect.shadertoy.film.Film3Group;
import com.prilaren.indie.media.effect.shadertoy.hyperzoom.HyperZoomGroup;
import com.prilaren.indie.media.effect.shadertoy.rainbow.RainbowGroup;
import com.prilaren.indie.media.effect.shadertoy.scanlines.ScanlinesGroup;
import com.prilaren.indie.media.effect.shadertoy.vignette.VignetteGroup;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Builds effects from the names in the effect configs (effect fileName / shader shaderName).
 * <p>
 * Timed passes (Effect2): "glitch", "shake", "blur" (two-pass Gaussian).
 * Render graphs (Renderable): "noise", "warm", "duotone", "film3", "hyperzoom", "rainbow4",
 * "scanlines3", "vignette3", "duocolor4", "duocolor9", "rgbshift2", and every single-shader key of
 * MoshShaders ("pixelate", "slices", "rgb", "glow", "spectra.focus", ...).
 * Any other name gives null.
 */
public class EffectFactory {

    /**
     * Names that createRenderable turns into one mosh shader each. They are checked only after
     * every switch case misses, and none of them equals a case label, so each listed name does
     * reach MoshShaders.
     */
    private static final Set<String> MOSH_KEYS = new HashSet<>(Arrays.asList(
            "pixelate", "slices", "noiseDisplace", "shake", "solarize", "posterize", "badtv",
            "linocut", "rgb", "mirror", "glow", "brightness", "tilt", "smear", "glitcher",
            "polar", "wobble", "edges", "dotmatrix", "dotscreen", "rainbow", "scanlines",
            "huesat", "vignette", "barrelBlur", "shadows", "highlights", "blurRadial",
            "spectra.focus", "spectra.aberration", "spectra.dispercion", "spectra.convex"));

    /**
     * Each fragment gets five sample points on a line through its own coordinate: itself, plus
     * points at ±1.407333 and ±3.294215 steps. One step is the (texelWidthOffset,
     * texelHeightOffset) vector, so those uniforms set both the direction and the spacing of a
     * pass.
     */
    private static final String BLUR_VERTEX_SHADER = "" +
            "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "uniform float texelWidthOffset;\n" +
            "uniform float texelHeightOffset;\n" +
            "varying vec2 blurCoordinates[5];\n" +
            "void main() {\n" +
            "    gl_Position = position;\n" +
            "    vec2 step = vec2(texelWidthOffset, texelHeightOffset);\n" +
            "    blurCoordinates[0] = inputTextureCoordinate.xy;\n" +
            "    blurCoordinates[1] = inputTextureCoordinate.xy + step * 1.407333;\n" +
            "    blurCoordinates[2] = inputTextureCoordinate.xy - step * 1.407333;\n" +
            "    blurCoordinates[3] = inputTextureCoordinate.xy + step * 3.294215;\n" +
            "    blurCoordinates[4] = inputTextureCoordinate.xy - step * 3.294215;\n" +
            "}\n";

    /**
     * Weighted sum of the five samples. The weights add up to 1 (0.204164 + 2 × 0.304005 + 2 ×
     * 0.093913 = 1.0), so a flat colour comes out unchanged and overall brightness is kept.
     */
    private static final String BLUR_FRAGMENT_SHADER = "" +
            "precision mediump float;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "varying vec2 blurCoordinates[5];\n" +
            "void main() {\n" +
            "    vec4 sum = texture2D(inputImageTexture, blurCoordinates[0]) * 0.204164;\n" +
            "    sum += texture2D(inputImageTexture, blurCoordinates[1]) * 0.304005;\n" +
            "    sum += texture2D(inputImageTexture, blurCoordinates[2]) * 0.304005;\n" +
            "    sum += texture2D(inputImageTexture, blurCoordinates[3]) * 0.093913;\n" +
            "    sum += texture2D(inputImageTexture, blurCoordinates[4]) * 0.093913;\n" +
            "    gl_FragColor = sum;\n" +
            "}\n";

    /**
     * The Effect2 for name, or null.
     */
    public static Effect2 createEffect(String name) {
        // Checked before the switch, because switching on a null String throws a
        // NullPointerException.
        if (name == null) {
            return null;
        }
        switch (name) {
            case "glitch":
                return new GlitchFilter();
            case "shake":
                return new ShakeFilter();
            case "blur":
                // The same shader pair is handed over for both passes, so any difference between
                // the two passes can only come from the offset uniforms.
                return new DualTexelOffsetFilter(BLUR_VERTEX_SHADER, BLUR_FRAGMENT_SHADER,
                        BLUR_VERTEX_SHADER, BLUR_FRAGMENT_SHADER);
            default:
                return null;
        }
    }

    /**
     * Same lookup as createEffect under another name.
     */
    public static Effect2 createVideoEffect(String name) {
        return createEffect(name);
    }

    /**
     * The render graph for name, or null.
     */
    public static Renderable createRenderable(String name) {
        // Same guard as in createEffect: a switch on a null String would throw.
        if (name == null) {
            return null;
        }
        switch (name) {
            case "noise":
                return new NoiseGroup();
            case "warm":
                return new WarmGroup();
            case "duotone":
                return new DuoToneFilter();
            case "film3":
                return new Film3Group();
            case "hyperzoom":
                return new HyperZoomGroup();
            case "rainbow4":
                return new RainbowGroup();
            case "scanlines3":
                return new ScanlinesGroup();
            case "vignette3":
                return new VignetteGroup();
            case "duocolor4":
                return new DuoColor4Filter();
            case "duocolor9":
                return new DuoColor9Filter();
            case "rgbshift2":
                return new RgbShift2Filter();
            default:
                // Reached only for names no case matched. A listed name such as "pixelate" gets a
                // SizedTimeFilter wrapped around its mosh shader, while anything unlisted, such as
                // "vignette2", falls through to null.
                if (MOSH_KEYS.contains(name)) {
                    return new SizedTimeFilter(MoshShaders.loadMoshShader(name));
                }
                return null;
        }
    }

    /**
     * Same lookup as createRenderable under another name.
     */
    public static Renderable createAnimation(String name) {
        return createRenderable(name);
    }
}
