/*
 * Keeps the app's JSON configuration files (effects, filters, their categories, price, rating,
 * subscription info, CPU level) in a "config" directory under internal storage, and falls back to
 * the copies bundled in assets whenever a local file is absent or unreadable. A per-config integer
 * version is stored in the "config_version" SharedPreferences. initialize() creates the
 * directories, copies bundled assets over local files whose bundled version is newer, and loads
 * the price and rating configs. It then fetches a remote version config and downloads each config
 * whose remote version exceeds the stored one, recording the new version only once that download
 * succeeds. The public getters re-read the local file or asset on each call, except the few
 * configs cached in fields.
 */
package com.prilaren.indie.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.core.type.TypeReference;
import com.prilaren.cdn.CdnManager;
import com.prilaren.indie.App;
import com.prilaren.indie.bean.AnimTextBean;
import com.prilaren.indie.bean.AnimTextColor;
import com.prilaren.indie.bean.AnimTextFont;
import com.prilaren.indie.bean.CPUConfig;
import com.prilaren.indie.bean.Category;
import com.prilaren.indie.bean.Effect;
import com.prilaren.indie.bean.Filter;
import com.prilaren.indie.bean.IgnoreBug;
import com.prilaren.indie.bean.LibMusic;
import com.prilaren.indie.bean.LibMusicCategory;
import com.prilaren.indie.bean.LibMusicConfig;
import com.prilaren.indie.bean.PhoneModel;
import com.prilaren.indie.bean.PopRatingConfig;
import com.prilaren.indie.bean.PriceConfig;
import com.prilaren.indie.bean.RatingConfig;
import com.prilaren.indie.bean.SubInfo;
import com.prilaren.indie.bean.VersionConfig;
import com.prilaren.indie.util.AssetUtils;
import com.prilaren.indie.util.download.DownloadManager;
import com.prilaren.indie.util.download.DownloadState;
import com.prilaren.indie.util.LanguageUtil;
import com.prilaren.indie.util.http.HttpRequester;
import com.prilaren.indie.util.http.resposeBean.ResponseBean;
import com.prilaren.indie.util.UrlUtil;
import com.prilaren.utils.FileUtil2;
import com.prilaren.utils.JsonUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Single shared instance. Its state is the cached config objects, the retry counters and the
 * version preferences; network callbacks write the rating, pop rating, price and ignore-bug
 * fields, and the public getters read them.
 */
public class ConfigManager {

    private static final String TAG = "ConfigManager";

    // config目录下的文件
    public static File configDir = new File(App.appContext.getFilesDir(), "config");
    /**
     * Every static path here is built from App.appContext.getFilesDir() while the class
     * initializes, so App.appContext must already be set before ConfigManager is first referenced,
     * or class loading fails.
     */
    public static File filtersConfigFile = new File(configDir, "filters_config.json");
    public static File trendingFiltersMainFile = new File(configDir, "trending_filters_main.json");
    public static File trendingFiltersEditFile = new File(configDir, "trending_filters_edit.json");
    public static File shaderEffectsFile = new File(configDir, "shader_effects.json");
    public static File starEffectsFile = new File(configDir, "star_effects.json");
    public static File kiraEffectsFile = new File(configDir, "kira_effects.json");
    public static File videoEffectsFile = new File(configDir, "video_effects.json");
    public static File trendingEffectsFile = new File(configDir, "trending_effects.json");
    public static File imagesEffectsFile = new File(configDir, "images_effects.json");
    public static File stickerEffectsFile = new File(configDir, "sticker_effects.json");
    public static File prismEffectsFile = new File(configDir, "prism_effects.json");
    public static File prequelEffectsFile = new File(configDir, "prequel_effects.json");

    /**
     * Category files list group tags; getEffectCategories and getFilterCategories fill each
     * category with the effects or filters whose tag matches.
     */
    public static File effectsCategoryFile = new File(configDir, "effects_category.json");
    public static File filtersCategoryFile = new File(configDir, "filters_category.json");
    /**
     * The asset directories are copied into these folders by copyAssetResources, and
     * ensureDirectories creates them beforehand.
     */
    public static File coversDir = new File(App.appContext.getFilesDir(), "covers");
    public static File videoEffectsDir = new File(App.appContext.getFilesDir(), "effects/video");
    public static File imagesEffectsDir = new File(App.appContext.getFilesDir(), "effects/images_v2");
    public static File effectFontDir = new File(App.appContext.getFilesDir(), "effects/font");
    public static File filtersDir = new File(App.appContext.getFilesDir(), "filters_v2");
    public static File musicsDir = new File(App.appContext.getFilesDir(), "musics");
    /**
     * The one file in this group written from a caller's data rather than from assets or the
     * network, through saveFavoriteMusics.
     */
    private static File favoritesMusicsFile = new File(musicsDir, "favorites_musics.json");

    /**
     * textDir receives the whole "text" asset folder; textFontsDir is created under it by
     * ensureDirectories.
     */
    public static File textDir = new File(App.appContext.getFilesDir(), "text");
    public static File textFontsDir = new File(textDir, "fonts");

    /**
     * Holds one int per config under keys such as "filter_version". A missing key reads as 0, so
     * on a fresh install any bundled or remote version of 1 or more counts as newer.
     */
    private SharedPreferences versionPrefs;
    private SharedPreferences.Editor versionPrefsEditor;
    /**
     * Set true only inside downloadRatingConfig, which runs only after the remote version config
     * arrives, so it stays false for the whole session when that request fails; isInPopList checks
     * it.
     */
    private boolean versionChecked;

    /**
     * Caches the bundled asset version config from getVersionConfig; the remote VersionConfig is
     * never stored here and is passed as a parameter through the download chain instead.
     */
    private VersionConfig versionConfig;
    private RatingConfig ratingConfig;
    private PopRatingConfig popRatingConfig;
    private PriceConfig priceConfig;
    /**
     * Stays null until the remote ignore-bug request succeeds; there is no local file or asset
     * fallback for it.
     */
    private IgnoreBug ignoreBug;

    /**
     * Attempt counters for the async retries. Rating and pop rating compare with post-increment
     * against 3, so values 0, 1 and 2 each allow a retry: three retries, four attempts in all.
     * Price compares against 2: two retries. Sub info counts down from 2 with pre-decrement, so 2
     * becomes 1 (retry) and then 0 (stop): one retry.
     */
    private int rateRetryCount = 0;
    private int popRetryCount = 0;
    private int priceRetryCount = 0;
    private int subInfoRetryCount = 2;

