/*
 * Stellar effect whose numeric parameters can be tuned at runtime while the parsed configuration
 * stays untouched. The first adjustment copies effectParams.stellarParams into adjustedParams, and
 * later edits write only to that copy. LUT blend images resolve against the images effects
 * directory. LUT and texture adjustment are turned off, but canAdjust stays true.
 */
package com.prilaren.indie.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.prilaren.indie.billing.ConfigManager;

import java.util.List;

public class StellarEffect extends BaseEffect {
    @JsonProperty("adjustableHue")
    public int adjustableHue;

    @Override
    @JsonIgnore
    public List<BlendImage> getLutBlendImages() {
        return super.getLutBlendImages(ConfigManager.imagesEffectsDir);
    }

    @Override
    @JsonIgnore
    public boolean hasCanAdjustLut() {
        return false;
    }

    @Override
    @JsonIgnore
    public boolean hasCanAdjustTexture() {
        return false;
    }

    @JsonIgnore
    public boolean canAdjustHue() {
        // adjustableHue also sets how many hue slots resetStellarParams writes; any value above 0
        // enables hue.
        return adjustableHue > 0;
    }

    @JsonIgnore
    public float[] adjustedParams;
    @JsonIgnore
    public void backupParams() {
        // Copies only once: a non-null adjustedParams is kept, so earlier adjustments survive
        // repeat calls.
        if (effectParams != null && effectParams.stellarParams != null && adjustedParams == null) {
            adjustedParams = new float[effectParams.stellarParams.size()];
            for (int i = 0; i < effectParams.stellarParams.size(); i++) {
                adjustedParams[i] = effectParams.stellarParams.get(i);
            }
        }
    }

    // Negative values leave the corresponding parameter unchanged
    @JsonIgnore
    public void resetStellarParams(float density, float intensity, float scale, float hue) {
        if (effectParams == null || effectParams.stellarParams == null) {
            return;
        }
        // stellarParams needs at least three values, and up to ten when hue is written, or the
        // indexed writes below throw ArrayIndexOutOfBoundsException.
        backupParams();
        if (scale >= 0F) {
            adjustedParams[0] = scale;
        }
        if (density >= 0F) {
            adjustedParams[1] = density;
        }
        if (intensity >= 0F) {
            adjustedParams[2] = intensity;
        }
        if (hue < 0F) {
            return;
        }
        // Hue goes to slots 3, 6 and 9 in turn; adjustableHue 2 sets slots 3 and 6 only.
        if (adjustableHue > 0) {
            adjustedParams[3] = hue;
        }
        if (adjustableHue > 1) {
            adjustedParams[6] = hue;
        }
        if (adjustableHue > 2) {
            adjustedParams[9] = hue;
        }
    }

    @Override
    @JsonIgnore
    public boolean canAdjust() {
        return true;
    }
}
