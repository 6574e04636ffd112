/*
 * Stores and resolves the cash-drawer profile that decides how the drawer is opened. The choice
 * lives in the "user_info" shared preferences under one key, reached through the application
 * context when there is one. getProfile and setProfile both turn any unknown value into auto.
 * sequencesFor turns a profile into the raw byte sequences to send, while usesIminSdk marks the
 * one profile that has none.
 */
package com.lanvavia.uhmcs.utils;

import android.content.Context;

/**
 * Cash drawer profiles: raw ESC/POS bytes sent through the POS printer, or the IMIN SDK
 * ({@code imin_sdk}) which uses no raw sequences.
 */
public final class CashDrawerConfig {

    private static final String PREF_KEY = "cash_drawer_profile";

    public static final String PROFILE_AUTO = "auto";
    /** Drawer opened through the IMIN SDK; no raw sequences. */
    public static final String PROFILE_IMIN = "imin_sdk";
    /** Pin 2: ESC @, then ESC p 0. */
    public static final String PROFILE_ESC_P_PIN2 = "esc_p_pin2";
    /** Pin 5: ESC @, then ESC p 1. */
    public static final String PROFILE_ESC_P_PIN5 = "esc_p_pin5";
    /** DLE DC4 real-time sequence. */
    public static final String PROFILE_SUNMI_DLE = "sunmi_dle";
    /** Longer pulse on pin 2. */
    public static final String PROFILE_ESC_P_LONG = "esc_p_long";

    private CashDrawerConfig() {
    }

    /**
     * A null context or a stored value outside the six known ids yields auto, so callers only ever
     * see a known id.
     */
    public static String getProfile(Context context) {
        if (context == null) {
            return PROFILE_AUTO;
        }
        Context app = appContext(context);
        String saved = app.getSharedPreferences("user_info", Context.MODE_PRIVATE)
                .getString(PREF_KEY, PROFILE_AUTO);
        if (PROFILE_IMIN.equals(saved) || PROFILE_ESC_P_PIN2.equals(saved) || PROFILE_ESC_P_PIN5.equals(saved)
                || PROFILE_SUNMI_DLE.equals(saved) || PROFILE_ESC_P_LONG.equals(saved) || PROFILE_AUTO.equals(saved)) {
            return saved;
        }
        return PROFILE_AUTO;
    }

    /**
     * True once any value is stored, including an explicit auto, which getProfile alone cannot
     * tell apart from nothing saved.
     */
    public static boolean hasSavedProfile(Context context) {
        if (context == null) {
            return false;
        }
        return appContext(context).getSharedPreferences("user_info", Context.MODE_PRIVATE)
                .contains(PREF_KEY);
    }

    /**
     * Null and unknown ids are stored as auto, and a null context stores nothing; apply updates
     * the in-memory preferences at once and writes to disk in the background.
     */
    public static void setProfile(Context context, String profile) {
        if (context == null) {
            return;
        }
        String normalized = PROFILE_IMIN.equals(profile) || PROFILE_ESC_P_PIN2.equals(profile)
                || PROFILE_ESC_P_PIN5.equals(profile) || PROFILE_SUNMI_DLE.equals(profile)
                || PROFILE_ESC_P_LONG.equals(profile) ? profile : PROFILE_AUTO;
        appContext(context).getSharedPreferences("user_info", Context.MODE_PRIVATE)
                .edit().putString(PREF_KEY, normalized).apply();
    }

    /**
     * Falls back to the given context when it has no application context.
     */
    private static Context appContext(Context context) {
        Context app = context.getApplicationContext();
        return app != null ? app : context;
    }

    public static boolean usesIminSdk(String profile) {
        return PROFILE_IMIN.equals(profile);
    }

    /** Raw ESC/POS sequences to try in order; empty for the IMIN SDK profile. */
    public static byte[][] sequencesFor(String profile) {
        // The pin 2 and long-pulse sequences differ only in their last two bytes, and fresh arrays
        // are built on each call.
        byte[] escPPin2 = new byte[]{0x1B, 0x40, 0x1B, 0x70, 0x00, 0x60, 0x60};
        byte[] escPPin5 = new byte[]{0x1B, 0x40, 0x1B, 0x70, 0x01, 0x60, 0x60};
        byte[] sunmiDle = new byte[]{0x10, 0x14, 0x00, 0x00, 0x00};                           // DLE DC4
        byte[] longPulsePin2 = new byte[]{0x1B, 0x40, 0x1B, 0x70, 0x00, (byte) 0xFA, (byte) 0xFA};
        if (PROFILE_IMIN.equals(profile)) {
            return new byte[0][];
        }
        if (PROFILE_ESC_P_PIN2.equals(profile)) {
            return new byte[][]{escPPin2};
        }
        if (PROFILE_ESC_P_PIN5.equals(profile)) {
            return new byte[][]{escPPin5};
        }
        if (PROFILE_SUNMI_DLE.equals(profile)) {
            return new byte[][]{sunmiDle};
        }
        if (PROFILE_ESC_P_LONG.equals(profile)) {
            return new byte[][]{longPulsePin2};
        }
        // Auto, and any unknown id including null, get all four sequences in this order for the
        // caller to try.
        return new byte[][]{
                sunmiDle,
                escPPin2,
                escPPin5,
                longPulsePin2
        };
    }

    /**
     * Lists all six ids, with auto first.
     */
    public static String[] allProfileIds() {
        return new String[]{
                PROFILE_AUTO,
                PROFILE_IMIN,
                PROFILE_SUNMI_DLE,
                PROFILE_ESC_P_PIN2,
                PROFILE_ESC_P_PIN5,
                PROFILE_ESC_P_LONG,
        };
    }

    /**
     * Labels are the ids themselves; an unknown id or null reads as auto.
     */
    public static String profileLabel(String profile) {
        if (PROFILE_IMIN.equals(profile)) {
            return "imin_sdk";
        }
        if (PROFILE_SUNMI_DLE.equals(profile)) {
            return "sunmi_dle";
        }
        if (PROFILE_ESC_P_PIN2.equals(profile)) {
            return "esc_p_pin2";
        }
        if (PROFILE_ESC_P_PIN5.equals(profile)) {
            return "esc_p_pin5";
        }
        if (PROFILE_ESC_P_LONG.equals(profile)) {
            return "esc_p_long";
        }
        return "auto";
    }
}
