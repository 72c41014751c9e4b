/*
 * Sends GET or text/plain POST requests through one shared OkHttp client and hands back the whole
 * response body as a string. request and post first build an OkHttp Request, and a build failure
 * goes straight to onError on the calling thread with nothing sent. A built request goes to
 * enqueue, which runs it on the client's dispatcher. enqueue turns each outcome into one onError
 * call with a type and message, or one onSuccess call with the body text.
 */
package com.prilaren.feedback.http;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Asynchronous HTTP over one shared OkHttp client, answering with the response body as a
 * string. Callbacks run on an OkHttp worker thread, or on the caller's thread when the request
 * cannot even be built.
 */
public class HttpCaller {

    /**
     * The charset in this media type makes RequestBody.create encode the body string as UTF-8.
     */
    private static final MediaType TEXT = MediaType.parse("text/plain; charset=utf-8");

    /**
     * Created when the class loads, so every caller shares one client and its connection pool.
     */
    private static final HttpCaller instance = new HttpCaller();

    /**
     * A connect over 15 seconds, or a read or write stalled over 20, ends in onFailure and is
     * reported as NetwordError.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .build();

    /**
     * Error messages pass through String.valueOf, so an exception without a message arrives as the
     * text "null".
     */
    public interface HttpCallback {
        void onSuccess(String content);

        void onError(HttpErrorType errorType, String msg);
    }

    private HttpCaller() {
    }

    public static HttpCaller getInstance() {
        return instance;
    }

    /**
     * GET url.
     */
    public void request(String url, HttpCallback callback) {
        Request request;
        try {
            // Request.Builder.url throws on a malformed or non-HTTP URL; catching it here reports
            // ParameterConstructError before anything is enqueued.
            request = new Request.Builder().url(url).get().build();
        } catch (Exception e) {
            callback.onError(HttpErrorType.ParameterConstructError, String.valueOf(e.getMessage()));
            return;
        }
        enqueue(request, callback);
    }

    /**
     * POST body as text/plain to url.
     */
    public void post(String url, String body, HttpCallback callback) {
        Request request;
        try {
            // A null body is sent as an empty string rather than failing the build.
            request = new Request.Builder().url(url).post(RequestBody.create(TEXT, body == null ? "" : body)).build();
        } catch (Exception e) {
            callback.onError(HttpErrorType.ParameterConstructError, String.valueOf(e.getMessage()));
            return;
        }
        enqueue(request, callback);
    }

    /**
     * A network failure reports NetwordError, a non-2xx status ResponseError, an unreadable body
     * ResponseParseError.
     */
    private void enqueue(Request request, final HttpCallback callback) {
        try {
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    callback.onError(HttpErrorType.NetwordError, String.valueOf(e.getMessage()));
                }

                @Override
                public void onResponse(Call call, Response response) {
                    String content;
                    // try-with-resources closes the body on every path, including the non-2xx
                    // return, so the connection is released.
                    try (ResponseBody body = response.body()) {
                        if (!response.isSuccessful()) {
                            callback.onError(HttpErrorType.ResponseError, response.code() + " " + response.message());
                            return;
                        }
                        // string() reads the entire body into memory; an IOException while reading
                        // becomes ResponseParseError.
                        content = body == null ? "" : body.string();
                    } catch (IOException e) {
                        callback.onError(HttpErrorType.ResponseParseError, String.valueOf(e.getMessage()));
                        return;
                    }
                    // Runs after the body is closed, with the content already held in memory.
                    callback.onSuccess(content);
                }
            });
        } catch (Exception e) {
            // An exception thrown by newCall or enqueue itself is reported as RequestError on the
            // caller's thread.
            callback.onError(HttpErrorType.RequestError, String.valueOf(e.getMessage()));
        }
    }
}
