/*
 * Pairs creation of a native handle with its release by that handle.
 */
package com.prilaren.indie.jni;

public interface INativeDestroy {

    public long nativeInit();

    public void nativeDestroy(long handle);
}
