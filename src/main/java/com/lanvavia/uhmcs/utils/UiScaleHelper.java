/*
 * Computes the densityDpi an activity should use so that layouts designed for 1350dp fit narrower
 * screens. The result is adjusted by a user-chosen level S, M or L, kept in the user_info
 * SharedPreferences under ui_scale_level. applyAndRecreate stores the level and recreates the
 * activity.
 */
package com.lanvavia.uhmcs.utils;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

/**
 * 界面缩放档位：S / M(默认) / L。
 * 先按屏幕宽度相对设计宽度自动缩小，再按用户档位微调。
 */
public final class UiScaleHelper {

    private static final float DESIGN_WIDTH_DP = 1350f;

    public static final String LEVEL_S = "S";
    public static final String LEVEL_M = "M";
    public static final String LEVEL_L = "L";

    private static final String PREF_KEY = "ui_scale_level";

    private UiScaleHelper() {
    }

    public static String getLevel(Context context) {
        if (context == null) {
            return LEVEL_M;
        }
        String level = appContext(context).getSharedPreferences("user_info", Context.MODE_PRIVATE)
                .getString(PREF_KEY, LEVEL_M);
        if (LEVEL_S.equals(level) || LEVEL_L.equals(level) || LEVEL_M.equals(level)) {
            return level;
        }
        return LEVEL_M;
    }

    public static void setLevel(Context context, String level) {
        if (context == null) {
            return;
        }
        // Anything other than an exact S or L, including null and lower-case letters, is stored as
        // M.
        if (!LEVEL_S.equals(level) && !LEVEL_L.equals(level)) {
            level = LEVEL_M;
        }
        appContext(context).getSharedPreferences("user_info", Context.MODE_PRIVATE)
                .edit().putString(PREF_KEY, level).apply();
    }

    private static Context appContext(Context context) {
        Context app = context.getApplicationContext();
        return app != null ? app : context;
    }

    /**
     * @return 档位偏移系数，叠加在自动 scale 之后
     */
    public static float userBias(String level) {
        if (LEVEL_S.equals(level)) {
            return 0.86f;
        }
        if (LEVEL_L.equals(level)) {
            return 1.08f;
        }
        return 1f;
    }

    /**
     * 按设计宽度计算自动缩放（不超过 1），再乘用户档位，返回最终 densityDpi；参数无效时返回 -1。
     */
    public static int scaledDensityDpi(Context context, DisplayMetrics metrics) {
        if (context == null || metrics == null || metrics.density <= 0f || metrics.widthPixels <= 0) {
            return -1;
        }
        // Example: 1920 px at density 2 is 960dp, so autoCap is 960/1350 ≈ 0.711. With level M and
        // densityDpi 320 that gives round(227.6) = 228; with S, 0.711 × 0.86 ≈ 0.612 is clamped to
        // 0.62, giving 198. Screens 1350dp or wider get autoCap 1 and are enlarged only by level
        // L.
        float widthDp = metrics.widthPixels / metrics.density;
        float autoCap = Math.min(1f, widthDp / DESIGN_WIDTH_DP);
        float userBias = userBias(getLevel(context));
        float scale = clamp(autoCap * userBias, 0.62f, 1.12f);
        // A scale within 0.008 of 1 returns the device's own densityDpi unchanged instead of a
        // rounded near-equal value.
        if (Math.abs(scale - 1f) < 0.008f) {
            return metrics.densityDpi;
        }
        int basePpi = metrics.densityDpi > 0 ? metrics.densityDpi : DisplayMetrics.DENSITY_DEFAULT;
        return Math.max(100, Math.round(basePpi * scale));
    }

    /** 保存并重建 Activity 以生效 */
    public static void applyAndRecreate(Activity activity, String level) {
        if (activity == null) {
            return;
        }
        setLevel(activity, level);
        activity.recreate();
    }

    private static float clamp(float value, float lo, float hi) {
        return Math.max(lo, Math.min(hi, value));
    }
}
