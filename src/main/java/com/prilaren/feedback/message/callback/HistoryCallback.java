package com.prilaren.feedback.message.callback;

import com.prilaren.feedback.message.Message;

import java.util.List;

/**
 * Delivers the messages after a given id. hasMore tells whether the server holds more than this
 * page. failed is true when the request failed. It may run on any thread.
 */
public interface HistoryCallback {
    void onResult(boolean failed, boolean hasMore, List<Message> messages);
}
