package com.prilaren.feedback.message.callback;

/**
 * Answer to a session restore: true when the server restored the session, false when it has
 * the question as resolved (or the request failed). It may run on any thread.
 */
public interface ReplyCallback {
    void onResult(boolean restored);
}
