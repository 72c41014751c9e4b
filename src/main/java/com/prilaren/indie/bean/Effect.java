/*
 * JSON-mapped description of one effect in a catalogue: id, file name, localized display name and
 * tag, cover image, free flag and a numeric type that selects which sub-effect object is relevant.
 * The adjustment queries switch on that type and delegate to the matching sub-effect, returning
 * false when it is absent, so type and populated sub-effect must agree for any adjustment to be
 * offered. hasHazyParams and getHazyHazyParams instead look across the star, kira and prequel
 * effects in that fixed order, whatever the type. Cover helpers build a local path under
 * ConfigManager.coversDir or ask ResourceCache for a URL.
 */
package com.prilaren.indie.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.prilaren.indie.billing.ConfigManager;
import com.prilaren.indie.billing.ResourceCache;

import java.io.File;
import java.util.Locale;

public class Effect {


    /**
     * Type codes read from the JSON type field; the query methods below switch on them.
     */
    public static final int TYPE_EFFECT = 0;
    public static final int TYPE_STAR = 1;
    public static final int TYPE_VIDEO = 2;
    public static final int TYPE_IEFFECT = 3;
    public static final int TYPE_IMG = 4;
    public static final int TYPE_STICKER = 5;
    public static final int TYPE_KIRA = 6;
    public static final int TYPE_PRISM = 7;

    public static final int TYPE_MULTI_LUT = 8;
    public static final int TYPE_MASHUP_S_V = 9;
    public static final int TYPE_PREQUEL = 10;
    public static final int TYPE_STELLAR = 11;

    @JsonProperty("id")
    public int id;

    @JsonProperty("fileName")
    public String fileName;

    @JsonProperty("displayName")
    public String displayName;

    @JsonProperty("displayName_zh")
    public String displayNameZh;

    /**
     * Defaults to -1, which matches no TYPE_ constant, so an entry whose JSON lacks a type gets
     * false from every type switch below.
     */
    @JsonProperty("type")
    public int type = -1;

    @JsonProperty("free")
    public boolean free;

    @JsonProperty("showImage")
    public String showImage;

    @JsonProperty("tag")
    public String tag;

    @JsonProperty("tag_zh")
    public String tagZh;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("effectLayer")
    public ViewEffect viewEffect;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("videoEffect")
    public VideoEffect videoEffect;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("starEffect")
    public StarEffect starEffect;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("kiraEffect")
    public KiraEffect kiraEffect;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("prismEffect")
    public PrismEffect prismEffect;

    @JsonProperty("prequelEffect")
    public PrequelEffect prequelEffect;

    @JsonProperty("stellarEffect")
    public StellarEffect stellarEffect;


    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("stickerEffect")
    public StickerEffect stickerEffect;


    @JsonIgnore
    public boolean newPublish;

    @JsonIgnore
    public String colorString = "#50000000";

    @JsonIgnore
    public boolean returnItem;

    /**
     * Compares only the language part of the default locale, so any Chinese locale, such as zh-TW
     * or zh-CN, gets displayNameZh, which is null if the JSON had no displayName_zh.
     */
    @JsonIgnore
    public String getDisplayName() {
        if (Locale.getDefault().getLanguage().equals(Locale.CHINESE.getLanguage())) {
            return displayNameZh;
        } else {
            return displayName;
        }
    }

    @JsonIgnore
    public String getTag() {
        if (Locale.getDefault().getLanguage().equals(Locale.CHINESE.getLanguage())) {
            return tagZh;
        } else {
            return tag;
        }
    }


    /**
     * Tests the same path that getSDCoverPath builds.
     */
    @JsonIgnore
    public boolean isCoverExistSD() {
        File file = new File(ConfigManager.coversDir, showImage);
        return file.exists();
    }


    @JsonIgnore
    public String getSDCoverPath() {
        File file = new File(ConfigManager.coversDir, showImage);
        return file.getPath();
    }


