/*
 * Chooses output, preview and canvas sizes from a device tier built from total RAM, free heap,
 * system available memory, and whether the CPU hardware string appears in high- or mid-end lists.
 * The hardware string is read once from /proc/cpuinfo or Build.HARDWARE and cached. The lists come
 * from the config fetched in init, with built-in lists as fallback. Each size passes through
 * fitSize, which caps the long and short sides while keeping the ratio.
 */
package com.prilaren.indie.util;

import android.os.Build;
import android.util.Size;

import com.prilaren.indie.App;
import com.prilaren.indie.bean.CPUConfig;
import com.prilaren.indie.billing.ConfigManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.LinkedList;
import java.util.List;

public class CpuUtil {

    /**
     * Cached hardware string with spaces stripped; null until first read.
     */
    public static String cpuHardware;
    /**
     * Config from init; when it or one of its lists is null, the built-in lists apply.
     */
    public static CPUConfig cpuConfig;

    /**
     * Fills the hardware cache, DeviceUtil's RAM cache and the config; without it the size methods
     * still work but use the built-in CPU lists.
     */
    public static void init() {
        getCpuHardware();
        DeviceUtil.getTotalMemoryGb(App.appContext);
        cpuConfig = ConfigManager.getInstance().getCpuConfig();
    }

    public static Size getRecordSize(int width, int height) {
        int totalMemoryGb = DeviceUtil.getTotalMemoryGb(App.appContext);
        boolean isHighEndCpu = isHighEndCpu();
        boolean isMidEndCpu = !isHighEndCpu && isMidEndCpu();
        boolean isLowEndCpu = !isHighEndCpu && !isMidEndCpu;

        long freeMemoryMb = DeviceUtil.getFreeMemoryMb();
        float availableMemoryGb = DeviceUtil.getAvailableMemoryGb(App.appContext);
        // High memory needs more than 400 MB of heap headroom and more than 1.6 GB of system
        // available memory; low memory means failing even the 160 MB and 0.8 GB bar.
        boolean isHighMem = freeMemoryMb > 400 && availableMemoryGb > 1.6f;
        boolean isLowMem = !isHighMem && (!(freeMemoryMb > 160 && availableMemoryGb > 0.8f));

        // Tiers run from largest to smallest, and each matching rule overwrites the last, so the
        // strictest wins; e.g. 8 GB with a mid-end CPU and normal memory ends at 2560×1440.
        int maxWidth = 4096;
        int maxHeight = 2460;
        if (!isHighMem) {
            maxWidth = 3840;
            maxHeight = 2160;
        }
        if (totalMemoryGb < 8
                || !isHighEndCpu) {
            maxWidth = 2560;
            maxHeight = 1440;
        }
        if (totalMemoryGb < 6
                || isLowEndCpu
                || isLowMem) {
            maxWidth = 1920;
            maxHeight = 1080;
        }
        if (totalMemoryGb < 4) {
            maxWidth = 1280;
            maxHeight = 720;
        }
        if (totalMemoryGb < 2) {
            maxWidth = 854;
            maxHeight = 480;
        }
        return fitSize(width, height, maxWidth, maxHeight);
    }

    public static Size getDefaultSize(int width, int height) {
        return fitSize(width, height, 1280, 720);
    }

    /**
     * Bounds are swapped for portrait or square input, then width and height are capped in turn;
     * e.g. 4000×3000 into 1920×1080 becomes 1920×1440, then 1440×1080. Smaller sizes pass
     * unchanged.
     */
    private static Size fitSize(int width, int height, int maxWidth, int maxHeight) {
        float ratio = width * 1.0f / height;
        boolean isLandscape = ratio > 1.0f;
        int tmp = maxWidth;
        if (!isLandscape) {
            maxWidth = maxHeight;
            maxHeight = tmp;
        }
        if (width > maxWidth) {
            height = Math.round(maxWidth / ratio);
            width = maxWidth;
        }
        if (height > maxHeight) {
            width = Math.round(maxHeight * ratio);
            height = maxHeight;
        }
        return new Size(width, height);
    }

    /**
     * The short side is 2160 and the long side follows the ratio; e.g. 16/9 gives 3840×2160 and 2
     * gives 4320×2160. Low memory halves both sides, and a side over 3840 halves them again, so
     * both can apply.
     */
    public static Size getAspectSize(float ratio) {
        int totalMemoryGb = DeviceUtil.getTotalMemoryGb(App.appContext);
        int shortSide = 2160;
        int width = shortSide;
        int height = shortSide;
        int portraitHeight = Math.round(shortSide / ratio);
        if (ratio > 1.0f) {
            width = Math.round(shortSide * ratio);
        } else {
            height = portraitHeight;
        }
        if (totalMemoryGb < 4
                || DeviceUtil.getFreeMemoryMb() < 256
                || DeviceUtil.getAvailableMemoryGb(App.appContext) < 0.5f) {
            width /= 2;
            height /= 2;
        }
        if (width > 3840 || height > 3840) {
            width /= 2;
            height /= 2;
        }

        return new Size(width, height);
    }

