/*
 * Tracks "new" content, which is a JSON config listing new effect groups, new filter groups and
 * showcase media items. The media files are kept under the app's files directory, and
 * SharedPreferences holds a count of how often the new-content prompt was shown. init runs a fixed
 * order: create the directory, refresh files from bundled assets when the version config is newer
 * than the stored version, parse the config, then fetch missing media. checkUpdate does the same
 * from the CDN. It downloads the config to a temporary file, renames it into place, then wipes the
 * media directory and fetches it again. All state is static, and the parsed config is reloaded
 * lazily when absent or when a caller forces it.
 */
package com.prilaren.indie.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.prilaren.cdn.CdnManager;
import com.prilaren.indie.App;
import com.prilaren.indie.bean.NewResource;
import com.prilaren.indie.bean.NewResource.NewResourceItem;
import com.prilaren.indie.bean.VersionConfig;
import com.prilaren.indie.util.AssetUtils;
import com.prilaren.indie.util.download.DownloadManager;
import com.prilaren.indie.util.download.DownloadState;
import com.prilaren.utils.FileUtil2;
import com.prilaren.utils.JsonUtil;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public class NewResources {

    /**
     * These are created lazily by initPrefs, and one shared editor is reused for every write.
     */
    private static SharedPreferences prefs;
    private static SharedPreferences.Editor prefsEditor;

    /**
     * These paths are built when the class is first loaded, so ConfigManager.configDir and
     * App.appContext must already be usable by then.
     */
    private static File configFile = new File(ConfigManager.configDir, "new_res_config.json");
    private static File resourceDir = new File(App.appContext.getFilesDir(), "new");
    /**
     * This holds the parsed config, which each loadConfig call replaces; the lookups and removals
     * below act on this in-memory copy.
     */
    private static NewResource resource;

    /**
     * The asset refresh has to come before loadConfig so the parsed config matches the files just
     * copied. The download step then works from that fresh config without deleting files that are
     * already present.
     */
    public static void init() {
        createResourceDir();
        updateFromAssets();
        loadConfig();
        // 如果有未下载完成的，尝试下载
        downloadMissingItems(false);
    }

    private static void createResourceDir() {
        if (resourceDir != null) {
            resourceDir.mkdirs();
        }
    }

    /**
     * This only acts when the reported version is higher than the stored one; for example, 5
     * against a stored 4 copies the files, while 4 against 4 returns at once. The copies overwrite
     * existing files.
     */
    private static void updateFromAssets() {
        VersionConfig config = ConfigManager.getInstance().getVersionConfig();
        int localVersion = ConfigManager.getInstance().getVersion("newResConfigVersion");

        if (config == null || config.newResConfigVersion <= localVersion) {
            return;
        }

        // 更新资源文件
        AssetUtils.copyAssetsDir("new", resourceDir.getPath(), true);

        // 更新配置文件
        AssetUtils.copyAssetFile("config/new_res_config.json", configFile.getPath(), true);
        // The version is recorded after both copies, so an interrupted copy is repeated on the
        // next launch. Resetting the count below makes the prompt show again for the new content.
        ConfigManager.getInstance().setVersion("newResConfigVersion", config.newResConfigVersion);

        // 重新初始化相关状态
        resetShowedCount();
    }

    /**
     * The copied or downloaded file is preferred, and the bundled asset is the fallback when
     * reading the file returns null. A parse failure leaves an empty NewResource in place of the
     * old one.
     */
    private static void loadConfig() {
        try {
            String json = FileUtil2.readFile(configFile.getPath());
            if (json == null) {
                json = AssetUtils.readAssetAsString("config/new_res_config.json");
            }
            resource = JsonUtil.fromJson(json, new TypeReference<NewResource>() {});
        } catch (Exception e) {
            e.printStackTrace();
            resource = new NewResource();
        }
    }

    public static boolean isNewEffectGroup(String groupName) {
        if (resource == null) {
            loadConfig();
        }

        if (resource != null) {
            if (!resource.isNewEffectGroupsNull()) {
                for (String newEffectGroup : resource.newEffectGroups) {
                    if (newEffectGroup.equals(groupName)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Only the first matching name is removed, and nothing is written back to configFile, so a
     * forced reload or the next launch restores the group.
     */
    public static void removeNewEffectGroup(String groupName) {
        if (resource == null) {
            loadConfig();
        }

        if (resource.isNewEffectGroupsNull()) {
            return;
        }

        Iterator<String> iterator = resource.newEffectGroups.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().equals(groupName)) {
                iterator.remove();
                break;
            }
        }
    }

    public static boolean isNewFilterGroup(String groupName) {
        if (resource == null) {
            loadConfig();
        }

        if (resource.isNewFilterGroupsNull()) {
            return false;
        }

        for (String newFilterGroup : resource.newFilterGroups) {
            if (newFilterGroup.equals(groupName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Like removeNewEffectGroup, this removes only the first match and only from memory.
     */
    public static void removeNewFilterGroup(String groupName) {
        if (resource == null) {
            loadConfig();
        }

        if (resource.isNewFilterGroupsNull()) {
            return;
        }

        Iterator<String> iterator = resource.newFilterGroups.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().equals(groupName)) {
                iterator.remove();
                break;
            }
        }
    }

    /**
     * Worked example: with showedCount 0 the result is true, and recordShown(3) stores 1 and 3. At
     * launch 5, 5 - 3 == 2 gives true, and recordShown(5) stores 2, after which the result is
     * false. Because the gap must equal exactly 2, launch 4 gives false, and so does launch 6 if
     * launch 5 passed without showing.
     */
    public static boolean shouldShowPrompt(int curLaunchCount) {
        int lastShowCount = getStatusInt("lastShowLaunchCount", 0);
        int showedCount = getStatusInt("showedCount", 0);
        // 总共显示两次提示
        // 在是隔了 2 次启动
        return showedCount == 0 || (showedCount < 2 && (curLaunchCount - lastShowCount) == 2);
    }

    /**
     * The caller should call this after the prompt is actually shown, because it advances both the
     * count and the launch reference used by shouldShowPrompt.
     */
    public static void recordShown(int curLaunchCount) {
        int showedCount = getStatusInt("showedCount", 0);
        showedCount++;
        putStatusInt("showedCount", showedCount);
        putStatusInt("lastShowLaunchCount", curLaunchCount);
    }

    /**
     * Only the count is cleared; lastShowLaunchCount stays, but a count of 0 makes
     * shouldShowPrompt true regardless of it.
     */
    public static void resetShowedCount() {
        putStatusInt("showedCount", 0);
    }

    /**
     * With forceLoad the config is parsed again from disk, which picks up a config that has just
     * been renamed into place.
     */
    public static List<NewResourceItem> getNewResourceItems(boolean forceLoad) {
        if (resource == null || forceLoad) {
            loadConfig();
            return (resource != null ? resource.newResourceItems : null);
        }

        return resource.newResourceItems;
    }

    public static NewResource getNewResource(boolean forceLoad) {
        if (resource == null || forceLoad) {
            loadConfig();
        }
        return resource;
    }

    /**
     * Each item is judged only by whether its file exists under resourceDir. A null list gives
     * false, and an empty list gives true.
     */
    public static boolean areAllItemsDownloaded(List<NewResourceItem> items) {
        if (items == null) {
            return false;
        }

        for (NewResourceItem item : items) {
            File file = new File(resourceDir, item.showMediaName);
            if (!file.exists()) {
                return false;
            }
        }

        return true;
    }

    public static File getItemFile(NewResourceItem item) {
        if (item == null || TextUtils.isEmpty(item.showMediaName)) {
            return null;
        }

        return new File(resourceDir, item.showMediaName);
    }

    public static void checkUpdate(VersionConfig config) {
        if (config == null) {
            return;
        }

        // The stored version changes only in the download callback on success, so a failed
        // download is tried again on the next checkUpdate.
        if (config.newResConfigVersion > ConfigManager.getInstance().getVersion("newResConfigVersion")) {
            downloadConfig(config.newResConfigVersion);
        }
    }

    private static void downloadConfig(int cfgVersion) {
        // The download goes to a sibling path ending in "temp", so a partial transfer never
        // replaces the live config; only a SUCCESS state renames it over configFile.
        File targetFile = new File(configFile + "temp");
        String url = CdnManager.getInstance().resolveResourceUrl(true, "config_mixal_130/new_res_config.json");
        DownloadManager.getInstance().download("", url, targetFile,
                (path, bytesWritten, totalSize, state) -> {
                    if (state != DownloadState.SUCCESS) {
                        return;
                    }
                    targetFile.renameTo(configFile);
                    ConfigManager.getInstance().setVersion("newResConfigVersion", cfgVersion);
                    resetShowedCount();
                    // Passing true wipes the media directory and re-parses the new config, so
                    // items from the old config are removed and every listed item is fetched
                    // again.
                    downloadMissingItems(true);
                });
    }

    private static void downloadMissingItems(boolean checkAll) {
        // With checkAll false, only files that are absent are fetched, so media that survived an
        // earlier run is kept.
        if (checkAll) {
            // 先整个删掉，再重新下载
            FileUtil2.deleteFile(resourceDir);
            createResourceDir();
        }
        List<NewResourceItem> items = getNewResourceItems(true);
        if (items == null) {
            return;
        }
        for (NewResourceItem item : items) {
            File file = new File(resourceDir, item.showMediaName);
            if (!file.exists()) {
                String url = CdnManager.getInstance().resolveResourceUrl(false, "new/" + item.showMediaName);
                downloadFile(file, url, 0);
            }
        }
    }

    /**
     * retryCount starts at 0 and a retry is issued while it is below 2, which allows up to three
     * attempts per file. Each retry starts a fresh download from inside the callback. Progress
     * updates are ignored, and any state other than ING or SUCCESS counts as a failure.
     */
    private static void downloadFile(File targetFile, String url, int retryCount) {
        DownloadManager.getInstance().download("", url, targetFile,
                (path, bytesWritten, totalSize, state) -> {
                    if (state == DownloadState.ING) {
                        return;
                    }
                    if (state == DownloadState.SUCCESS) {
                        return;
                    }
                    // 下载失败，重试
                    if (retryCount < 2) {
                        downloadFile(targetFile, url, retryCount + 1);
                    }
                });
    }

    /**
     * This is synchronized so that concurrent first use creates a single prefs and editor pair.
     */
    private static synchronized void initPrefs() {
        if (prefs == null || prefsEditor == null) {
            prefs = App.appContext.getSharedPreferences("new_res_status", Context.MODE_PRIVATE);
            prefsEditor = prefs.edit();
        }
    }

    /**
     * If the preferences could not be obtained, defVal is returned.
     */
    private static int getStatusInt(String key, int defVal) {
        if (prefs == null) {
            initPrefs();
        }

        if (prefs != null) {
            return prefs.getInt(key, defVal);
        }

        return defVal;
    }

    private static void putStatusInt(String key, int value) {
        if (prefs == null || prefsEditor == null) {
            initPrefs();
        }
        if (prefsEditor != null) {
            // apply writes asynchronously, but the value is visible to later getStatusInt calls on
            // the same prefs object.
            prefsEditor.putInt(key, value).apply();
        }
    }

}