    @JsonIgnore
    public String getCoverUrl() {
        return ResourceCache.getInstance().getCoverUrl(showImage);
    }

    /**
     * Star, kira, prism, mashup and stellar effects count as adjustable whenever their sub-effect
     * exists, while video, image and sticker types ask their sub-effect's canAdjust; for
     * TYPE_MASHUP_S_V only videoEffect is checked. TYPE_EFFECT, TYPE_IEFFECT, TYPE_MULTI_LUT and
     * TYPE_PREQUEL give false here.
     */
    @JsonIgnore
    public boolean isCanAdjust() {
        if (type == TYPE_STAR && starEffect != null) {
            return true;
        }
        if (type == TYPE_VIDEO && videoEffect != null) {
            return videoEffect.canAdjust();
        }
        if (type == TYPE_IMG && viewEffect != null) {
            return viewEffect.canAdjust();
        }
        if (type == TYPE_STICKER && stickerEffect != null) {
            return stickerEffect.canAdjust();
        }
        if (type == TYPE_KIRA && kiraEffect != null) {
            return true;
        }
        if (type == TYPE_PRISM && prismEffect != null) {
            return true;
        }
        if (type == TYPE_MASHUP_S_V && videoEffect != null) {
            return true;
        }
        if (type == TYPE_STELLAR && stellarEffect!=null) {
            return true;
        }
        return false;
    }

    /**
     * Ignores type: returns true if any of the star, kira or prequel sub-effects has hazy
     * parameters, so an entry carrying several sub-effects can answer for one its type does not
     * select.
     */
    @JsonIgnore
    public boolean hasHazyParams() {
        if (starEffect != null) {
            if (starEffect.hasHazyParam()) {
                return true;
            }
        }
        if (kiraEffect != null) {
            if (kiraEffect.hasHazyParam()) {
                return true;
            }
        }
        if (prequelEffect != null){
            if (prequelEffect.hasHazyParam()){
                return true;
            }
        }

        return false;
    }
    /**
     * Checks the same three sub-effects in the same order as hasHazyParams and returns the first
     * match's values from its effectParams.getHazyParams for the given progress, or null when none
     * has them; for example, a starEffect without hazy parameters plus a kiraEffect with them
     * yields the kira values.
     */
    @JsonIgnore
    public float[] getHazyHazyParams(float progress){
        if (starEffect != null) {
            if (starEffect.hasHazyParam()) {
                return starEffect.effectParams.getHazyParams(progress);
            }
        }
        if (kiraEffect != null) {
            if (kiraEffect.hasHazyParam()) {
               return kiraEffect.effectParams.getHazyParams(progress);
            }
        }
        if (prequelEffect != null){
            if (prequelEffect.hasHazyParam()){
                return prequelEffect.effectParams.getHazyParams(progress);
            }
        }
        return null;
    }

    /**
     * TYPE_MASHUP_S_V is the one case that combines two sub-effects: true if either the video or
     * the sticker part has an adjustable LUT. TYPE_MULTI_LUT is not listed and falls to the
     * default false.
     */
    @JsonIgnore
    public boolean canAdjustLut() {
        switch (type) {
            case TYPE_VIDEO:
                return videoEffect != null && videoEffect.hasCanAdjustLut();
            case TYPE_IMG:
                return viewEffect != null && viewEffect.hasCanAdjustLut();
            case TYPE_STAR:
                return starEffect != null && starEffect.hasCanAdjustLut();
            case TYPE_KIRA:
                return kiraEffect != null && kiraEffect.hasCanAdjustLut();
            case TYPE_PRISM:
                return prismEffect != null && prismEffect.hasCanAdjustLut();
            case TYPE_MASHUP_S_V:
                return (videoEffect != null && videoEffect.hasCanAdjustLut()) || (stickerEffect != null && stickerEffect.hasCanAdjustLut());
            case TYPE_STICKER:
                return stickerEffect != null && stickerEffect.hasCanAdjustLut();
            case TYPE_PREQUEL:
                return prequelEffect != null && prequelEffect.hasCanAdjustLut();
            case TYPE_STELLAR:
                return stellarEffect!=null && stellarEffect.hasCanAdjustLut();
            default:
                return false;
        }
    }