    /**
     * Holder idiom: the JVM creates INSTANCE when getInstance first touches SingletonHolder, and
     * class initialization makes that creation happen once even with concurrent first calls.
     */
    private static class SingletonHolder {
        private final static ConfigManager INSTANCE = new ConfigManager();
    }

    public static ConfigManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Order matters. Directories must exist before assets are copied into them. copyAssetResources
     * also runs updateLocalConfigs, which refreshes the config files that the three load calls
     * then read. The network check comes last because its results only overwrite what the local
     * loads already provided.
     */
    public void initialize() {
        initPreferences();
        ensureDirectories();
        copyAssetResources();

        // Loading from disk or assets first gives the getters usable values even when the network
        // requests below fail.
        loadPriceConfig();
        loadPopRatingConfig();
        loadRatingConfig();

        // Starts the remote chain: version config, then per-config downloads, rating and price
        // (see downloadNetConfigs).
        checkNetVersionConfig();
        NewResources.init();
        downloadIgnoreBug();
    }

    /**
     * mkdirs also creates missing parents, such as "effects" for the two effect directories; its
     * boolean result is ignored.
     */
    private void ensureDirectories() {
        if (!configDir.exists()) {
            configDir.mkdirs();
        }
        if (!videoEffectsDir.exists()) {
            videoEffectsDir.mkdirs();
        }
        if (!imagesEffectsDir.exists()) {
            imagesEffectsDir.mkdirs();
        }
        if (!musicsDir.exists()) {
            musicsDir.mkdirs();
        }
        if (!filtersDir.exists()) {
            filtersDir.mkdirs();
        }
        if (!coversDir.exists()) {
            coversDir.mkdirs();
        }
        if (!textFontsDir.exists()) {
            textFontsDir.mkdirs();
        }
    }

    // ============ 版本配置和版本检查 ============
    private synchronized void initPreferences() {
        // The early return keeps a single editor for the life of the instance. synchronized stops
        // two concurrent first callers from each creating one.
        if (versionPrefs != null && versionPrefsEditor != null) {
            return;
        }
        // MODE_PRIVATE keeps these version numbers readable only by this app.
        versionPrefs = App.appContext.getSharedPreferences("config_version", Context.MODE_PRIVATE);
        versionPrefsEditor = versionPrefs.edit();
    }

    /**
     * versionChecked is set before the version test, so it becomes true even when nothing is
     * downloaded. Pop rating has no version key of its own: it is fetched only when the remote
     * rateVersion exceeds the stored "rate_version". For example, stored 2 and remote 3 download
     * both; stored 3 and remote 3 download neither.
     */
    private void downloadRatingConfig(VersionConfig vc) {
        versionChecked = true;
        // 评星配置检查版本
        int localVersion = getVersion("rate_version");
        if (vc == null || localVersion >= vc.rateVersion) {
            return;
        }
        // 普通评星配置
        downloadPopRatingConfig();

        // The resolved URL goes through UrlUtil.addCacheBuster before the request.
        // checkNetVersionConfig does not make that call.
        String ratingUrl = CdnManager.getInstance().resolveResourceUrl(true, "config_mixal_130/rating_config.json");
        ratingUrl = UrlUtil.addCacheBuster(ratingUrl);
        HttpRequester.request(ratingUrl, RatingConfig.class, new HttpRequester.ResultCallback<RatingConfig>() {
            @Override
            public void onError(ResponseBean error) {
                Log.e(TAG, "激励评星配置下载失败");
                // Each retry re-enters this method with the same vc, so the version test runs
                // again and downloadPopRatingConfig is started again on every retry.
                if (rateRetryCount++ < 3) {
                    downloadRatingConfig(vc);
                }
            }

            @Override
            public void onSuccess(RatingConfig rc) {
                if (rc == null) return;

                // The in-memory field is replaced before the file write. If the write throws,
                // getRate already uses the new value, but the next launch reads the old file or
                // asset, and the completion log is skipped.
                ratingConfig = rc;
                try {
                    // Same path that loadRatingConfig reads on the next start.
                    File localRatingFile = new File(configDir, "rating_config.json");
                    FileUtil2.writeFile(rc.toJsonString(), localRatingFile.getPath());
                } catch (Exception e) {
                    return;
                }
                Log.i(TAG, "激励评星配置下载完成，rate=" + rc.rate + " version=" + rc.version);
            }
        });
    }

