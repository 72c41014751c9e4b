/*
 * Holds numeric parameter lists for effects, which Jackson maps by property name, one nullable
 * List<Float> per effect, and turns them into float[] arrays for callers. A null list means that
 * effect is absent. Every list except stellarParams carries NON_NULL, so absent effects are left
 * out of the written JSON. hasEffectParam and hasPrequelParams report which lists are present. The
 * getters copy a list into a new array, and most of them scale each value by an alpha factor.
 */
package com.prilaren.indie.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class EffectParam {
    @JsonProperty("VHSParams")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public List<Float> VHSParams;

    @JsonProperty("VHS2Params")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public List<Float> VHS2Params;

    @JsonProperty("hazyParams")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public List<Float> hazyParams;

    @JsonProperty("radialBlurParams")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public List<Float> radialBlurParams;

    @JsonProperty("filmParams")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public List<Float> filmParams;

    @JsonProperty("grainParams")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public List<Float> grainParams;

    @JsonProperty("fishEyeParams")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public List<Float> fishEyeParams;

    /**
     * Unlike the other lists, this one has no NON_NULL rule, so Jackson writes it even when null.
     * Neither presence check looks at it, and no getter here converts it.
     */
    @JsonProperty("stellarParams")
    public List<Float> stellarParams;

    @JsonProperty("aroundBlurParams")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public List<Float> aroundBlurParams;

    /**
     * Neither hasEffectParam nor hasPrequelParams checks this list, so blur values alone do not
     * count as an effect parameter.
     */
    @JsonProperty("blurParams")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public List<Float> blurParams;


    /**
     * True when any of eight lists is non-null: VHS, VHS2, hazy, radialBlur, film, grain, fishEye
     * and aroundBlur. Only nullness matters, so an empty list still counts. blurParams and
     * stellarParams are ignored.
     */
    @JsonIgnore
    public boolean hasEffectParam() {
        if (VHSParams != null
                || VHS2Params != null
                || hazyParams != null
                || radialBlurParams != null
                || filmParams != null
                || grainParams != null
                || fishEyeParams != null
                || aroundBlurParams != null) {
            return true;
        }
        return false;
    }

    /**
     * Narrower than hasEffectParam. It checks only VHS, VHS2, radialBlur, film and aroundBlur, so
     * hazy, grain or fishEye lists alone return false.
     */
    @JsonIgnore
    public boolean hasPrequelParams(){
        if (VHSParams != null
                || VHS2Params != null
                || radialBlurParams != null
                || filmParams != null
                || aroundBlurParams != null) {
            return true;
        }
        return false;
    }

    /**
     * Copies the boxed list into a new primitive array element by element. There is no alpha
     * overload, so values are returned unscaled. A null element inside the list would throw
     * NullPointerException when it is unboxed.
     */
    @JsonIgnore
    public float[] getVHSParams() {
        if (VHSParams == null) {
            return null;
        }
        float[] floats = new float[VHSParams.size()];
        for (int i = 0; i < VHSParams.size(); i++) {
            floats[i] = VHSParams.get(i);
        }
        return floats;
    }

    @JsonIgnore
    public float[] getVHS2Params() {
        if (VHS2Params == null) {
            return null;
        }
        float[] floats = new float[VHS2Params.size()];
        for (int i = 0; i < VHS2Params.size(); i++) {
            floats[i] = VHS2Params.get(i);
        }
        return floats;
    }

    /**
     * Passes alpha 1, so the result is an unscaled copy of the list.
     */
    @JsonIgnore
    public float[] getHazyParams() {
        return getHazyParams(1f);
    }
    @JsonIgnore
    public float[] getHazyParams(float alpha) {
        if (hazyParams == null) {
            return null;
        }
        float[] floats = new float[hazyParams.size()];
        int i = 0;
        for (Float f : hazyParams) {
            floats[i++] = f * alpha;
        }
        return floats;
    }

    @JsonIgnore
    public float[] getRadialBlurParams() {
        return getRadialBlurParams(1f);
    }

    /**
     * Same scaling as the other alpha getters. With alpha 0, every value becomes 0 while the array
     * keeps its length.
     */
    @JsonIgnore
    public float[] getRadialBlurParams(float alpha) {
        if (radialBlurParams == null) {
            return null;
        }
        float[] floats = new float[radialBlurParams.size()];
        int i = 0;
        for (Float f : radialBlurParams) {
            floats[i++] = f * alpha;
        }
        return floats;
    }

    @JsonIgnore
    public float[] getFilmParams() {
        return getFilmParams(1f);
    }
    @JsonIgnore
    public float[] getFilmParams(float alpha) {
        if (filmParams == null) {
            return null;
        }
        float[] floats = new float[filmParams.size()];
        int i = 0;
        for (Float f : filmParams) {
            floats[i++] = f * alpha;
        }
        return floats;
    }

    @JsonIgnore
    public float[] getGrainParams() {
        return getGrainParams(1f);
    }
    @JsonIgnore
    public float[] getGrainParams(float alpha) {
        if (grainParams == null) {
            return null;
        }
        float[] floats = new float[grainParams.size()];
        int i = 0;
        for (Float f : grainParams) {
            floats[i++] = f * alpha;
        }
        return floats;
    }

    @JsonIgnore
    public float[] getAroundBlurParams() {
        return getAroundBlurParams(1f);
    }
    @JsonIgnore
    public float[] getAroundBlurParams(float alpha) {
        if (aroundBlurParams == null) {
            return null;
        }
        float[] floats = new float[aroundBlurParams.size()];
        int i = 0;
        for (Float f : aroundBlurParams) {
            floats[i++] = f * alpha;
        }
        return floats;
    }

    @JsonIgnore
    public float[] getBlurParams() {
        return getBlurParams(1f);
    }

    @JsonIgnore
    public float[] getBlurParams(float alpha) {
        if (blurParams == null) {
            return null;
        }
        float[] floats = new float[blurParams.size()];
        int i = 0;
        for (Float f : blurParams) {
            floats[i++] = f * alpha;
        }
        return floats;
    }

    @JsonIgnore
    public float[] getFishEyeParams() {
        return getFishEyeParams(1f);
    }
    @JsonIgnore
    public float[] getFishEyeParams(float alpha) {
        if (fishEyeParams == null) {
            return null;
        }
        float[] floats = new float[fishEyeParams.size()];
        int i = 0;
        for (Float f : fishEyeParams) {
            floats[i++] = f * alpha;
        }
        return floats;
    }
}
