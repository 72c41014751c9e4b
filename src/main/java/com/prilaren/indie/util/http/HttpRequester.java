/*
 * Fetches a URL with an asynchronous GET on the shared OkHttp client and maps the JSON body onto
 * an instance of the given class. Results arrive through ResultCallback: onSuccess with the parsed
 * object, or onError when the request cannot be built, the network call fails or the status is not
 * 2xx.
 */
package com.prilaren.indie.util.http;

import com.prilaren.indie.util.http.resposeBean.ResponseBase;
import com.prilaren.indie.util.http.resposeBean.ResponseBean;
import com.prilaren.utils.JsonUtil;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

public class HttpRequester {

    public interface ResultCallback<T> {
        void onSuccess(T result);

        void onError(ResponseBean error);
    }

    public static <T> void request(String url, final Class<T> clazz, final ResultCallback<T> callback) {
        try {
            HttpClientManager.getInstance().getClient().newCall(new Request
                    .Builder()
                    .url(url)
                    .get()
                    .build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    handleError(e, callback);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (!response.isSuccessful()) {
                        response.close();
                        // The body is closed without being read, and the error message is the HTTP
                        // reason phrase.
                        handleError(new Exception("" + response.message()), callback);
                    } else {
                        T t = JsonUtil.readValue(response.body().string(), clazz);
                        callback.onSuccess(t);
                    }
                }
            });
        } catch (Exception e) {
            // Reached when building or enqueueing throws, for example on a malformed URL. onError
            // then runs on the calling thread.
            handleError(e, callback);
        }
    }

    private static <T> void handleError(Exception e, ResultCallback<T> callback) {
        if (callback == null) {
            return;
        }

        // Every error carries ERROR's result code and the exception's message, which may be null.
        callback.onError(new ResponseBean(ResponseBase.ERROR.getResultCode(), e.getMessage()));
    }
}
