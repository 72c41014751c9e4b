/*
 * Reads device facts: OS version, manufacturer, total RAM in whole gigabytes (cached after the
 * first nonzero result), the app's heap headroom in megabytes, and system available memory in
 * gigabytes.
 */
package com.prilaren.indie.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;

public class DeviceUtil {

    /**
     * Zero means not yet measured, so a result that rounds to 0 is measured again on the next
     * call.
     */
    private static int cachedMemoryGb;

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static int getTotalMemoryGb(Context context) {
        int result;

        if (cachedMemoryGb > 0) {
            return cachedMemoryGb;
        }

        if (Build.VERSION.SDK_INT >= 16) {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(mi);
            // Decimal gigabytes rounded to nearest; e.g. 5.8e9 bytes gives 6.
            result = Math.round(mi.totalMem * 1.0f / 1000 / 1000 / 1000);
        } else {
            // Default used when /proc/meminfo cannot be read or parsed.
            result = 2;

            try {
                FileReader fileReader = new FileReader("/proc/meminfo");
                BufferedReader bufferedReader = new BufferedReader(fileReader, 2048);
                String firstLine = bufferedReader.readLine();
                String[] parts = firstLine.split("\\s+");
                for (String num : parts) {
                    Log.i(firstLine, num + "\t");
                }

                int initial_memory = Integer.valueOf(parts[1]);//获得系统总内存，单位是KB
                bufferedReader.close();
                // KB to binary GB, truncated: 3,900,000 KB gives 3.
                result = (int) (initial_memory * 1.0f / 1024 / 1024);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        cachedMemoryGb = result;

        return result;
    }

    /**
     * Heap this process can still grow into, computed as max minus allocated plus free; e.g. 512 -
     * 200 + 50 = 362 MB.
     */
    public static long getFreeMemoryMb() {
        float heap = 1024 * 1024;
        return (long) ((Runtime.getRuntime().maxMemory()
                - Runtime.getRuntime().totalMemory()
                + Runtime.getRuntime().freeMemory()) / heap);
    }

    /**
     * System-wide available memory in binary GB, as a fraction.
     */
    public static float getAvailableMemoryGb(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        long memSize = memoryInfo.availMem;
        return memSize / 1024.0f / 1024.0f / 1024.0f;
    }

}