    /**
     * Same tiers as for recording but coarser: 2560×1440 only for a high-end CPU with at least 6
     * GB, after which RAM alone lowers the cap.
     */
    public static Size getPreviewSizeForDevice(int width, int height) {
        int totalMemoryGb = DeviceUtil.getTotalMemoryGb(App.appContext);
        int maxWidth;
        int maxHeight;
        if (isHighEndCpu()
                && totalMemoryGb >= 6) {
            maxWidth = 2560;
            maxHeight = 1440;
        } else {
            maxWidth = 1920;
            maxHeight = 1080;
        }
        if (totalMemoryGb < 4) {
            maxWidth = 1280;
            maxHeight = 720;
        }
        if (totalMemoryGb < 2) {
            maxWidth = 854;
            maxHeight = 480;
        }

        return fitSize(width, height, maxWidth, maxHeight);
    }

    public static String getCpuHardware() {
        if (cpuHardware == null) {
            cpuHardware = readCpuHardware();
        }
        if (cpuHardware != null) {
            // Stripping runs on every call, since spaces must be removed before matching the
            // space-free list entries.
            cpuHardware = cpuHardware.replaceAll(" +", "");
        }
        return cpuHardware;
    }

    /**
     * Keeps only the last line of /proc/cpuinfo; if it contains Hardware, returns the text after
     * the first colon and its whitespace. Otherwise, and on any read or split failure,
     * Build.HARDWARE is returned.
     */
    public static String readCpuHardware() {
        String hardware = "";
        try (FileReader cpuinfo = new FileReader("/proc/cpuinfo");
             BufferedReader br = new BufferedReader(cpuinfo)) {
            String curLine;
            while ((curLine = br.readLine()) != null) {
                hardware = curLine;
            }

            if (hardware.contains("Hardware")) {
                return hardware.split(":\\s+", 2)[1];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return Build.HARDWARE;
    }

    /**
     * Matching is exact and case-sensitive, via List.contains on the stripped hardware string.
     */
    private static boolean isHighEndCpu() {
        List<String> list = null;
        if (cpuConfig != null) {
            list = cpuConfig.highList;
        }
        if (list == null) {
            list = getHighEndList();
        }

        return list.contains(getCpuHardware());
    }

    private static boolean isMidEndCpu() {
        List<String> list = null;
        if (cpuConfig != null) {
            list = cpuConfig.mediumList;
        }
        if (list == null) {
            list = getMidEndList();
        }

        return list.contains(getCpuHardware());
    }

    /**
     * Fallback lists used when the config lacks them; entries must match the stripped hardware
     * string exactly.
     */
    private static List<String> getHighEndList() {
        List<String> list = new LinkedList<>();
        list.add("HisiliconKirin990");
        list.add("HisiliconKirin980");
        list.add("HisiliconKirin970");
        list.add("HisiliconKirin810");
        list.add("kirin990");
        list.add("kirin980");
        list.add("kirin970");
        list.add("HisiliconKirin810");
        list.add("HisiliconKirin820");
        list.add("QualcommTechnologies,IncKONA");
        list.add("QualcommTechnologies,IncSM8250");
        list.add("QualcommTechnologies,IncSM8150_Plus");
        list.add("QualcommTechnologies,IncSM8150");
        list.add("QualcommTechnologies,IncSM8150P");
        list.add("QualcommTechnologies,IncSDM845");
        list.add("QualcommTechnologies,IncSDM730GAIE");
        list.add("QualcommTechnologies,IncSDM730");
        list.add("QualcommTechnologies,IncSDM765");
        list.add("QualcommTechnologies,IncSDM765GATE");
        list.add("QualcommTechnologies,IncMSM8998");
        list.add("SAMSUNGExynos9820");
        list.add("SAMSUNGExynos9810");
        list.add("SAMSUNGExynos8895");
        list.add("MT6885");
        list.add("MTK6785");
        return list;
    }

    private static List<String> getMidEndList() {
        List<String> list = new LinkedList<>();
        list.add("QualcommTechnologies,IncSDM636");
        list.add("QualcommTechnologies,IncSDM660");
        list.add("QualcommTechnologies,IncSDM665");
        list.add("QualcommTechnologies,IncSDM670");
        list.add("QualcommTechnologies,IncSDM675");
        list.add("QualcommTechnologies,IncMSM8996");
        list.add("QualcommTechnologies,IncMSM8996pro");
        list.add("QualcommTechnologies,IncSM7125");
        list.add("QualcommTechnologies,IncSM6150");
        list.add("QualcommTechnologies,IncMSM8976SG");

        list.add("HisiliconKirin710");
        list.add("HisiliconKirin950");
        list.add("HisiliconKirin955");
        list.add("HisiliconKirin965");

        list.add("samsungexynos8890");

        list.add("MT6771");
        list.add("MT6768");
        list.add("MT6762");
        list.add("MT6763");
        return list;
    }
}
