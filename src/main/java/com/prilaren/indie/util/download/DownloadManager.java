/*
 * Downloads files over HTTP into local files, allowing one tracked download per URL at a time and
 * recording each URL's state. download builds a GET request, marks the URL ING, stores the
 * caller's listener and enqueues the call on the shared OkHttp client. The callbacks then stream
 * the body to a temp file beside the target, rename it into place, and report progress and the
 * outcome through the listener. Both maps are keyed by URL and are concurrent because OkHttp's
 * worker threads update them while callers read them.
 */
package com.prilaren.indie.util.download;

import android.text.TextUtils;
import android.util.Log;

import com.prilaren.indie.billing.AnalyticsHelper;
import com.prilaren.indie.util.http.HttpClientManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 下载信息管理类
 */
public class DownloadManager {

    private static final String TAG = "a";

    /**
     * Holds a listener only while its URL's download is in flight. download uses its presence as
     * the duplicate guard, and each callback path removes it when the download ends.
     */
    private Map<String, DownloadListener> listeners; //key为下载地址
    /**
     * Failures remove the entry instead of storing FAIL. SUCCESS entries stay after the listener
     * is gone.
     */
    private Map<String, DownloadState> states; //key为下载地址 //当前下载信息状态

    private OkHttpClient httpClient;

    /**
     * The holder class, and so the instance, is initialized on the first call, and class
     * initialization runs only once across threads.
     */
    public static DownloadManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private static class InstanceHolder {
        private static final DownloadManager INSTANCE = new DownloadManager();
    }

    private DownloadManager() {
        listeners = new ConcurrentHashMap<>();
        states = new ConcurrentHashMap<>();

        // All downloads share the one client from HttpClientManager, so its configuration applies
        // here too.
        httpClient = HttpClientManager.getInstance().getClient();
    }

    /**
     * 获取当前下载信息状态
     */
    public DownloadState getState(String url) {
        DownloadState state = states.get(url); //只设置ING、SUCCESS、FAIL状态
        // An unknown URL reads as FAIL, and so does a URL whose last download failed, since
        // failures remove the entry.
        return state == null ? DownloadState.FAIL : state;
    }

    /**
     * @param key 对外接口key：用于区分对外接口
     * @param url 下载地址
     * @param savedFile 文件最终保存位置
     */
    public void download(final String key, final String url, final File savedFile, DownloadListener listener) {
        if (TextUtils.isEmpty(url)) {
            Log.e(TAG, "download: url is null");
            return;
        }

        // A second call for a URL whose listener is still registered returns without notice. A
        // call with a null listener registers nothing, so it does not hold back a later call for
        // the same URL.
        if (listeners.get(url) != null) {
            return;
        }

        Request request;
        // A URL OkHttp cannot parse throws here. The call then only logs and sends an analytics
        // event, and the listener is never called.
        try {
            request = new Request.Builder().url(url).build();
        } catch (Exception e) {
            Log.e(TAG, "download: Request build failed");
            AnalyticsHelper.logEvent("Drbf_" + url);
            e.printStackTrace();
            return;
        }

        // Marked ING before enqueueing so getState reports it at once.
        states.put(url, DownloadState.ING);
        if (listener != null) {
            listeners.put(url, listener);
        }

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "onResponse: 下载文件失败 message=" + e.getMessage());

                // On a network-level failure, the state and listener are dropped and the listener
                // gets cur 0, total 0 with FAIL.
                states.remove(url);
                DownloadListener l = listeners.remove(url);
                if (l != null) {
                    l.update(key, 0, 0, DownloadState.FAIL);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body goes to a sibling file named as savedFile's path plus "temp" and is
                // renamed only once fully written, so savedFile is never partly written. A
                // leftover temp file is deleted first.
                File tempFile = new File(savedFile.getPath() + "temp");
                if (tempFile.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    tempFile.delete();
                }

                // Read without removing, so the entry keeps blocking duplicates until the finally
                // block drops it.
                DownloadListener l = listeners.get(url);
                try {
                    // A non-2xx status reports FAIL with total -1. This is distinct from a network
                    // failure (total 0) and a write failure (total -2).
                    if (!response.isSuccessful()) {
                        Log.e(TAG, "404 not found, url=" + url);

                        if (l != null) {
                            l.update(key, 0, -1, DownloadState.FAIL);
                        }

                        states.remove(url);
                        listeners.remove(url);
                        response.close();
                        return;
                    }

                    // contentLength is -1 when the length is unknown, so ING and SUCCESS updates
                    // may then carry total -1.
                    long total = response.body().contentLength();
                    states.put(url, DownloadState.ING);

                    long current = 0;
                    int len;
                    InputStream is = response.body().byteStream();
                    FileOutputStream fs = null;

                    try {
                        fs = new FileOutputStream(tempFile);

                        byte[] buf = new byte[2048];
                        // Reports after every read of up to 2048 bytes. For example, a 10000-byte
                        // body gives at least five ING updates, the last with cur 10000.
                        while ((len = is.read(buf)) != -1) {
                            fs.write(buf, 0, len);
                            current += len;

                            if (l != null) {
                                l.update(key, current, total, DownloadState.ING);
                            }
                        }
                        fs.flush();
                        is.close();
                        fs.close();
                        tempFile.renameTo(savedFile);

                        states.put(url, DownloadState.SUCCESS);
                        if (l != null) {
                            l.update(key, total, total, DownloadState.SUCCESS);
                        }

                    }catch (IOException e) {
                        Log.e(TAG, "onResponse: 写文件失败");
                        e.printStackTrace();

                        // A read or write error mid-stream removes the state and reports FAIL with
                        // total -2. The temp file stays until the next attempt's response deletes
                        // it.
                        states.remove(url);

                        if (l != null) {
                            l.update(key, 0, -2, DownloadState.FAIL);
                        }

                        try {
                            if (is != null)
                                is.close();
                            if (fs != null)
                                fs.close();
                        } catch (IOException e2) {
                            Log.e(TAG, "关闭流失败");
                        }
                    }
                } finally {
                    // Runs on every exit from the response path, including the early return for a
                    // bad status, so a later download of the same URL is accepted.
                    listeners.remove(url);
                }
            }
        });
    }

    /**
     * @param key 对外接口key
     */
    public interface DownloadListener {
        /**
         * cur and total are byte counts for ING and SUCCESS. With FAIL, cur is 0 and total tells
         * the failure kind: 0, -1 or -2.
         */
        void update(String key, long cur, long total, DownloadState state);
    }
}
