/*
 * Builds links to files on a CDN and appends each file's version from the library's v.json, which
 * maps relative paths to version strings, as "?v=<version>". init picks the base URLs, loads
 * cached v.json copies from app storage and then refreshes them over HTTP. The base URLs come from
 * online URLs saved in preferences, otherwise from the default region, and mainland devices always
 * use ALIYUN. A successful refresh of the self library's v.json fetches gzy/cdn2.json, whose hosts
 * are saved and re-point every base URL. resolveResourceUrl serves the two named libraries from
 * selfVersion and otherVersion, while getUrl and getUrlAndLoad serve any keyed library from
 * configs and load a missing v.json in the background.
 */
package com.prilaren.cdn;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import com.prilaren.feedback.http.HttpCaller;
import com.prilaren.feedback.http.HttpErrorType;
import com.prilaren.utils.RegionUtil;
import com.prilaren.utils.SharedContext;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 云存储资源链接获取。
 * 加载思路：按资源库拉取版本文件v.json，并在本地缓存，
 * 拼接资源链接时附加对应的版本号。
 */
public class CdnManager {
    /**
     * Double-checked locking in getInstance needs volatile so that another thread never sees a
     * partly built instance.
     */
    private static volatile CdnManager instance;
    private final String tag = getClass().getName();
    /** 服务器地址  && 分发地址*/
    private String otherSrcUrl,selfSrcUrl,otherDispatchUrl,selfDispatchUrl;
    /**
     * Library names with everything from the first dot on removed; each forms the path segment
     * after its base URL.
     */
    private String otherName,selfName;
    /**
     * Stored region; currentRegion ignores it while mainland is true.
     */
    private CdnRegion region = CdnRegion.GZY;
    /** 资源版本配置文件（v.json） */
    private VersionConfig2 selfVersion=null,otherVersion=null;
    /**
     * v.json configs per key for getUrl and getUrlAndLoad, created lazily; an absent key means the
     * config has not been loaded yet.
     */
    private ConcurrentHashMap<String, VersionConfig2> configs;
    /**
     * Keys whose v.json request is in flight, so repeated lookups start only one download per key
     * until it succeeds or fails.
     */
    private ConcurrentHashMap<String,Boolean> loadingKeys;
    /**
     * Set only in init, from the device language or region.
     */
    private boolean mainland;

    private CdnManager() {}

    public static CdnManager getInstance() {
        if (instance == null) {
            synchronized (CdnManager.class) {
                if (instance == null) {
                    instance = new CdnManager();
                }
            }
        }
        return instance;
    }

    /**
     * Only logs when both names are empty, and a library with an empty name gets no cached or
     * fetched config. The base URLs are set here, by applyOnlineUrls or setRegion0, before
     * fetchVersion runs, because fetchVersion reads the dispatch URLs.
     */
    public void init(String selfName, String otherName, CdnRegion defaultRegion) {
        if (defaultRegion == null){
            defaultRegion = CdnRegion.GZY;
        }
        if (!TextUtils.isEmpty(selfName) || !TextUtils.isEmpty(otherName)) {
            mainland = RegionUtil.isMainlandLanguage() || RegionUtil.isMainlandRegion();

            this.otherName = removeExtension(otherName);
            this.selfName = removeExtension(selfName);

            // Hosts saved by an earlier cdn2.json fetch; they take precedence over defaultRegion
            // only when both are present.
            String dispatch = readPref("online_dispatch_url");
            String src = readPref("online_src_url");
            // The setting cdn_server (a JVM system property) points both hosts at another server,
            // e.g. the stand-in CDN on this machine.
            String server = System.getProperty("cdn_server");
            if (!TextUtils.isEmpty(server)) {
                // The property value becomes both bases unchanged, so it must end with "/" for the
                // path joins to work.
                dispatch = src = server;
            }
            if (!TextUtils.isEmpty(dispatch) && !TextUtils.isEmpty(src)) {
                applyOnlineUrls(dispatch, src);
            } else {
                setRegion0(defaultRegion);
            }

            /** 先取本地缓存的版本配置 */
            if (!TextUtils.isEmpty(this.selfName)) {
                // The cached copy gives versioned links before any network reply arrives; it is
                // null when never saved or not parsable.
                this.selfVersion = loadCachedVersion("saved_self_v.json");
                /** 再取远程服务器的更新 */
                fetchVersion(true, null);
            }
            if (!TextUtils.isEmpty(this.otherName)) {
                this.otherVersion = loadCachedVersion("saved_other_v.json");
                fetchVersion(false,null);
            }

        }else {
            Log.e(tag, "CDN资源服务器所需的gzyName没有配置，请检查！如果确实不需要，请忽略。");
        }
    }
    /**
     * While mainland is true, every base URL built here and in setRegion0 comes from ALIYUN, even
     * after applyOnlineUrls.
     */
    private CdnRegion currentRegion() {
        return mainland ? CdnRegion.ALIYUN : region;
    }


