/*
 * Looks up on-screen and receipt currency labels for the user's configured currency code in a
 * fixed list. It also reads the regional decimal places from the login data and formats amounts
 * through CheckoutMoneyMath with those labels. Screen formatting uses the symbol and shows zero on
 * bad input. Receipt formatting uses the print code followed by a space and keeps unparsable text
 * as it is.
 */
package com.lanvavia.uhmcs.utils;

import android.text.TextUtils;

import com.lanvavia.uhmcs.bean.LoginBase;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 货币工具类
 * 负责根据用户设置的货币类型，返回对应的货币符号
 */

public class CurrencyUtils {

    /**
     * One selectable currency: name is the bracketed code, symbol prefixes on-screen amounts and
     * print prefixes receipt amounts.
     */
    public static class CurrencyBean {
        public String name;
        public String code;
        public String symbol;
        /** 打印票据使用的货币缩写。 */
        public String print;
        public CurrencyBean(String name, String code, String symbol, String print) {
            this.name = name;
            this.code = code;
            this.symbol = symbol;
            this.print = print;
        }
    }

    public static List<CurrencyBean> getCurrencyList() {
        // A new list is built on every call, so changes a caller makes to it do not affect later
        // lookups.
        List<CurrencyBean> list = new ArrayList<>();
        // print 与 code 一致；symbol 为展示符号
        list.add(new CurrencyBean("(USD)", "USD", "$", "USD"));
        list.add(new CurrencyBean("(AED)", "AED", "AED", "AED"));
        list.add(new CurrencyBean("(THB)", "THB", "฿", "THB"));
        list.add(new CurrencyBean("(MXN)", "MXN", "MX$", "MXN"));
        list.add(new CurrencyBean("(RUB)", "RUB", "₽", "RUB"));
        list.add(new CurrencyBean("(SGD)", "SGD", "S$", "SGD"));
        list.add(new CurrencyBean("(MYR)", "MYR", "RM", "MYR"));
        list.add(new CurrencyBean("(EUR)", "EUR", "€", "EUR"));
        list.add(new CurrencyBean("(GBP)", "GBP", "£", "GBP"));
        list.add(new CurrencyBean("(CNY)", "CNY", "￥", "CNY"));
        return list;
    }

    /**
     * 获取当前用户设置的货币符号（如 $、S$、RM、฿）
     */
    public static String getSymbol() {
        // The match is on the upper-cased code. A blank or unlisted code falls back to the CNY
        // entry's symbol.
        String code = UserUtils.getInstance().getCurrencyType().toUpperCase();
        if (TextUtils.isEmpty(code)) return "￥";

        for (CurrencyBean bean : getCurrencyList()) {
            if (bean.code.equals(code)) {
                return bean.symbol;
            }
        }
        return "￥";
    }

    /**
     * 返回后端下发的货币精度（decimal_places），用于金额保留位数。
     * 缺省时按 2 位处理，越界时限制在 0 到 4 之间。
     */
    public static int getDecimalPlaces() {
        try {
            LoginBase loginBase = UserUtils.getInstance().getLoginBase();
            if (loginBase != null
                    && loginBase.getData() != null
                    && loginBase.getData().getUserinfo() != null) {
                // A null at any level of the login data, or any exception, yields the default of
                // 2.
                LoginBase.DataBean.RegionalBean regional = loginBase.getData().getUserinfo().getRegional();
                if (regional != null && regional.getDecimalPlaces() != null) {
                    int dp = regional.getDecimalPlaces();
                    // Out-of-range values are clamped: -1 gives 0 and 6 gives 4.
                    if (dp < 0) return 0;
                    if (dp > 4) return 4;
                    return dp;
                }
            }
        } catch (Exception ignored) {
        }
        return 2;
    }

    /** 按地区小数位同步 CheckoutMoneyMath 的精度。 */
    public static void syncMoneyScaleFromRegional() {
        // The value passed is already clamped, for example 2 when regional data is missing.
        CheckoutMoneyMath.configureScale(getDecimalPlaces());
    }

    /**
     * 打印票据展示用的货币缩写；未匹配时返回货币代码本身。
     */
    public static String getPrinterSymbol() {
        String code = UserUtils.getInstance().getCurrencyType().toUpperCase();
        // A blank code prints as CNY.
        if (TextUtils.isEmpty(code)) return "CNY";

        for (CurrencyBean bean : getCurrencyList()) {
            if (bean.code.equals(code)) {
                return bean.print;
            }
        }
        return code;
    }

    /** 打印用金额：去掉 COMBINED: 前缀后按精度格式化，无法解析时原样输出。 */
    public static String formatPrinterAmount(Object amount) {
        String printerSymbol = getPrinterSymbol();
        // A null or empty amount prints as CheckoutMoneyMath's zero.
        String value = CheckoutMoneyMath.zeroPlain();
        if (amount != null && !TextUtils.isEmpty(String.valueOf(amount))) {
            try {
                // The COMBINED: marker is removed wherever it appears, so "COMBINED:12.5" is
                // parsed as 12.5. If parsing throws, the trimmed original text is printed instead.
                value = CheckoutMoneyMath.money(String.valueOf(amount).replace("COMBINED:", "").trim()).toPlainString();
            } catch (Exception e) {
                value = String.valueOf(amount).trim();
            }
        }
        // An empty print label leaves the bare number. Otherwise label and number are joined by a
        // space, as in "SGD " plus the value.
        if (TextUtils.isEmpty(printerSymbol)) {
            return value;
        }
        return printerSymbol + " " + value;
    }

    /**
     * The symbol is joined with no space. Unlike formatPrinterAmount, any parse failure shows zero
     * rather than the raw text.
     */
    public static String format(Object amount) {
        String symbol = getSymbol();
        if (amount != null && !TextUtils.isEmpty(String.valueOf(amount))) {
            try {
                return symbol + CheckoutMoneyMath.scaledPlain(new BigDecimal(String.valueOf(amount)));
            } catch (Exception e) {
                return symbol + CheckoutMoneyMath.zeroPlain();
            }
        }
        return symbol + CheckoutMoneyMath.zeroPlain();
    }
}
