package com.imin.library;

import android.content.Context;

/**
 * Stand-in for the iMin device SDK (not served here): only the cash-box calls the app makes.
 * The built-in drawer of an iMin device is modelled by a count of kicks it received, which a run
 * can read with {@link #cashBoxKicks()}.
 */
public final class IminSDKManager {

    private static int kicks;

    private IminSDKManager() {
    }

    public static synchronized void opencashBox(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context");
        }
        // Only counts the kick; no cash drawer is driven.
        kicks++;
    }

    public static synchronized void opencashBox() {
        kicks++;
    }

    public static synchronized int cashBoxKicks() {
        return kicks;
    }
}
