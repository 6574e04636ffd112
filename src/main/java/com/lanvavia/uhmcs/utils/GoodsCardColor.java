/*
 * Parses hex color strings into ARGB ints and derives text, selection border and outline colors
 * from a card background. resolveCardHex chooses a hex string (an explicit color, else the first
 * usable tag mapped through colorMap), which parseHex turns into ARGB. isDark splits backgrounds
 * into dark and light, so titleColor, priceColor and pressedStrokeColor pick white on dark and the
 * light-background defaults otherwise. strokeColor darkens the background for the card outline.
 */
package com.lanvavia.uhmcs.utils;

import androidx.annotation.Nullable;

import java.util.Map;

/**
 * 商品卡「背景色」与「自动文字色」解析。
 */
public final class GoodsCardColor {

    /**
     * @param hex 如 {@code #RGB}、{@code #RRGGBB}、{@code #AARRGGBB}
     * @return ARGB，解析失败 null
     */
    @Nullable
    public static Integer parseHex(@Nullable String hex) {
        if (hex == null) return null;
        String h = hex.trim();
        if (h.isEmpty()) return null;
        if (h.charAt(0) == '#') h = h.substring(1);
        if (h.length() == 3) {
            // Shorthand doubles each digit: "f80" becomes "ff8800".
            h = "" + h.charAt(0) + h.charAt(0) + h.charAt(1) + h.charAt(1)
                    + h.charAt(2) + h.charAt(2);
        }
        if (h.length() == 6) {
            try {
                int rgb = Integer.parseInt(h, 16);
                // Six digits carry no alpha, so full opacity is forced: "ff8800" yields
                // 0xFFFF8800.
                return 0xFF000000 | rgb;
            } catch (NumberFormatException e) {
                return null;
            }
        }
        if (h.length() == 8) {
            try {
                // Long parsing handles values above 7FFFFFFF that Integer.parseInt would reject;
                // the cast keeps the low 32 bits, so "80FF0000" gives 0x80FF0000.
                return (int) Long.parseLong(h, 16);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        // Any other length, such as 4 or 5 digits, is rejected.
        return null;
    }

    /** 深底用白字 */
    public static final int LIGHT_TEXT = 0xFFFFFFFF;

    /** 浅底默认标题 */
    public static final int DEFAULT_TITLE = 0xFF18181B;

    /** 浅底默认价格 */
    public static final int DEFAULT_PRICE = 0xFF1359FE;

    /** 选中边框（与默认价格同色） */
    public static final int PRESSED_STROKE = DEFAULT_PRICE;

    /** 选中边框：浅底用默认色，深底用白色 */
    public static int pressedStrokeColor(int cardBgArgb) {
        return isDark(cardBgArgb) ? LIGHT_TEXT : DEFAULT_PRICE;
    }

    /** 标题色 */
    public static int titleColor(int cardBgArgb) {
        return isDark(cardBgArgb) ? LIGHT_TEXT : DEFAULT_TITLE;
    }

    /** 价格色 */
    public static int priceColor(int cardBgArgb) {
        return isDark(cardBgArgb) ? LIGHT_TEXT : DEFAULT_PRICE;
    }

    /**
     * 优先使用可解析的 {@code hexColor}；
     * 否则解析 {@code colorTags} 逗号串，取首个在 {@code colorMap}（标签名→十六进制色）中可解析的颜色。
     */
    @Nullable
    public static String resolveCardHex(@Nullable String hexColor,
                                        @Nullable String colorTags,
                                        @Nullable Map<String, String> colorMap) {
        // A non-null parse result means hexColor is non-null; the trimmed string is returned, not
        // the ARGB value.
        if (parseHex(hexColor) != null) return hexColor.trim();
        if (colorTags != null && colorMap != null && !colorMap.isEmpty()) {
            // Tags are tried in order and the first with a parsable mapping wins; blank tags and
            // tags with missing or unparsable mappings are skipped.
            for (String part : colorTags.split(",")) {
                if (part == null) continue;
                String name = part.trim();
                if (name.isEmpty()) continue;
                String hex = colorMap.get(name);
                if (parseHex(hex) != null) return hex.trim();
            }
        }
        return null;
    }

    public static boolean isDark(int argb) {
        int r = (argb >> 16) & 0xFF;
        int g = (argb >> 8) & 0xFF;
        int b = argb & 0xFF;
        // Weighted luma ignores alpha; below 55% counts as dark. Pure red gives 0.299 × 255 ≈
        // 76.2, ratio 0.299, so dark; white gives 1.0, so light.
        double luminance = 0.299 * r + 0.587 * g + 0.114 * b;
        return luminance / 255.0 < 0.55;
    }

    /** 背景色各通道乘以 0.88 得到的不透明边框色 */
    public static int strokeColor(int bgArgb) {
        int r = (bgArgb >> 16) & 0xFF;
        int g = (bgArgb >> 8) & 0xFF;
        int b = bgArgb & 0xFF;
        double k = 0.88;
        // Truncating cast: channel 200 becomes 176 and 255 becomes 224 (224.4); the source alpha
        // is dropped and the result is opaque.
        r = (int) (r * k);
        g = (int) (g * k);
        b = (int) (b * k);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    private GoodsCardColor() {}
}
