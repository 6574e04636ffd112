/*
 * Small static helpers: a click debounce shared by every caller, a sorted list of serial device
 * paths, and the installed version name.
 */
package com.lanvavia.uhmcs.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Utilis {

    private static final int MIN_CLICK_INTERVAL_MS = 500;
    /**
     * One timestamp for the whole app, so a click on any button within 500 ms of an accepted click
     * on another is rejected too.
     */
    private static long lastClickTime;

    /** True when this click follows the last one too closely and is to be ignored. */
    public static synchronized boolean isFastClick() {
        long now = System.currentTimeMillis();
        // Only accepted clicks reset the timer: clicks at 0, 300 and 600 ms give accepted,
        // rejected (300 < 500), accepted (600 ≥ 500).
        boolean fast = now - lastClickTime < MIN_CLICK_INTERVAL_MS;
        if (!fast) {
            lastClickTime = now;
        }
        return fast;
    }

    /**
     * The serial ports this device has (/dev/ttyS*, /dev/ttyUSB*), as full paths. The system
     * property pos.serial.dir lists another directory instead of /dev.
     */
    public static List<String> getSerialPort() {
        List<String> ports = new ArrayList<>();
        File[] files = new File(System.getProperty("pos.serial.dir", "/dev")).listFiles((dir, name) -> name.startsWith("ttyS") || name.startsWith("ttyUSB"));
        // listFiles returns null when the directory is missing or cannot be read, which yields an
        // empty list.
        if (files != null) {
            // Sorted by name, so ttyS10 comes before ttyS2.
            Arrays.sort(files);
            for (File file : files) {
                ports.add(file.getAbsolutePath());
            }
        }
        return ports;
    }

    /** The installed version name, or "" when it can't be read. */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
