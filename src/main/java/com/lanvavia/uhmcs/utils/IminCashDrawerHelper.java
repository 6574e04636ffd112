/*
 * Detects IMIN hardware from Build fields and opens the built-in cash drawer through the IMIN SDK.
 * The two are independent: openCashBox does not call looksLikeIminDevice, so the caller decides
 * whether to try the drawer.
 */
package com.lanvavia.uhmcs.utils;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.imin.library.IminSDKManager;

/**
 * IMIN 内置现金钱箱
 */
public final class IminCashDrawerHelper {

    private static final String TAG = "IminCashDrawer";

    private IminCashDrawerHelper() {}

    /**
     * 根据 Build 信息判断是否为 IMIN 设备。
     */
    public static boolean looksLikeIminDevice() {
        String brand = safe(Build.BRAND);
        String manufacturer = safe(Build.MANUFACTURER);
        String model = safe(Build.MODEL);
        String product = safe(Build.PRODUCT);
        String device = safe(Build.DEVICE);

        // Joining all fields lowercased lets a vendor name in any one field match; e.g. brand
        // "iMin" yields "imin ..." and returns true.
        String fp = (brand + " " + manufacturer + " " + model + " " + product + " " + device).toLowerCase();

        if (fp.contains("imin") || fp.contains("neostra")) {
            return true;
        }

        // Fallback when no vendor name appears: known device or model prefixes.
        String deviceUpper = device.toUpperCase();
        String modelUpper = model.toUpperCase();
        return deviceUpper.startsWith("I20D")
                || deviceUpper.startsWith("I22")
                || modelUpper.startsWith("D4-")
                || modelUpper.equals("D4")
                || modelUpper.startsWith("D4 ");
    }

    /**
     * @return true 已调用 opencashBox
     */
    public static boolean openCashBox(Context context) {
        if (context == null) {
            return false;
        }
        Context sdkContext = context;
        // The application context is preferred; the given context is used only if it is null.
        Context app = context.getApplicationContext();
        if (app != null) {
            sdkContext = app;
        }
        try {
            IminSDKManager.opencashBox(sdkContext);
            Log.i(TAG, "IminSDKManager.opencashBox(context) ok brand=" + Build.BRAND + " model=" + Build.MODEL
                    + " device=" + Build.DEVICE);
            return true;
        } catch (Throwable e) {
            Log.e(TAG, "IminSDKManager.opencashBox(context) failed, trying no-arg", e);
        }
        // The result is false only when both overloads throw.
        try {
            IminSDKManager.opencashBox();
            Log.i(TAG, "IminSDKManager.opencashBox() ok");
            return true;
        } catch (Throwable t2) {
            Log.e(TAG, "IminSDKManager.opencashBox() failed", t2);
            return false;
        }
    }

    /**
     * Null becomes empty so that concatenation and case conversion never meet null.
     */
    private static String safe(String s) {
        return s == null ? "" : s.trim();
    }
}
