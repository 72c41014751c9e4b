/*
 * Integer version numbers for the app's configuration sets (filters, effects, categories, CPU
 * level, prices and rating), mapped by Jackson from one JSON object. Each field has its own key.
 * Every field is a primitive int, so a key missing from the JSON leaves its field at 0. The
 * explicit JsonProperty names fix the JSON keys, so renaming a field here does not change what it
 * reads.
 */
package com.prilaren.indie.bean;

import com.fasterxml.jackson.annotation.JsonProperty;

public class VersionConfig {
    //滤镜信息版本号
    @JsonProperty(("filterVersion"))
    public int filterVersion;
    @JsonProperty(("trendingFilterEditVersion"))
    public int trendingFilterEditVersion;
    //走势主页滤镜版本号
    @JsonProperty(("trendingFilterMainVersion"))
    public int trendingFilterMainVersion;
    //videoEffects版本号
    @JsonProperty(("videoEffectVersion"))
    public int videoEffectVersion;
    //imageEffect版本号
    @JsonProperty(("imageEffectVersion"))
    public int imageEffectVersion;
    //filtersCategory版本号
    @JsonProperty(("filtersCategoryVersion"))
    public int filtersCategoryVersion;
    //cpuLevel版本号
    @JsonProperty(("cpuLevelVersion"))
    public int cpuLevelVersion;
    //effect的category的版本号
    @JsonProperty(("effectsCategoryVersion"))
    public int effectsCategoryVersion;
    //StarEffect版本号
    @JsonProperty(("starEffectVersion"))
    public int starEffectVersion;
    //Prequel特效版本号
    @JsonProperty(("prequelEffectVersion"))
    public int prequelEffectVersion;
    //kira特效版本号
    @JsonProperty(("kiraEffectVersion"))
    public int kiraEffectVersion;
    //价格配置版本号
    @JsonProperty(("priceVersion"))
    public int priceVersion;
    //ratingConfig配置版本号
    @JsonProperty(("rateVersion"))
    public int rateVersion;
    //shaderEffect版本号
    @JsonProperty(("shaderEffectVersion"))
    public int shaderEffectVersion;
    //StickerEffect版本号
    @JsonProperty(("stickerEffectVersion"))
    public int stickerEffectVersion;
    //TrendingEffect版本号
    @JsonProperty(("trendingEffectVersion"))
    public int trendingEffectVersion;
    //PrismEffect版本号
    @JsonProperty(("prismEffectVersion"))
    public int prismEffectVersion;
    @JsonProperty(("newResConfigVersion"))
    public int newResConfigVersion;
}