    /**
     * Same dispatch as canAdjustLut, asking each sub-effect for an adjustable blend texture;
     * TYPE_MULTI_LUT is listed explicitly but returns false like the default.
     */
    @JsonIgnore
    public boolean canAdjustTexture() {
        switch (type) {
            case TYPE_VIDEO:
                return videoEffect != null && videoEffect.hasCanAdjustTexture();
            case TYPE_IMG:
                return viewEffect != null && viewEffect.hasCanAdjustTexture();
            case TYPE_STAR:
                return starEffect != null && starEffect.hasCanAdjustTexture();
            case TYPE_KIRA:
                return kiraEffect != null && kiraEffect.hasCanAdjustTexture();
            case TYPE_PRISM:
                return prismEffect != null && prismEffect.hasCanAdjustTexture();
            case TYPE_MASHUP_S_V:
                return (videoEffect != null && videoEffect.hasCanAdjustTexture()) || (stickerEffect != null && stickerEffect.hasCanAdjustTexture());
            case TYPE_STICKER:
                return stickerEffect != null && stickerEffect.hasCanAdjustTexture();
            case TYPE_MULTI_LUT:
                return false;
                case TYPE_PREQUEL:
                return prequelEffect != null && prequelEffect.hasCanAdjustTexture();
            case TYPE_STELLAR:
                return stellarEffect!=null && stellarEffect.hasCanAdjustTexture();
            default:
                return false;
        }
    }

    /**
     * Unlike hasHazyParams, this looks only at the sub-effect the type selects, so a star-typed
     * entry whose hazy parameters sit only on its kiraEffect gives false here.
     */
    @JsonIgnore
    public boolean canAdjustHazy() {
        switch (type) {
            case TYPE_VIDEO:
                return videoEffect != null && videoEffect.canAdjustHazy();
            case TYPE_IMG:
                return viewEffect != null && viewEffect.canAdjustHazy();
            case TYPE_STAR:
                return starEffect != null && starEffect.canAdjustHazy();
            case TYPE_KIRA:
                return kiraEffect != null && kiraEffect.canAdjustHazy();
            case TYPE_PRISM:
                return prismEffect != null && prismEffect.canAdjustHazy();
            case TYPE_STICKER:
                return stickerEffect != null && stickerEffect.canAdjustHazy();
            case TYPE_MASHUP_S_V:
                return (videoEffect != null && videoEffect.canAdjustHazy()) || (stickerEffect != null && stickerEffect.canAdjustHazy());
            case TYPE_PREQUEL:
                return prequelEffect!=null && prequelEffect.canAdjustHazy();
            case TYPE_STELLAR:
                return stellarEffect != null && stellarEffect.canAdjustHazy();
            default:
                return false;
        }
    }

    /**
     * Only star effects offer a size setting, and only when starEffect is present.
     */
    @JsonIgnore
    public boolean canAdjustStarSize(){
        switch (type) {

            case Effect.TYPE_STAR:
                return starEffect != null ;
        }
        return false;
    }

    /**
     * Star and kira effects both offer a quantity setting, each only when its own sub-effect is
     * present.
     */
    @JsonIgnore
    public boolean canAdjustStarQuantity(){
        switch (type) {

            case Effect.TYPE_STAR:
                return starEffect != null ;
            case Effect.TYPE_KIRA:
                return kiraEffect != null;
        }
        return false;
    }

    /**
     * True only for TYPE_STELLAR with a stellarEffect present.
     */
    @JsonIgnore
    public boolean canAdjustStellar(){
        switch (type){
            case Effect.TYPE_STELLAR:
                return stellarEffect!=null;
        }
        return false;
    }
}
