package com.prilaren.feedback.message.callback;

import java.util.List;

/**
 * Delivers the keywords that trigger keyword replies; null when failed. It may run on any
 * thread.
 */
public interface KeywordListCallback {
    void onResult(boolean failed, List<String> keywords);
}
