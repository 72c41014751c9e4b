/*
 * Holds integer slider positions for each adjustable setting of an effect or filter, with two
 * factories that seed different defaults and a copy method. getEffectAdjustCache fills the
 * texture, LUT, star and hazy values and leaves the filter and stellar values at zero, while
 * getFilterAdjustCache sets only the filter value. instanceCopy duplicates every field so a caller
 * can keep a snapshot that later edits to the original do not touch.
 */
package com.prilaren.indie.bean;

public class AdjustCache {
    public int filterProgress;

    public int textureOpacityProgress;

    public int effectLutProgress;

    public int starSizeProgress;
    public int starQuantityProgress;

    public int hazyProgress;

    public int stellarHueProgress;
    public int stellarDensityProgress;
    public int stellarIntensityProgress;
    public int stellarScaleProgress;

    public static AdjustCache getEffectAdjustCache(){
        AdjustCache adjustCache = new AdjustCache();
        adjustCache.textureOpacityProgress = 100;
        adjustCache.effectLutProgress = 80;
        adjustCache.starSizeProgress = 20;
        adjustCache.starQuantityProgress = 100;
        adjustCache.hazyProgress = 100;
        return adjustCache;
    }

    public static AdjustCache getFilterAdjustCache(){
        AdjustCache adjustCache = new AdjustCache();
        adjustCache.filterProgress = 80;
        return adjustCache;
    }

    /**
     * Copies each of the ten int fields one by one, so a field added to the class must also be
     * added here or every copy will reset it to zero.
     */
    public AdjustCache instanceCopy(){
        AdjustCache newOne = new AdjustCache();
        newOne.filterProgress = filterProgress;
        newOne.textureOpacityProgress = textureOpacityProgress;
        newOne.effectLutProgress = effectLutProgress;
        newOne.starSizeProgress = starSizeProgress;
        newOne.starQuantityProgress = starQuantityProgress;
        newOne.hazyProgress = hazyProgress;
        newOne.stellarHueProgress = stellarHueProgress;
        newOne.stellarDensityProgress = stellarDensityProgress;
        newOne.stellarIntensityProgress = stellarIntensityProgress;
        newOne.stellarScaleProgress = stellarScaleProgress;

        return newOne;
    }

}
