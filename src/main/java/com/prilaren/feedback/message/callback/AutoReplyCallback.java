package com.prilaren.feedback.message.callback;

import com.prilaren.feedback.http.response.AutoReplyResponse;

/**
 * Delivers the auto-reply set (opening replies, question list, per-question replies). failed is
 * true when the request failed; the response is then null. It may run on any thread.
 */
public interface AutoReplyCallback {
    void onResult(boolean failed, AutoReplyResponse autoReplyResponse);
}
