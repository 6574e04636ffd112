/*
 * Builds rounded, outlined card background drawables from an ARGB card color and returns a mutable
 * drawable for each call. cardBackground looks up a prototype cached under that color, creates it
 * with build on a miss, then copies it through its ConstantState so the returned drawable is
 * normally a separate instance from the cached one.
 */
package com.lanvavia.uhmcs.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.LruCache;

/**
 * 从 {@link GoodsCardColor} 颜色值构造商品卡背景 Drawable。
 * 按颜色值缓存并复用 ConstantState，避免每次 bind 都重新构造。
 */
public final class GoodsCardBackgrounds {
    private static final int CACHE_MAX = 64;
    /**
     * Holds up to 64 colors; beyond that the least recently used prototype is evicted.
     */
    private static final LruCache<Integer, GradientDrawable> CACHE =
            new LruCache<>(CACHE_MAX);

    private GoodsCardBackgrounds() {}

    public static Drawable cardBackground(Context context, int cardColor) {
        GradientDrawable prototype = CACHE.get(cardColor);
        if (prototype == null) {
            prototype = build(context.getResources(), cardColor);
            CACHE.put(cardColor, prototype);
        }
        Drawable.ConstantState state = prototype.getConstantState();
        // mutate() gives the copy its own state, so later changes to it stay off the cached
        // prototype; without a ConstantState the prototype itself is mutated and returned.
        return (state != null ? state.newDrawable(context.getResources()) : prototype).mutate();
    }

    private static GradientDrawable build(Resources res, int cardColor) {
        float d = res.getDisplayMetrics().density;
        // One density-independent pixel, rounded and never below 1px; density 2.75 gives 3px.
        int strokePx = Math.max(1, Math.round(d));
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        // 12dp corners, so density 3 gives a 36px radius.
        gd.setCornerRadius(12f * d);
        gd.setColor(cardColor);
        gd.setStroke(strokePx, GoodsCardColor.strokeColor(cardColor));
        return gd;
    }
}
