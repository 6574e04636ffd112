/*
 * Prices goods sold by weight: a list price per unit becomes an amount for a weight in grams,
 * using a table of grams per unit. canonicalUnit reduces unit names, including several Chinese
 * ones, to a table key, falling back to kg. gramsPerUnit reads the table and calcAmount divides by
 * it. The table is filled once in the static block and afterwards only read.
 */
package com.lanvavia.uhmcs.utils;

import android.text.TextUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Weight pricing: list price is per display unit (kg, ct, g, oz, lb, …).
 * Amount = weight_in_grams × price_per_unit / grams_per_unit, rounded to 2 decimal places.
 */
public final class WeightPriceUtils {

    private static final Map<String, BigDecimal> GRAMS = new HashMap<>();

    static {
        // Keys are lowercase names or Chinese characters, and several are aliases of one weight:
        // jin, 斤 and 500g are 500 g, while liang and 两 are 50 g.
        put("g", "1");
        put("gram", "1");
        put("kg", "1000");
        put("kilogram", "1000");
        put("t", "1000000");
        put("oz", "28.349523125");
        put("lb", "453.59237");
        put("lbs", "453.59237");
        put("pound", "453.59237");
        put("st", "6350.29318");
        put("jin", "500");
        put("斤", "500");
        put("500g", "500");
        put("liang", "50");
        put("两", "50");
        put("catty", "604.78982");
        put("tael", "37.799366256");
        put("momme", "3.75");
        put("kan", "3750");
        put("ct", "0.2");
    }

    private WeightPriceUtils() {
    }

    private static void put(String unit, String gramsPerUnit) {
        GRAMS.put(unit, new BigDecimal(gramsPerUnit));
    }

    public static boolean isWeightType(String onlineType) {
        // Accepts "weight" or "1", whereas WeightStockUtils.isWeightType accepts only "weight".
        return "weight".equals(onlineType) || "1".equals(onlineType);
    }

    public static boolean isKgUnit(String unit) {
        return unit != null && unit.equalsIgnoreCase("kg");
    }

    public static String canonicalUnit(String unit) {
        if (TextUtils.isEmpty(unit)) {
            // A missing unit is taken as kg.
            return "kg";
        }
        String u = unit.trim().toLowerCase(Locale.US);
        if ("公斤".equals(u) || "千克".equals(u)) {
            return "kg";
        }
        if ("克".equals(u)) {
            return "g";
        }
        if ("磅".equals(u)) {
            return "lb";
        }
        // Unknown units fall back to kg, checking both the lowercased and the raw text; "LB" gives
        // "lb", "furlong" gives "kg".
        if (!GRAMS.containsKey(u) && !GRAMS.containsKey(unit)) {
            return "kg";
        }
        // The 500 g aliases are reported as "jin".
        if ("500g".equals(u) || "斤".equals(u)) {
            return "jin";
        }
        return u;
    }

    public static BigDecimal gramsPerUnit(String unit) {
        String key = canonicalUnit(unit);
        BigDecimal g = GRAMS.get(key);
        if (g == null) {
            // Falls back to the raw unit text, and then to 1000 g as for kg.
            g = GRAMS.get(unit);
        }
        return g != null ? g : new BigDecimal("1000");
    }

    public static String formatListPrice(String symbol, String price, String onlineType, String unit) {
        if (!isWeightType(onlineType)) {
            return symbol + price;
        }
        // For example "¥", "12.00", "weight", "KG" gives "¥12.00/kg"; other goods show no unit.
        return symbol + price + "/" + canonicalUnit(unit);
    }

    /**
     * @param weightInput weight in grams
     * @param pricePerUnit price per display unit
     */
    public static BigDecimal calcAmount(String weightInput, String pricePerUnit, String unit) {
        // Unparseable weight or price becomes zero, giving an amount of 0.00.
        BigDecimal w = safeDecimal(weightInput);
        BigDecimal p = safeDecimal(pricePerUnit);
        BigDecimal gramsPerUnit = gramsPerUnit(unit);
        if (gramsPerUnit.compareTo(BigDecimal.ZERO) <= 0) {
            return BigDecimal.ZERO;
        }
        // 250 g at 12.00 per kg: 250×12/1000 = 3, giving 3.00. 100 g at 5 per lb:
        // 500/453.59237 = 1.1023…, giving 1.10. Rounded once, straight to 2 places.
        return w.multiply(p).divide(gramsPerUnit, 2, RoundingMode.HALF_UP);
    }

    public static BigDecimal calcDiscountedLine(String weight, String pricePerUnit, String unit) {
        // Same as calcAmount; any discount must already be folded into pricePerUnit, for instance
        // via calcDiscountedPricePerUnit.
        return calcAmount(weight, pricePerUnit, unit);
    }

    public static BigDecimal calcDiscountedPricePerUnit(String listPrice, String discount) {
        BigDecimal p = safeDecimal(listPrice);
        BigDecimal d = safeDecimal(discount);
        // discount is a percentage: 12.00 at 85 gives 10.2000, kept to four places while
        // calcAmount rounds the line total to two.
        return p.multiply(d).divide(new BigDecimal("100"), 4, RoundingMode.HALF_UP);
    }

    private static BigDecimal safeDecimal(String value) {
        // Surrounding spaces are trimmed. Empty or unparseable input becomes zero.
        if (TextUtils.isEmpty(value)) {
            return BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(value.trim());
        } catch (Exception ignored) {
            return BigDecimal.ZERO;
        }
    }
}
