/*
 * Process-wide mutable static state; launchCount stays -1 until App's background startup task sets
 * it.
 */
package com.prilaren.indie;

public class AppState {
    public static int musicCategoryPage = 1;

    public static volatile int unreadFeedbackCount;
    public static int launchCount = -1;

    public static boolean isVip;
    public static boolean isDebug;
}
