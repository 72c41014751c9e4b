/*
 * Resolves effect keys to shader and lookup-image assets under the effects folder and loads the
 * shader text through EncryptShaderUtil. Before the loaded source it places the same four
 * preprocessor lines. These map the names iChannel0, iChannel1, texture() and fragColor used in
 * the asset to the filter's input samplers, texture2D and gl_FragColor, so each asset can be
 * compiled as an ordinary fragment shader.
 */
package com.prilaren.indie.media.effect.filters.mosh;

import com.prilaren.utils.EncryptShaderUtil;

import java.util.HashMap;
import java.util.Map;

public class MoshShaders {

    /**
     * Maps the keys callers pass to loadMoshShader to file names in the mosh glsl folder.
     */
    private static final Map<String, String> SHADER_NAMES = new HashMap<>();
    static {
        SHADER_NAMES.put("pixelate", "kMoshPixelate");
        SHADER_NAMES.put("slices", "kMoshSlices");
        SHADER_NAMES.put("noiseDisplace", "kMoshMelt");
        SHADER_NAMES.put("shake", "kMoshShake");
        SHADER_NAMES.put("solarize", "kMoshSolarize");
        SHADER_NAMES.put("posterize", "kMoshPosterize");
        SHADER_NAMES.put("badtv", "kMoshBadTV");
        SHADER_NAMES.put("linocut", "kMoshLinocut");
        SHADER_NAMES.put("rgb", "kMoshRGBShift");
        SHADER_NAMES.put("mirror", "kMoshMirror");
        SHADER_NAMES.put("glow", "kMoshGlow");
        SHADER_NAMES.put("brightness", "kMoshBrightnessContrast");
        SHADER_NAMES.put("tilt", "kMoshTiltShift");
        SHADER_NAMES.put("smear", "kMoshSmear");
        SHADER_NAMES.put("glitcher", "kMoshJitter");

        SHADER_NAMES.put("polar", "JYIPolarPixelateFilter");
        SHADER_NAMES.put("wobble", "kJYIWobbleFragmentShaderString");
        SHADER_NAMES.put("edges", "kJYIEdgesFragmentShaderString");
        SHADER_NAMES.put("dotmatrix", "kJYIDotMatrixFragmentShaderString");
        SHADER_NAMES.put("duoTone", "kJYIDuoTuneFragmentShaderString");
        SHADER_NAMES.put("dotscreen", "kJYIHalfToneFragmentShaderString");
        SHADER_NAMES.put("rainbow", "kJYIRainbowFragmentShaderString");
        SHADER_NAMES.put("scanlines", "kJYIScanlinesFragmentShaderString");
        SHADER_NAMES.put("huesat", "kJYIHueSaturationFragmentShaderString");
        SHADER_NAMES.put("vignette", "kJYIVignetteFragmentShaderString");
        SHADER_NAMES.put("barrelBlur", "kJYIBarrelBlurFragmentShaderString");

        SHADER_NAMES.put("shadows", "kJYIShadowShaderString");
        SHADER_NAMES.put("highlights", "kJYIHighlightShaderString");
        SHADER_NAMES.put("blurRadial", "kJYIBlurRadialShaderString");

        SHADER_NAMES.put("spectra.focus", "kMoshSpectraFocus");
        SHADER_NAMES.put("spectra.aberration", "kMoshSpectraAberration");
        SHADER_NAMES.put("spectra.dispercion", "kMoshSpectraDispercion");
        SHADER_NAMES.put("spectra.convex", "kMoshSpectraConvex");
    }

    public static String loadMoshShader(String name) {
        // An unknown key makes get return null, and string concatenation turns the path into one
        // ending in "null", so the failure surfaces in the asset load.
        String path0 = "effects/HGYShaderToy/mosh/glsl/" + SHADER_NAMES.get(name);
        // Because texture() wraps its coordinates with fract, a coordinate of 1.25 samples at 0.25
        // and images repeat instead of clamping.
        return "#define iChannel0 inputImageTexture\n" +
                "#define iChannel1 inputImageTexture2\n" +
                "#define texture(a,b) texture2D(a,fract(b))\n" +
                "#define fragColor gl_FragColor\n" +
                EncryptShaderUtil.instance.getShaderStringFromAsset(path0);
    }

    public static LookupEffect createMoshLookup(String path) {
        // The path is taken relative to the mosh lookup folder, for example "a.png" becomes
        // "effects/HGYShaderToy/mosh/lookup/a.png".
        String path0 = "effects/HGYShaderToy/mosh/lookup/" + path;
        return new LookupEffect(path0);
    }

    public static String loadShaderAsset(String path) {
        String path0;
        // "HGYShaderToy/seventh/x" becomes "effects/HGYShaderToy/seventh/x", while "effects/x" is
        // used unchanged.
        if (!path.startsWith("effects/")) {
            path0 = "effects/" + path;
        } else {
            path0 = path;
        }
        return "#define iChannel0 inputImageTexture\n" +
                "#define iChannel1 inputImageTexture2\n" +
                "#define texture(a,b) texture2D(a,fract(b))\n" +
                "#define fragColor gl_FragColor\n" +
                EncryptShaderUtil.instance.getShaderStringFromAsset(path0);
    }
}