    /**
     * With selfName "app" and the GZY preset, the request is the GZY dispatch base +
     * "app/gzy/v.json?v=" + the current millis, so each request URL differs. Valid JSON replaces
     * both the disk cache and the in-memory config, then the callback gets true. An empty body,
     * invalid JSON or an HTTP error gives false and null and keeps the old config.
     */
    public void fetchVersion(boolean vSelf, @Nullable VersionCallback versionCallback) {
        String url = (vSelf ? selfDispatchUrl : otherDispatchUrl) + "gzy/v.json";
        url = String.format("%s?v=%s", url, System.currentTimeMillis() + "");
        HttpCaller.getInstance().request(url, new HttpCaller.HttpCallback() {
            @Override
            public void onSuccess(String content) {
                JSONObject json = null;
                if (!TextUtils.isEmpty(content)) {
                    try {
                        json = new JSONObject(content);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (json != null) {
                        String fileName = vSelf ? "saved_self_v.json" : "saved_other_v.json";
                        writeCache(content, fileName);
                        VersionConfig2 vc = new VersionConfig2(json);
                        if (vSelf){
                            selfVersion =  vc;
                            // Only a refresh of the self library triggers cdn2.json, and only
                            // after selfVersion is set, so that file's link carries its new
                            // version.
                            fetchDispatchConfig();
                        }else {
                            otherVersion = vc;
                        }
                        if (versionCallback != null) {
                            versionCallback.onVersionResult(true, vc);
                        }

                        return;
                    }
                }
                if (versionCallback != null) {
                    versionCallback.onVersionResult(false, null);
                }
            }

            @Override
            public void onError(HttpErrorType errorType, String errMsg) {
                if (versionCallback != null) {
                    versionCallback.onVersionResult(false, null);
                }
            }
        });
    }

    /**
     * Fetches dispatchUrl + key + "/gzy/v.json" with a timestamp query, caches the body as key +
     * ".json" and puts the parsed config into configs for getUrlAndLoad.
     */
    public void loadVersionConfig(final String key) {
        String url = currentRegion().dispatchUrl + key + "/gzy/v.json";
        url = String.format("%s?v=%s", url, System.currentTimeMillis() + "");
        final String fileName = key + ".json";

        if (loadingKeys == null){
            synchronized (this) {
                if (loadingKeys == null) {
                    loadingKeys = new ConcurrentHashMap<>();
                }
            }
        }

        // A key already being fetched is skipped. Both callbacks remove the entry, so a key whose
        // load failed is retried on the next lookup.
        if (loadingKeys.get(key) != null) {
            return;
        }
        loadingKeys.put(key, true);
        HttpCaller.getInstance().request(url, new HttpCaller.HttpCallback() {
            @Override
            public void onSuccess(String content) {
                JSONObject json = null;
                if (!TextUtils.isEmpty(content)) {
                    try {
                        json = new JSONObject(content);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (json != null) {
                        writeCache(content, fileName);
                        VersionConfig2 result = new VersionConfig2(json);
                        // getUrlAndLoad creates configs before it calls here; on a direct call
                        // before that, the result is only written to disk.
                        if (configs != null){
                            configs.put(key,result);
                        }
                    }
                }
                loadingKeys.remove(key);
            }

            @Override
            public void onError(HttpErrorType errorType, String errMsg) {
                loadingKeys.remove(key);
                Log.e(tag, "onError: " + key + " version config download failed");
            }
        });
    }


    /**
     * 获取自有或其他资源库中文件的链接，有版本记录时附加版本号。
     * @param filePath 资源库内的相对路径
     */
    public String resolveResourceUrl(boolean vSelf, String filePath) {
        // filePath must not be null. With vSelf true, filePath " img/a.png " and a v.json holding
        // {"img/a.png":"3"}, the result is selfSrcUrl + "img/a.png?v=3". An unlisted path gets no
        // query, and an all-blank path gives null.
        filePath = filePath.trim();
        if (TextUtils.isEmpty(filePath)) return null;
        String url = (vSelf? selfSrcUrl + filePath : otherSrcUrl + filePath) ;
        VersionConfig2 vc = vSelf ? selfVersion : otherVersion;
        if (vc != null && vc.contains(filePath)) {
            String v = vc.getValue(filePath);
            url = String.format("%s?v=%s", url, v);
            return url;
        }

        return url;
    }

    /** 根据缓存，获取链接，如果没有缓存，仍是返回最新链接，但是同时后台拉取v.json*/
    public String getUrl(String key, String filePath) {
        return getUrlAndLoad(key, filePath, true);
    }


    /**
     * Key "stickers", filePath "s1.png" and a loaded config {"s1.png":"7"} give srcUrl +
     * "stickers/s1.png?v=7". Until that key's config arrives, the link has no version, and a
     * background load starts when loadVersionIfNotExist is true, so later calls pick up the
     * version.
     */
    public String getUrlAndLoad(String key, String filePath, boolean loadVersionIfNotExist) {
        filePath = filePath.trim();
        if (TextUtils.isEmpty(filePath)) return null;
        if (key == null){return  null;}
        // Created lazily under the lock; ConcurrentHashMap lets the load callbacks put configs
        // while other threads read them.
        if (configs == null){
            synchronized (this) {
                if (configs == null) {
                    configs = new ConcurrentHashMap<>();
                }
            }
        }
        VersionConfig2 versionConfig = configs.get(key);
        String url = currentRegion().srcUrl + key + "/" + filePath;
        if (versionConfig == null) {
            if (loadVersionIfNotExist) {
                loadVersionConfig(key);
            }
            return url;
        }
        if (versionConfig.contains(filePath)) {
            String v = versionConfig.getValue(filePath);
            url = String.format("%s?v=%s", url, v);
            return url;
        }
        return url;
    }

    /**
     * Rebuilds all four base URLs from currentRegion() plus the library names and "/", and later
     * lookups use them at once. When cdn2.json fails, this is called again with the stored region,
     * which restores that region's bases.
     */
    private void setRegion0(CdnRegion region) {
        this.region = region;
        this.otherDispatchUrl = currentRegion().dispatchUrl +  otherName+ "/";
        this.selfDispatchUrl = currentRegion().dispatchUrl + selfName + "/";

        this.otherSrcUrl = currentRegion().srcUrl + otherName + "/";
        this.selfSrcUrl = currentRegion().srcUrl + selfName + "/";
    }

    /**
     * Keeps the text before the first dot: "skin.zip" gives "skin" and "a.b.c" gives "a"; null
     * stays null.
     */
    private String removeExtension(String s) {
        if (s == null) return null;
        String separator = ".";
        String[] parts = s.split("\\" + separator);
        return parts[0];
    }

    /**
     * Reads the whole private file and parses it. Returns null when the file is missing,
     * unreadable, empty or not JSON. The bytes are decoded with the same default charset that
     * writeCache encodes with.
     */
    private VersionConfig2 loadCachedVersion(String fileName) {
        String content = null;
        try (FileInputStream fis = SharedContext.context.openFileInput(fileName)) {
            byte[] bytes = new byte[fis.available()];
            fis.read(bytes);
            content = new String(bytes);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (!TextUtils.isEmpty(content)) {
            JSONObject json = null;
            try {
                json = new JSONObject(content);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (json != null) {
                VersionConfig2 vc = new VersionConfig2(json);
                return vc;
            }
        }
        return null;
    }

    /**
     * Context.MODE_PRIVATE replaces any earlier file of that name.
     */
    private void writeCache(String content, String fileName) {
        // Errors are only printed, and the caller goes on to update its in-memory config anyway.
        try {
            FileOutputStream fos = SharedContext.context.openFileOutput(fileName, Context.MODE_PRIVATE);
            fos.write(content.getBytes());
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests a self-library file through resolveResourceUrl, so the link carries its version
     * from selfVersion. The callback gets the body only on success. An HTTP error resets the bases
     * to the stored region and does not call the callback.
     */
    private void fetchConfig(String gcsPath, @Nullable final StringCallback callback) {
        String url = resolveResourceUrl(true, gcsPath);
        HttpCaller.getInstance().request(url, new HttpCaller.HttpCallback() {
            @Override
            public void onSuccess(String content) {
                if (callback != null) {
                    callback.onResult(content);
                }
            }

            @Override
            public void onError(HttpErrorType errorType, String errMsg) {
                setRegion0(region);
            }
        });
    }

    private void fetchDispatchConfig() {
        fetchConfig("gzy/cdn2.json", new StringCallback() {
            @Override
            public void onResult(String content) {
                try {
                    JSONObject json = new JSONObject(content);
                    if (json.has("dispatch") && json.has("src")) {
                        String dispatch = json.getString("dispatch");
                        String src = json.getString("src");
                        if (!TextUtils.isEmpty(dispatch) && !TextUtils.isEmpty(src)) {
                            dispatch = String.format("https://%s/", dispatch);
                            src = String.format("https://%s/", src);
                            applyOnlineUrls(dispatch, src);
                        } else {
                            setRegion0(region);
                        }
                    } else {
                        setRegion0(region);
                    }
                } catch (JSONException e) {
                    setRegion0(region);
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Saving first lets the next init start from these hosts. The CdnRegion built here becomes
     * region, so later fallbacks to region keep these URLs.
     */
    private void applyOnlineUrls(String dispatch, String src) {
        if (TextUtils.isEmpty(dispatch) || TextUtils.isEmpty(src)) return;

        savePref("online_dispatch_url",dispatch);
        savePref("online_src_url",src);

        setRegion0(new CdnRegion(dispatch,src,"online_url"));

    }
    private String readPref(String key){
        // All CDN settings share the private preferences file cdn_sp_file; a missing key reads as
        // null.
        SharedPreferences preferences = SharedContext.context.getSharedPreferences("cdn_sp_file", Context.MODE_PRIVATE);
        if (preferences != null){
            return  preferences.getString(key,null);
        }
        return null;
    }
    private void savePref(String key,String value){
        SharedPreferences preferences = SharedContext.context.getSharedPreferences("cdn_sp_file", Context.MODE_PRIVATE);
        if (preferences != null){
           // apply() updates memory at once and writes to disk in the background.
           preferences.edit().putString(key,value).apply();
        }
    }

    /**
     * Carries a fetched file body back from fetchConfig.
     */
    private interface StringCallback {
        void onResult(String content);
    }


}
