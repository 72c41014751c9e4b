package com.prilaren.feedback.message.callback;

/**
 * Ends a save or send. resolved is true when the server reports the current question as
 * resolved. It may run on any thread.
 */
public interface CompletionCallback {
    void onComplete(boolean resolved);
}