    /**
     * Reads the local file if present, or the bundled asset when the file is missing or empty,
     * then parses it. Any exception only prints the trace and leaves ratingConfig as it was (null
     * at first start), so getRate returns 0.
     */
    private void loadRatingConfig() {
        try {
            File ratingFile = new File(configDir, "rating_config.json");
            String ratingText = null;
            if (ratingFile.exists()) ratingText = FileUtil2.readFile(ratingFile.getPath());
            ratingText = TextUtils.isEmpty(ratingText) ? AssetUtils.readAssetAsString("config/rating_config.json") : ratingText;
            ratingConfig = JsonUtil.fromJson(ratingText, new TypeReference<RatingConfig>() {});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A config applies only when its version is at least the value of
     * LanguageUtil.getVersionCode(). For example, with that value 130, a config with version 129
     * gives 0 and one with version 130 and rate 4 gives 4.
     */
    public int getRate() {
        if (ratingConfig == null || ratingConfig.version < LanguageUtil.getVersionCode()) {
            return 0;
        }

        return ratingConfig.rate;
    }

    public boolean isVersionChecked() {
        return versionChecked;
    }

    /**
     * The downloaded pop rating config is kept only in memory and is not written to
     * pop_rating_config.json here, so the next launch's loadPopRatingConfig again reads whatever
     * local file or asset exists.
     */
    private void downloadPopRatingConfig() {
        String url = CdnManager.getInstance().resolveResourceUrl(true, "config_mixal_130/pop_rating_config.json");
        url = UrlUtil.addCacheBuster(url);
        HttpRequester.request(url, PopRatingConfig.class, new HttpRequester.ResultCallback<PopRatingConfig>() {
            @Override
            public void onError(ResponseBean error) {
                Log.e(TAG, "普通评星配置下载失败");
                // Post-increment against 3: three retries after the first attempt, shared across
                // every call in the process.
                if (popRetryCount++ < 3) {
                    downloadPopRatingConfig();
                }
            }

            @Override
            public void onSuccess(PopRatingConfig prc) {
                if (prc == null) return;

                popRatingConfig = prc;
                Log.i(TAG, "普通评星配置下载完成，rate=" + prc.rate + " version=" + prc.version);
            }
        });
    }

    /**
     * Same file-then-asset fallback as loadRatingConfig; a failure leaves popRatingConfig
     * unchanged.
     */
    private void loadPopRatingConfig() {
        try {
            File popRatingFile = new File(configDir, "pop_rating_config.json");
            String popRatingText = null;
            if (popRatingFile.exists()) popRatingText = FileUtil2.readFile(popRatingFile.getPath());
            popRatingText = TextUtils.isEmpty(popRatingText) ? AssetUtils.readAssetAsString("config/pop_rating_config.json") : popRatingText;
            popRatingConfig = JsonUtil.fromJson(popRatingText, new TypeReference<PopRatingConfig>() {});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Three gates come before the list scan: the config must exist, its version must be at least
     * LanguageUtil.getVersionCode(), and the remote version check must have run this session. For
     * example, with popList [2, 5] and the gates passed, from = 5 gives true and from = 3 gives
     * false.
     */
    public boolean isInPopList(int from) {
        if (popRatingConfig == null || popRatingConfig.version < LanguageUtil.getVersionCode()) {
            return false;
        }
        if (popRatingConfig.popList == null || !versionChecked) {
            return false;
        }

        for (Integer integer : popRatingConfig.popList) {
            // Comparing an Integer with an int unboxes it, so values are compared rather than
            // object identity.
            if (integer == from) {
                return true;
            }
        }

        return false;
    }

    /**
     * Gated by "price_version" against the remote priceVersion. The subscription info download
     * starts alongside and has no version key of its own.
     */
    private void downloadPriceConfig(VersionConfig vc) {
        // 价格配置检查版本
        int localVersion = getVersion("price_version");
        if (vc == null || localVersion >= vc.priceVersion) {
            return;
        }
        // 订阅信息
        downloadSubInfo();

        String priceUrl = CdnManager.getInstance().resolveResourceUrl(true, "config_mixal_130/price_config.json");
        priceUrl = UrlUtil.addCacheBuster(priceUrl);
        HttpRequester.request(priceUrl, PriceConfig.class, new HttpRequester.ResultCallback<PriceConfig>() {
            @Override
            public void onError(ResponseBean error) {
                Log.e(TAG, "价格配置下载失败");
                // Post-increment against 2: two retries, three attempts in all; each retry repeats
                // the version test and starts another sub info download.
                if (priceRetryCount++ < 2) {
                    downloadPriceConfig(vc);
                }
            }

            @Override
            public void onSuccess(PriceConfig pc) {
                if (pc == null) return;

                priceConfig = pc;
                File priceConfigFile = new File(configDir, "price_config.json");
                // The old file is removed before writing, so a failed write leaves no local price
                // file, and loadPriceConfig falls back to the asset next time.
                if (priceConfigFile.exists()) {
                    priceConfigFile.delete();
                }
                try {
                    FileUtil2.writeFile(JsonUtil.toJson(priceConfig), priceConfigFile.getPath());
                    // The version is recorded only after writeFile returns without throwing. If
                    // the write fails, the stored version stays lower and the next launch
                    // downloads the price config again.
                    setVersion("price_version", vc.priceVersion);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.i(TAG, "价格配置下载完成");
            }
        });
    }

    /**
     * Local file first, asset when the file is absent or empty. On failure priceConfig keeps its
     * previous value.
     */
    private void loadPriceConfig() {
        try {
            File priceConfigFile = new File(configDir, "price_config.json");
            String priceText = null;
            if (priceConfigFile.exists()) priceText = FileUtil2.readFile(priceConfigFile.getPath());
            priceText = TextUtils.isEmpty(priceText) ? AssetUtils.readAssetAsString("config/price_config.json") : priceText;
            priceConfig = JsonUtil.fromJson(priceText, new TypeReference<PriceConfig>() {});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Retries the load on each call while the field is null. It can still return null when both
     * the file and the asset fail to parse.
     */
    public PriceConfig getPriceConfig() {
        if (priceConfig == null) {
            loadPriceConfig();
        }
        return priceConfig;
    }

    /**
     * The body is requested as a plain Object and written back with JsonUtil.toJson, so no SubInfo
     * schema is checked at download time; typed parsing happens only in getSubInfoList.
     */
    private void downloadSubInfo() {
        String url = CdnManager.getInstance().resolveResourceUrl(true, "config_mixal_130/sub_info.json");
        url = UrlUtil.addCacheBuster(url);
        HttpRequester.request(url, Object.class, new HttpRequester.ResultCallback<Object>() {
            @Override
            public void onError(ResponseBean error) {
                Log.e(TAG, "订阅信息配置下载失败");
                // Pre-decrement from 2 allows exactly one retry for the whole process.
                if (--subInfoRetryCount > 0) {
                    downloadSubInfo();
                }
            }

            @Override
            public void onSuccess(Object data) {
                if (data == null) return;

                File subInfoFile = new File(configDir, "sub_info.json");
                if (subInfoFile.exists()) {
                    subInfoFile.delete();
                }
                // No version is recorded for sub info; whether it is fetched again depends only on
                // "price_version" in downloadPriceConfig.
                FileUtil2.writeFile(JsonUtil.toJson(data), subInfoFile.getPath());
                Log.i(TAG, "订阅信息配置下载完成");
            }
        });
    }

    /**
     * Parsed fresh from the local file or asset on every call, with nothing cached. Returns null
     * when parsing throws.
     */
    public List<SubInfo> getSubInfoList() {
        List<SubInfo> subInfoList = null;
        try {
            File subInfoFile = new File(configDir, "sub_info.json");
            String subInfoText = null;
            if (subInfoFile.exists()) subInfoText = FileUtil2.readFile(subInfoFile.getPath());
            subInfoText = TextUtils.isEmpty(subInfoText) ? AssetUtils.readAssetAsString("config/sub_info.json") : subInfoText;
            subInfoList = JsonUtil.fromJson(subInfoText, new TypeReference<List<SubInfo>>() {});
        } catch (Exception e) {
            e.printStackTrace();
        }

        return subInfoList;
    }

    /**
     * A single attempt with no retry, no persistence and no logging on error.
     */
    private void downloadIgnoreBug() {
        String url = CdnManager.getInstance().resolveResourceUrl(true, "config_mixal_130/ignore_bug.json");
        url = UrlUtil.addCacheBuster(url);
        HttpRequester.request(url, IgnoreBug.class, new HttpRequester.ResultCallback<IgnoreBug>() {
            @Override
            public void onError(ResponseBean error) {
            }

            @Override
            public void onSuccess(IgnoreBug ib) {
                ignoreBug = ib;
            }
        });
    }

    public IgnoreBug getIgnoreBug() {
        return ignoreBug;
    }

    /**
     * The version flags compare the bundled asset version config, not the remote one, with the
     * stored versions. After updateLocalConfigs they are normally false, so the local files
     * (possibly newer downloads) are read. The last argument tags entries whose type is -1 with a
     * per-source number.
     */
    public List<Effect> getEffects() {
        VersionConfig vc = getVersionConfig();

        List<Effect> shaderEffects = loadEffects(shaderEffectsFile.getPath(), "config/shader_effects.json", vc.shaderEffectVersion > getVersion("shader_version"),0);
        List<Effect> starEffects = loadEffects(starEffectsFile.getPath(), "config/star_effects.json", vc.starEffectVersion > getVersion("star_version"), 1);
        List<Effect> videoEffects = loadEffects(videoEffectsFile.getPath(), "config/video_effects.json", vc.videoEffectVersion > getVersion("video_version"), 2);
        List<Effect> imagesEffects = loadEffects(imagesEffectsFile.getPath(), "config/images_effects.json", vc.imageEffectVersion > getVersion("image_version"), 4);
        List<Effect> trendingEffects = loadEffects(trendingEffectsFile.getPath(), "config/trending_effects.json", vc.trendingEffectVersion > getVersion("trending_version"), -1);
        List<Effect> stickerEffects = loadEffects(stickerEffectsFile.getPath(), "config/sticker_effects.json", vc.stickerEffectVersion > getVersion("sticker_version"), 5);
        List<Effect> kiraEffects = loadEffects(kiraEffectsFile.getPath(), "config/kira_effects.json", vc.kiraEffectVersion > getVersion("kira_version"), 6);
        List<Effect> prismEffects = loadEffects(prismEffectsFile.getPath(), "config/prism_effects.json", vc.prismEffectVersion > getVersion("prism_version"), 7);
        List<Effect> prequelEffects = loadEffects(prequelEffectsFile.getPath(), "config/prequel_effects.json", vc.prequelEffectVersion > getVersion("prequel_version"), 10);

        // The trending list becomes the result, followed by images, prism, prequel, kira, star,
        // shader, video and sticker effects in that order. Each loadEffects call returns a newly
        // parsed or newly created list, so appending to it touches nothing shared.
        trendingEffects.addAll(imagesEffects);
        trendingEffects.addAll(prismEffects);
        trendingEffects.addAll(prequelEffects);
        trendingEffects.addAll(kiraEffects);
        trendingEffects.addAll(starEffects);
        trendingEffects.addAll(shaderEffects);
        trendingEffects.addAll(videoEffects);
        trendingEffects.addAll(stickerEffects);
        return trendingEffects;
    }

    /**
     * When needUpdateToLocal is true the local file is skipped and the asset is read directly.
     * Otherwise only a null text falls back to the asset; an empty but non-null text is passed to
     * the parser. Any exception yields an empty, mutable list, so the addAll calls in getEffects
     * still work.
     */
    private List<Effect> loadEffects(String path, String assetsPath, boolean needUpdateToLocal, int type) {
        try {
            String effectsText = null;
            if (!needUpdateToLocal) effectsText = FileUtil2.readFile(path);
            effectsText = effectsText==null ? AssetUtils.readAssetAsString(assetsPath) : effectsText;

            List<Effect> effects = JsonUtil.fromJson(effectsText, new TypeReference<List<Effect>>() {});
            for (Effect effect : effects) {
                // Only entries without their own type get the caller's value. For example, with
                // type 1, an entry parsed with type -1 becomes 1, and one parsed with type 3 stays
                // 3. The trending source passes -1, so its untyped entries keep -1.
                if (effect.type == -1) {
                    effect.type = type;
                }
            }
            return effects;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ArrayList<>(1);
    }

    /**
     * The category file falls back to the asset when empty. Each category's groups are tag
     * strings, and every effect whose tag equals one is appended. Items follow group order, then
     * effect order. For example, groups ["a", "b"] with effects tagged b, a, a give the two "a"
     * effects first, then the "b" one. An effect matching several listed tags is added once per
     * match.
     */
    public List<Category<Effect>> getEffectCategories() {
        try {
            String effectsCategoryText = FileUtil2.readFile(effectsCategoryFile.getPath());
            effectsCategoryText = TextUtils.isEmpty(effectsCategoryText) ? AssetUtils.readAssetAsString("config/effects_category.json") : effectsCategoryText;
            List<Category<Effect>> categories = JsonUtil.fromJson(effectsCategoryText, new TypeReference<List<Category<Effect>>>() {});

            List<Effect> effects = getEffects();
            for (Category<Effect> category : categories) {
                // Categories with no groups are still returned, just without items.
                if (category.groups == null) continue;

                for (String s : category.groups) {
                    for (Effect effect : effects) {
                        if (s.equals(effect.tag)) {
                            category.addGroupItem(effect);
                        }
                    }
                }
            }
            return categories;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ArrayList<>(1);
    }

    /**
     * The trending filters for the chosen tab come first, followed by the full filter list, so a
     * filter present in both appears twice.
     */
    public List<Filter> getFilters(boolean isMainTab) {
        List<Filter> filtersConfig = loadFilters(filtersConfigFile.getPath(), "config/filters_config.json");
        List<Filter> trendingFilters;
        if (isMainTab) {
            trendingFilters = loadFilters(trendingFiltersMainFile.getPath(), "config/trending_filters_main.json");
        } else {
            trendingFilters = loadFilters(trendingFiltersEditFile.getPath(), "config/trending_filters_edit.json");
        }

        trendingFilters.addAll(filtersConfig);
        return trendingFilters;
    }

    /**
     * Unlike loadEffects, an empty text also falls back to the asset. Failures return an empty
     * list.
     */
    private List<Filter> loadFilters(String path, String assetsPath) {
        try {
            String filtersText = FileUtil2.readFile(path);
            filtersText = TextUtils.isEmpty(filtersText) ? AssetUtils.readAssetAsString(assetsPath) : filtersText;
            return JsonUtil.fromJson(filtersText, new TypeReference<List<Filter>>() {});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ArrayList<>(0);
    }

    /**
     * Only a null file text falls back to the asset here; an empty one goes to the parser and, if
     * that throws, the method returns an empty list.
     */
    public List<Category<Filter>> getFilterCategories(boolean isMainTab) {
        try {
            String filterCategoryText = FileUtil2.readFile(filtersCategoryFile.getPath());
            filterCategoryText = filterCategoryText==null ? AssetUtils.readAssetAsString("config/filters_category.json") : filterCategoryText;
            List<Category<Filter>> categories = JsonUtil.fromJson(filterCategoryText, new TypeReference<List<Category<Filter>>>() {});

            List<Filter> filters = getFilters(isMainTab);
            for (Category<Filter> category : categories) {
                // The null check comes before the all flag, so a category marked all but without
                // groups is skipped and stays empty.
                if (category.groups == null) continue;

                if (category.all) {
                    // An all category receives every filter from getFilters, trending duplicates
                    // included, in list order.
                    category.addAllGroupItem(filters);
                } else {
                    for (String s : category.groups) {
                        for (Filter f : filters) {
                            if (s.equals(f.tag)) {
                                category.addGroupItem(f);
                            }
                        }
                    }
                }
            }
            return categories;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ArrayList<>(1);
    }

    public String getVideoEffectsPath() {
        return videoEffectsDir.getPath();
    }

    /**
     * Read only from assets, never from the network or local files. Each music gets its category
     * name in originalCategory. Only IOException is caught; other runtime exceptions from the
     * parsed data reach the caller.
     */
    public List<LibMusicCategory> getLibMusicCategories() {
        String jsonText = AssetUtils.readAssetAsString("config/library_musics.json");
        if (jsonText == null || jsonText.trim().length() == 0) {
            return new ArrayList<>();
        }
        try {
            LibMusicConfig libMusicConfig = JsonUtil.fromJson(jsonText, new TypeReference<LibMusicConfig>() {});
            for (LibMusicCategory libMusicCategory : libMusicConfig.libMusicCategories) {
                for (LibMusic libMusic : libMusicCategory.musics) {
                    libMusic.originalCategory = libMusicCategory.category;
                }
            }
            return libMusicConfig.libMusicCategories;
        } catch (IOException e) {
            e.printStackTrace();
            return new ArrayList<>(0);
        }
    }

    /**
     * Returns null, not an empty category, when the file is missing, blank or fails to parse, so
     * callers must handle null.
     */
    public LibMusicCategory getFavoriteMusics() {
        String jsonText = FileUtil2.readFile(favoritesMusicsFile.getPath());
        if (jsonText == null || jsonText.trim().length() == 0) {
            return null;
        }
        try {
            return JsonUtil.fromJson(jsonText, new TypeReference<LibMusicCategory>() {});
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Overwrites the whole favorites file with the given category. A null argument leaves the
     * existing file untouched.
     */
    public void saveFavoriteMusics(LibMusicCategory category) {
        if (category == null) {
            return;
        }

        try {
            FileUtil2.writeFile(JsonUtil.toJson(category), favoritesMusicsFile.getPath());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asset only. Blank text or any exception yields an empty list.
     */
    public List<PhoneModel> getPhoneModels() {
        try {
            String jsonText = AssetUtils.readAssetAsString("config/samsungJSeriesModelList.json");
            if (jsonText == null || jsonText.trim().length() == 0) {
                return new ArrayList<>(1);
            }

            return JsonUtil.fromJson(jsonText, new TypeReference<List<PhoneModel>>() {});
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new ArrayList<>(1);
    }

    /**
     * Asset only; only IOException is caught, and both the blank and the parse-failure cases
     * return an empty list.
     */
    public List<AnimTextFont> getAnimTextFonts() {
        String jsonText = AssetUtils.readAssetAsString("config/animtext_fonts.json");
        if (jsonText == null || jsonText.trim().length() == 0) {
            return new ArrayList<>(1);
        }
        try {
            return JsonUtil.fromJson(jsonText, new TypeReference<List<AnimTextFont>>() {});
        } catch (IOException e) {
            e.printStackTrace();
            return new ArrayList<>(1);
        }
    }

    /**
     * Asset only; any exception during parsing yields an empty list.
     */
    public List<AnimTextColor> getAnimTextColors() {
        String jsonText = AssetUtils.readAssetAsString("config/animtext_colors.json");
        if (jsonText == null || jsonText.trim().length() == 0) {
            return new ArrayList<>(1);
        }

        try {
            return JsonUtil.fromJson(jsonText, new TypeReference<List<AnimTextColor>>() {});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ArrayList<>(1);
    }

    /**
     * Same asset-only pattern as the colors: blank or unparsable text yields an empty list.
     */
    public List<AnimTextBean> getAnimTextBeans() {
        String jsonText = AssetUtils.readAssetAsString("config/animtext_beans.json");
        if (jsonText == null || jsonText.trim().length() == 0) {
            return new ArrayList<>(1);
        }

        try {
            return JsonUtil.fromJson(jsonText, new TypeReference<List<AnimTextBean>>() {});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ArrayList<>(1);
    }

    /**
     * The image, star and sticker assets are all copied into imagesEffectsDir. Every call passes
     * false as the third argument, where updateLocalConfigs passes its update flag.
     * updateLocalConfigs runs last and needs configDir, which ensureDirectories has already
     * created.
     */
    private void copyAssetResources() {
        AssetUtils.copyAssetsDir("effects/image", imagesEffectsDir.getPath(), false);
        AssetUtils.copyAssetsDir("effects/star", imagesEffectsDir.getPath(), false);
        AssetUtils.copyAssetsDir("effects/sticker", imagesEffectsDir.getPath() + "/", false);
        AssetUtils.copyAssetsDir("effects/font", effectFontDir.getPath(), false);
        AssetUtils.copyAssetsDir("covers", coversDir.getPath(), false);
        AssetUtils.copyAssetsDir("filters", filtersDir.getPath(), false);
        AssetUtils.copyAssetsDir("text", textDir.getPath(), false);

        copyVideoEffectAssets();
        updateLocalConfigs();
    }

    /**
     * Copies each entry of the "effects/video" asset folder only if no file of that name exists
     * yet, so existing local files are never replaced. An exception ends the loop, and later
     * entries are not copied on this run.
     */
    private void copyVideoEffectAssets() {
        AssetManager am = App.appContext.getAssets();
        try {
            String[] assets = am.list("effects/video");
            for (String asset : assets) {
                String srcPath = "effects/video" + File.separator + asset;
                File distFile = new File(videoEffectsDir, asset);
                if (!distFile.exists()) {
                    AssetUtils.copyAsset(srcPath, distFile.getPath());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * cpu_level.json is not copied from assets by updateLocalConfigs; the local file exists only
     * after a successful download, and until then the asset is parsed. Any failure returns a new
     * default CPUConfig rather than null.
     */
    public CPUConfig getCpuConfig() {
        try {
            File cpuLevelFile = new File(configDir, "cpu_level.json");
            String levelText = FileUtil2.readFile(cpuLevelFile.getPath());
            levelText = TextUtils.isEmpty(levelText) ? AssetUtils.readAssetAsString("config/cpu_level.json") : levelText;
            return JsonUtil.fromJson(levelText, new TypeReference<CPUConfig>() {});
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new CPUConfig();
    }

    /**
     * Each block copies the bundled asset over the local file when the bundled version exceeds the
     * stored one or the file is missing, then stores the bundled version. For example, stored 5
     * from a download and bundled 3: nothing happens. If that file is deleted, the asset is copied
     * and the stored version drops to 3, so a remote version of 5 is downloaded again on the next
     * check.
     */
    private void updateLocalConfigs() {
        VersionConfig vc = getVersionConfig();

        // copy filter config
        boolean updateFilterConfig = vc.filterVersion > getVersion("filter_version") || !filtersConfigFile.exists();
        if (updateFilterConfig) {
            AssetUtils.copyAssetFile("config/filters_config.json", filtersConfigFile.getPath(), updateFilterConfig);
            setVersion("filter_version", vc.filterVersion);
        }
        // copy 主编页滤镜热门分类
        boolean updateTrendingFiltersMain = vc.trendingFilterMainVersion > getVersion("trending_filter_main_version") || !trendingFiltersMainFile.exists();
        if (updateTrendingFiltersMain) {
            AssetUtils.copyAssetFile("config/trending_filters_main.json", trendingFiltersMainFile.getPath(), updateTrendingFiltersMain);
            setVersion("trending_filter_main_version", vc.trendingFilterMainVersion);
        }
        // copy 普通编辑页滤镜热门分类
        boolean updateTrendingFiltersEdit = vc.trendingFilterEditVersion > getVersion("trending_filter_edit_version") || !trendingFiltersEditFile.exists();
        if (updateTrendingFiltersEdit) {
            AssetUtils.copyAssetFile("config/trending_filters_edit.json", trendingFiltersEditFile.getPath(), updateTrendingFiltersEdit);
            setVersion("trending_filter_edit_version", vc.trendingFilterEditVersion);
        }
        // copy shader 特效配置文件
        boolean updateShaderConfig = vc.shaderEffectVersion > getVersion("shader_version") || !shaderEffectsFile.exists();
        if (updateShaderConfig) {
            AssetUtils.copyAssetFile("config/shader_effects.json", shaderEffectsFile.getPath(), updateShaderConfig);
            setVersion("shader_version", vc.shaderEffectVersion);
        }
        boolean updateStarEffectConfig = vc.starEffectVersion > getVersion("star_version") || !starEffectsFile.exists();
        if (updateStarEffectConfig) {
            AssetUtils.copyAssetFile("config/star_effects.json", starEffectsFile.getPath(), updateStarEffectConfig);
            setVersion("star_version", vc.starEffectVersion);
        }
        boolean updateKiraConfig = vc.kiraEffectVersion > getVersion("kira_version") || !kiraEffectsFile.exists();
        if (updateKiraConfig) {
            AssetUtils.copyAssetFile("config/kira_effects.json", kiraEffectsFile.getPath(), updateKiraConfig);
            setVersion("kira_version", vc.kiraEffectVersion);
        }
        // copy video effect config
        boolean updateVideoConfig = vc.videoEffectVersion > getVersion("video_version") || !videoEffectsFile.exists();
        if (updateVideoConfig) {
            AssetUtils.copyAssetFile("config/video_effects.json", videoEffectsFile.getPath(), updateVideoConfig);
            setVersion("video_version", vc.videoEffectVersion);
        }
        // copy trending effects config
        boolean updateTrendingEffectConfig = vc.trendingEffectVersion > getVersion("trending_version") || !trendingEffectsFile.exists();
        if (updateTrendingEffectConfig) {
            AssetUtils.copyAssetFile("config/trending_effects.json", trendingEffectsFile.getPath(), updateTrendingEffectConfig);
            setVersion("trending_version", vc.trendingEffectVersion);
        }
        // copy images effects config
        boolean updateImagesEffectConfig = vc.imageEffectVersion > getVersion("image_version") || !imagesEffectsFile.exists();
        if (updateImagesEffectConfig) {
            AssetUtils.copyAssetFile("config/images_effects.json", imagesEffectsFile.getPath(), updateImagesEffectConfig);
            setVersion("image_version", vc.imageEffectVersion);
        }
        // copy sticker config
        boolean updateStickerConfig = vc.stickerEffectVersion > getVersion("sticker_version") || !stickerEffectsFile.exists();
        if (updateStickerConfig) {
            AssetUtils.copyAssetFile("config/sticker_effects.json", stickerEffectsFile.getPath(), updateStickerConfig);
            setVersion("sticker_version", vc.stickerEffectVersion);
        }
        // copy prism config
        boolean updatePrismConfig = vc.prismEffectVersion > getVersion("prism_version") || !prismEffectsFile.exists();
        if (updatePrismConfig) {
            AssetUtils.copyAssetFile("config/prism_effects.json", prismEffectsFile.getPath(), updatePrismConfig);
            setVersion("prism_version", vc.prismEffectVersion);
        }
        // copy prequel config
        boolean updatePrequelConfig = vc.prequelEffectVersion > getVersion("prequel_version") || !prequelEffectsFile.exists();
        if (updatePrequelConfig) {
            AssetUtils.copyAssetFile("config/prequel_effects.json", prequelEffectsFile.getPath(), updatePrequelConfig);
            setVersion("prequel_version", vc.prequelEffectVersion);
        }
        // effects category config
        boolean copyEffectsCategoryConfig = vc.effectsCategoryVersion > getVersion("effects_category_version") || !effectsCategoryFile.exists();
        if (copyEffectsCategoryConfig) {
            AssetUtils.copyAssetFile("config/effects_category.json", effectsCategoryFile.getPath(), copyEffectsCategoryConfig);
            setVersion("effects_category_version", vc.effectsCategoryVersion);
        }
        // filters category config
        boolean copyFiltersCategoryConfig = vc.filtersCategoryVersion > getVersion("filters_category_version") || !filtersCategoryFile.exists();
        if (copyFiltersCategoryConfig) {
            AssetUtils.copyAssetFile("config/filters_category.json", filtersCategoryFile.getPath(), copyFiltersCategoryConfig);
            setVersion("filters_category_version", vc.filtersCategoryVersion);
        }
    }

    /**
     * Only a successful parse is cached. On failure a new VersionConfig is returned and the asset
     * is read again on the next call.
     */
    public VersionConfig getVersionConfig() {
        if (versionConfig != null) {
            return versionConfig;
        }

        try {
            String jsonText = AssetUtils.readAssetAsString("config/version_config.json");
            versionConfig = JsonUtil.fromJson(jsonText, new TypeReference<VersionConfig>() {});
            return versionConfig;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new VersionConfig();
    }

    /**
     * vc is the remote version config. Each config whose remote version is newer is downloaded
     * straight into its file in configDir, using the URL as both the first and second argument.
     * The stored version changes only in the matching callback, so a download that does not
     * succeed leaves the gap, and it is retried on the next launch. cpu_level.json is fetched only
     * by this path.
     */
    private void downloadNetConfigs(VersionConfig vc) {
        if (vc == null) {
            return;
        }

        String url;
        if (vc.filterVersion > getVersion("filter_version")) {
            File localFile = new File(configDir, "filters_config.json");
            url = CdnManager.getInstance().resolveResourceUrl(true, "config_mixal_130/filters_config.json");
            Log.i(TAG, "***downloadNetConfigs: download filters_config.json ****");
            DownloadManager.getInstance().download(url, url, localFile,
                    (fileName, progress, total, state) -> onFiltersConfigDownloaded(vc, fileName, progress, total, state));
        }
        if (vc.shaderEffectVersion > getVersion("shader_version")) {
            File localFile = new File(configDir, "shader_effects.json");
            url = CdnManager.getInstance().resolveResourceUrl(true, "config_mixal_130/shader_effects.json");
            Log.i(TAG, "***downloadNetConfigs: download shader_effects.json ****");
            DownloadManager.getInstance().download(url, url, localFile,
                    (fileName, progress, total, state) -> onShaderEffectsDownloaded(vc, fileName, progress, total, state));
        }
        if (vc.starEffectVersion > getVersion("star_version")) {
            File localFile = new File(configDir, "star_effects.json");
            url = CdnManager.getInstance().resolveResourceUrl(true, "config_mixal_130/star_effects.json");
            Log.i(TAG, "***downloadNetConfigs: download star_effects.json ****");
            DownloadManager.getInstance().download(url, url, localFile,
                    (fileName, progress, total, state) -> onStarEffectsDownloaded(vc, fileName, progress, total, state));
        }
        if (vc.kiraEffectVersion > getVersion("kira_version")) {
            File localFile = new File(configDir, "kira_effects.json");
            url = CdnManager.getInstance().resolveResourceUrl(true, "config_mixal_130/kira_effects.json");
            Log.i(TAG, "***downloadNetConfigs: download kira_effects.json ****");
            DownloadManager.getInstance().download(url, url, localFile,
                    (fileName, progress, total, state) -> onKiraEffectsDownloaded(vc, fileName, progress, total, state));
        }
        if (vc.videoEffectVersion > getVersion("video_version")) {
            File localFile = new File(configDir, "video_effects.json");
            url = CdnManager.getInstance().resolveResourceUrl(true, "config_mixal_130/video_effects.json");
            Log.i(TAG, "***downloadNetConfigs: download video_effects.json ****");
            DownloadManager.getInstance().download(url, url, localFile,
                    (fileName, progress, total, state) -> onVideoEffectsDownloaded(vc, fileName, progress, total, state));
        }
        if (vc.trendingEffectVersion > getVersion("trending_version")) {
            File localFile = new File(configDir, "trending_effects.json");
            url = CdnManager.getInstance().resolveResourceUrl(true, "config_mixal_130/trending_effects.json");
            Log.i(TAG, "***downloadNetConfigs: download trending_effects.json ****");
            DownloadManager.getInstance().download(url, url, localFile,
                    (fileName, progress, total, state) -> onTrendingEffectsDownloaded(vc, fileName, progress, total, state));
        }
        if (vc.imageEffectVersion > getVersion("image_version")) {
            File localFile = new File(configDir, "images_effects.json");
            url = CdnManager.getInstance().resolveResourceUrl(true, "config_mixal_130/images_effects.json");
            Log.i(TAG, "***downloadNetConfigs: download images_effects.json ****");
            DownloadManager.getInstance().download(url, url, localFile,
                    (fileName, progress, total, state) -> onImagesEffectsDownloaded(vc, fileName, progress, total, state));
        }
        if (vc.stickerEffectVersion > getVersion("sticker_version")) {
            File localFile = new File(configDir, "sticker_effects.json");
            url = CdnManager.getInstance().resolveResourceUrl(true, "config_mixal_130/sticker_effects.json");
            Log.i(TAG, "***downloadNetConfigs: download sticker_effects.json ****");
            DownloadManager.getInstance().download(url, url, localFile,
                    (fileName, progress, total, state) -> onStickerEffectsDownloaded(vc, fileName, progress, total, state));
        }
        if (vc.prismEffectVersion > getVersion("prism_version")) {
            File localFile = new File(configDir, "prism_effects.json");
            url = CdnManager.getInstance().resolveResourceUrl(true, "config_mixal_130/prism_effects.json");
            Log.i(TAG, "***downloadNetConfigs: download prism_effects.json ****");
            DownloadManager.getInstance().download(url, url, localFile,
                    (fileName, progress, total, state) -> onPrismEffectsDownloaded(vc, fileName, progress, total, state));
        }
        if (vc.prequelEffectVersion > getVersion("prequel_version")) {
            File localFile = new File(configDir, "prequel_effects.json");
            url = CdnManager.getInstance().resolveResourceUrl(true, "config_mixal_130/prequel_effects.json");
            Log.i(TAG, "***downloadNetConfigs: download prequel_effects.json ****");
            DownloadManager.getInstance().download(url, url, localFile,
                    (fileName, progress, total, state) -> onPrequelEffectsDownloaded(vc, fileName, progress, total, state));
        }
        // effects category
        if (vc.effectsCategoryVersion > getVersion("effects_category_version")) {
            File localFile = new File(configDir, "effects_category.json");
            url = CdnManager.getInstance().resolveResourceUrl(true, "config_mixal_130/effects_category.json");
            Log.i(TAG, "***downloadNetConfigs: download effects_category.json ****");
            DownloadManager.getInstance().download(url, url, localFile,
                    (fileName, progress, total, state) -> onEffectsCategoryDownloaded(vc, fileName, progress, total, state));
        }
        // filters category
        if (vc.filtersCategoryVersion > getVersion("filters_category_version")) {
            File localFile = new File(configDir, "filters_category.json");
            url = CdnManager.getInstance().resolveResourceUrl(true, "config_mixal_130/filters_category.json");
            Log.i(TAG, "***downloadNetConfigs: download filters_category.json ****");
            DownloadManager.getInstance().download(url, url, localFile,
                    (fileName, progress, total, state) -> onFiltersCategoryDownloaded(vc, fileName, progress, total, state));
        }
        // cpu level
        if (vc.cpuLevelVersion > getVersion("cpu_level_version")) {
            File localFile = new File(configDir, "cpu_level.json");
            url = CdnManager.getInstance().resolveResourceUrl(true, "config_mixal_130/cpu_level.json");
            Log.i(TAG, "***downloadNetConfigs: download cpu_level.json ****");
            DownloadManager.getInstance().download(url, url, localFile,
                    (fileName, progress, total, state) -> onCpuLevelDownloaded(vc, fileName, progress, total, state));
        }
        // rate config
        downloadRatingConfig(vc);
        downloadPriceConfig(vc);
        // new resource
        NewResources.checkUpdate(vc);
    }

    /**
     * The download callback ignores every state except SUCCESS. Only then is the remote filter
     * version stored, which stops this file from being downloaded again and from being overwritten
     * by an older bundled asset in updateLocalConfigs.
     */
    private void onFiltersConfigDownloaded(VersionConfig vc, String fileName, long progress, long total, DownloadState state) {
        if (state != DownloadState.SUCCESS) {
            return;
        }
        setVersion("filter_version", vc.filterVersion);
    }

    /**
     * Same pattern for shader effects: "shader_version" advances only after a successful download.
     */
    private void onShaderEffectsDownloaded(VersionConfig vc, String fileName, long progress, long total, DownloadState state) {
        if (state != DownloadState.SUCCESS) {
            return;
        }
        setVersion("shader_version", vc.shaderEffectVersion);
    }

    /**
     * Records "star_version" only on success.
     */
    private void onStarEffectsDownloaded(VersionConfig vc, String fileName, long progress, long total, DownloadState state) {
        if (state != DownloadState.SUCCESS) {
            return;
        }
        setVersion("star_version", vc.starEffectVersion);
    }

    /**
     * Records "kira_version" only on success.
     */
    private void onKiraEffectsDownloaded(VersionConfig vc, String fileName, long progress, long total, DownloadState state) {
        if (state != DownloadState.SUCCESS) {
            return;
        }
        setVersion("kira_version", vc.kiraEffectVersion);
    }

    /**
     * Records "video_version" only on success.
     */
    private void onVideoEffectsDownloaded(VersionConfig vc, String fileName, long progress, long total, DownloadState state) {
        if (state != DownloadState.SUCCESS) {
            return;
        }
        setVersion("video_version", vc.videoEffectVersion);
    }

    /**
     * Records "trending_version" only on success.
     */
    private void onTrendingEffectsDownloaded(VersionConfig vc, String fileName, long progress, long total, DownloadState state) {
        if (state != DownloadState.SUCCESS) {
            return;
        }
        setVersion("trending_version", vc.trendingEffectVersion);
    }

    /**
     * Records "image_version" only on success.
     */
    private void onImagesEffectsDownloaded(VersionConfig vc, String fileName, long progress, long total, DownloadState state) {
        if (state != DownloadState.SUCCESS) {
            return;
        }
        setVersion("image_version", vc.imageEffectVersion);
    }

    /**
     * Records "sticker_version" only on success.
     */
    private void onStickerEffectsDownloaded(VersionConfig vc, String fileName, long progress, long total, DownloadState state) {
        if (state != DownloadState.SUCCESS) {
            return;
        }
        setVersion("sticker_version", vc.stickerEffectVersion);
    }

    /**
     * Records "prism_version" only on success.
     */
    private void onPrismEffectsDownloaded(VersionConfig vc, String fileName, long progress, long total, DownloadState state) {
        if (state != DownloadState.SUCCESS) {
            return;
        }
        setVersion("prism_version", vc.prismEffectVersion);
    }

    /**
     * Records "prequel_version" only on success.
     */
    private void onPrequelEffectsDownloaded(VersionConfig vc, String fileName, long progress, long total, DownloadState state) {
        if (state != DownloadState.SUCCESS) {
            return;
        }
        setVersion("prequel_version", vc.prequelEffectVersion);
    }

    /**
     * Records "effects_category_version" only on success.
     */
    private void onEffectsCategoryDownloaded(VersionConfig vc, String fileName, long progress, long total, DownloadState state) {
        if (state != DownloadState.SUCCESS) {
            return;
        }
        setVersion("effects_category_version", vc.effectsCategoryVersion);
    }

    /**
     * Records "filters_category_version" only on success.
     */
    private void onFiltersCategoryDownloaded(VersionConfig vc, String fileName, long progress, long total, DownloadState state) {
        if (state != DownloadState.SUCCESS) {
            return;
        }
        setVersion("filters_category_version", vc.filtersCategoryVersion);
    }

    /**
     * "cpu_level_version" has no asset counterpart; it advances only through this callback.
     */
    private void onCpuLevelDownloaded(VersionConfig vc, String fileName, long progress, long total, DownloadState state) {
        if (state != DownloadState.SUCCESS) {
            return;
        }
        setVersion("cpu_level_version", vc.cpuLevelVersion);
    }

    /**
     * On error only a log line is written, so for this session no config, rating or price download
     * happens, versionChecked stays false and isInPopList always returns false. A null result on
     * success is handled by the guard in downloadNetConfigs.
     */
    private void checkNetVersionConfig() {
        String url = CdnManager.getInstance().resolveResourceUrl(true, "config_mixal_130/version_config.json");
        HttpRequester.request(url, VersionConfig.class, new HttpRequester.ResultCallback<VersionConfig>() {
            @Override
            public void onError(ResponseBean error) {
                Log.e(TAG, "checkNetVersionConfig onFailure: ");
            }

            @Override
            public void onSuccess(VersionConfig result) {
                downloadNetConfigs(result);
            }
        });
    }

    /**
     * Initializes the preferences on demand, so this works even before initialize(). Returns 0 for
     * a key never written.
     */
    public int getVersion(String key) {
        if (versionPrefs == null) {
            initPreferences();
        }
        return versionPrefs.getInt(key, 0);
    }

    /**
     * apply() updates the in-memory preferences at once, so the next getVersion sees the value,
     * while the disk write happens asynchronously. The same editor instance is reused for every
     * write.
     */
    public void setVersion(String key, int value) {
        if (versionPrefsEditor == null) {
            initPreferences();
        }
        versionPrefsEditor.putInt(key, value).apply();
    }
}
