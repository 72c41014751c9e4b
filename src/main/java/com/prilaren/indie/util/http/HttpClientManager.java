package com.prilaren.indie.util.http;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * Holds the one OkHttpClient that HttpRequester and DownloadManager share, so they share its
 * connection pool and dispatcher threads.
 */
public class HttpClientManager {

    private final OkHttpClient client;

    public static HttpClientManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private static class InstanceHolder {
        private static final HttpClientManager INSTANCE = new HttpClientManager();
    }

    private HttpClientManager() {
        client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    public OkHttpClient getClient() {
        return client;
    }
}
