/*
 * Receives one asynchronous result; CrashRecorder calls it on its executor thread.
 */
package com.prilaren.crash;

public interface DataCallback<T> {
    void onResult(T data);
}
