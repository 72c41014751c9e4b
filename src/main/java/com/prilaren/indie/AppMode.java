/*
 * Selects the app mode; App sets isGpVersion when CURRENT equals ENABLED.
 */
package com.prilaren.indie;

public final class AppMode {
    public static final Integer ENABLED = 1;
    public static final Integer DISABLED = 0;

    // 切换应用模式
    public static final Integer CURRENT = DISABLED;
}
