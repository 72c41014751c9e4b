package com.prilaren.feedback.message.callback;

import com.prilaren.feedback.http.response.KeywordReply;

import java.util.List;

/**
 * Answer to a keyword-reply request. When toalive is false the replies are queued and shown by
 * the next auto reply; when true they are dropped and the question counts as resolved. It may
 * run on any thread.
 */
public interface KeywordCallback {
    void onResult(boolean toalive, List<KeywordReply> replies);
}
