/*
 * Lists the ten adjustable settings, one per progress field in AdjustCache.
 */
package com.prilaren.indie.bean;

public enum AdjustTypeEnum {
    FILTER, EFFECT_LUT, TEXTURE_OPACITY, STAR_SIZE, STAR_QUANTITY,HAZY ,STELLAR_DENSITY,STELLAR_INTENSITY,STELLAR_SCALE,STELLAR_HUE}
