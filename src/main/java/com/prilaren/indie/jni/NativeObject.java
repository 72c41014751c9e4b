/*
 * Holds a native handle created at construction through nativeInit; destroy releases it once, then
 * zeroes it so later calls return immediately.
 */
package com.prilaren.indie.jni;

public abstract class NativeObject implements INativeDestroy {
    protected long nativeObj;

    public NativeObject() {
        nativeObj = nativeInit();
    }

    public long getNativeObj() {
        return nativeObj;
    }

    public  void destroy() {
        if (nativeObj == 0L) {
            return;
        }
        nativeDestroy(nativeObj);
        nativeObj = 0L;
    }
}
