/*
 * Supplies receipt text and tax figures for the current shop, which is the first entry of the shop
 * list held by UserUtils; tax rate and mode fall back to the logged-in user's regional settings.
 * Tax math rounds to CheckoutMoneyMath.moneyScale() with HALF_UP and derives net and tax so they
 * add up to gross. The two merge methods change only the in-memory shop object; persistCurrentShop
 * then hands the bean back to UserUtils.setShopDataBean.
 */
package com.lanvavia.uhmcs.utils;

import android.content.Context;
import android.text.TextUtils;

import com.lanvavia.uhmcs.R;
import com.lanvavia.uhmcs.bean.LoginBase;
import com.lanvavia.uhmcs.bean.PrintDataBean;
import com.lanvavia.uhmcs.bean.ShopDataBean;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.json.JSONObject;

/**
 * 收据/打印用的商铺信息（来自 shop 接口字段）
 */
public class ShopReceiptUtils {

    /**
     * gross includes tax, net excludes it, rate is the fraction applied (0 when no tax applies)
     * and mode is the normalized tax mode. A null mode becomes an empty string, which is also what
     * the four-argument constructor gives.
     */
    public static final class TaxBreakdown {
        public final BigDecimal gross;
        public final BigDecimal net;
        public final BigDecimal tax;
        public final BigDecimal rate;
        public final String mode;

        public TaxBreakdown(BigDecimal gross, BigDecimal net, BigDecimal tax, BigDecimal rate) {
            this(gross, net, tax, rate, "");
        }

        public TaxBreakdown(BigDecimal gross, BigDecimal net, BigDecimal tax,
                            BigDecimal rate, String mode) {
            this.gross = gross;
            this.net = net;
            this.tax = tax;
            this.rate = rate;
            this.mode = mode != null ? mode : "";
        }
    }

    private ShopReceiptUtils() {
    }

    /**
     * Any exception while walking the bean chain is swallowed and reported as no shop.
     */
    public static ShopDataBean.ShopData getCurrentShop() {
        try {
            if (UserUtils.getInstance().getShopDataBean() != null
                    && UserUtils.getInstance().getShopDataBean().getData() != null
                    && !UserUtils.getInstance().getShopDataBean().getData().isEmpty()) {
                return UserUtils.getInstance().getShopDataBean().getData().get(0);
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    public static String getAddress() {
        ShopDataBean.ShopData shop = getCurrentShop();
        if (shop == null || TextUtils.isEmpty(shop.getAddress())) {
            return "";
        }
        // CR and CRLF become LF so line breaks print alike. The loops then strip leading and
        // trailing Character.isWhitespace characters but keep inner breaks, e.g. "\r\n 12 Main
        // Rd\r\nTown \n" becomes "12 Main Rd\nTown".
        String address = shop.getAddress().replace("\r\n", "\n").replace('\r', '\n');
        int start = 0;
        int end = address.length();
        while (start < end && Character.isWhitespace(address.charAt(start))) {
            start++;
        }
        while (end > start && Character.isWhitespace(address.charAt(end - 1))) {
            end--;
        }
        return start >= end ? "" : address.substring(start, end);
    }

    /**
     * 后台/接口税率：0.05 表示 5%（0～1 小数）；兼容 5 表示 5%。
     */
    public static BigDecimal parseTaxRateRaw(String rateStr) {
        try {
            if (rateStr == null || rateStr.trim().isEmpty()) {
                return null;
            }
            // Values above 1 are read as percentages and divided by 100 at six decimals, so "5"
            // gives 0.050000 and "0.05" stays 0.05; exactly "1" is not above 1 and so means 100%.
            // Zero, negative or unparseable input yields null.
            BigDecimal r = new BigDecimal(rateStr.trim());
            if (r.compareTo(BigDecimal.ZERO) <= 0) {
                return null;
            }
            if (r.compareTo(BigDecimal.ONE) > 0) {
                return r.divide(new BigDecimal("100"), 6, RoundingMode.HALF_UP);
            }
            return r;
        } catch (Exception ignored) {
            return null;
        }
    }

    public static String normalizeTaxMode(String raw) {
        if (raw == null || raw.trim().isEmpty()) {
            return "exclusive";
        }
        // Case-insensitive; null, blank and any other value become exclusive, so callers only ever
        // see those two strings.
        String mode = raw.trim().toLowerCase();
        if ("inclusive".equals(mode)
                || "exclusive".equals(mode)) {
            return mode;
        }
        return "exclusive";
    }

    public static BigDecimal getTaxRate() {
        try {
            ShopDataBean.ShopData shop = getCurrentShop();
            // A non-blank shop tax_rate_default decides the result even if it parses to null. Only
            // a missing or blank one lets the regional rate from the login data apply.
            if (shop != null && shop.getTax_rate_default() != null) {
                String raw = shop.getTax_rate_default().trim();
                if (!raw.isEmpty()) {
                    return parseTaxRateRaw(raw);
                }
            }

            LoginBase loginBase = UserUtils.getInstance().getLoginBase();
            if (loginBase != null
                    && loginBase.getData() != null
                    && loginBase.getData().getUserinfo() != null) {
                LoginBase.DataBean.RegionalBean regional =
                        loginBase.getData().getUserinfo().getRegional();
                if (regional != null && !TextUtils.isEmpty(regional.getTaxRateDefault())) {
                    return parseTaxRateRaw(regional.getTaxRateDefault());
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * 税率转为百分数字符串，5 表示 5%。
     */
    public static String formatTaxPercent(BigDecimal r) {
        if (r == null) {
            return "0";
        }
        // Gives the percent without exponent notation: 0.050000 gives "5", 0.075 gives "7.5", and
        // 0.5 gives "50" where stripTrailingZeros alone would print 5E+1.
        return r.multiply(new BigDecimal("100")).stripTrailingZeros().toPlainString();
    }

    public static BigDecimal toPayableAmount(BigDecimal amount) {
        // A null breakdown only comes from a null amount, which becomes zero at money scale.
        // Otherwise gross is returned, which is above the amount for exclusive tax and equal to it
        // for inclusive tax.
        TaxBreakdown b = buildFromCartAmount(amount);
        if (b == null) {
            if (amount == null) {
                return CheckoutMoneyMath.scaled(BigDecimal.ZERO);
            }
            return CheckoutMoneyMath.scaled(amount);
        }
        return b.gross;
    }

    public static TaxBreakdown buildFromCartAmount(BigDecimal cartAmount) {
        return buildFromCartAmount(cartAmount, getTaxRate(), getTaxMode());
    }

    public static String getTaxMode() {
        try {
            ShopDataBean.ShopData shop = getCurrentShop();
            // Same precedence as getTaxRate: shop tax_mode first, then the regional mode, then
            // exclusive.
            if (shop != null && !TextUtils.isEmpty(shop.getTax_mode())) {
                return normalizeTaxMode(shop.getTax_mode());
            }
            LoginBase loginBase = UserUtils.getInstance().getLoginBase();
            if (loginBase != null
                    && loginBase.getData() != null
                    && loginBase.getData().getUserinfo() != null) {
                LoginBase.DataBean.RegionalBean regional =
                        loginBase.getData().getUserinfo().getRegional();
                if (regional != null) {
                    return normalizeTaxMode(regional.getTaxMode());
                }
            }
        } catch (Exception ignored) {
        }
        return "exclusive";
    }

    public static boolean isExclusiveTax() {
        return "exclusive".equals(getTaxMode());
    }

    /** cartAmount 为输入基准金额；taxMode 为空或未知时按 exclusive 处理。 */
    public static TaxBreakdown buildFromCartAmount(BigDecimal cartAmount,
                                                   BigDecimal taxRate,
                                                   String taxMode) {
        if (cartAmount == null) {
            return null;
        }
        int scale = CheckoutMoneyMath.moneyScale();
        // Rounding the input first makes tax follow the figure the receipt shows. With scale 2 and
        // rate 0.05, an amount of 100 gives tax 5.00 and gross 105.00 for exclusive; for inclusive
        // it gives tax 100 × 0.05 / 1.05 = 4.76, net 95.24 and gross 100.00.
        BigDecimal base = cartAmount.setScale(scale, RoundingMode.HALF_UP);
        String mode = normalizeTaxMode(taxMode);
        // No rate, or a non-positive one, still gives a breakdown with tax 0 and rate 0, never
        // null.
        if (taxRate == null || taxRate.compareTo(BigDecimal.ZERO) <= 0) {
            return new TaxBreakdown(base, base,
                    BigDecimal.ZERO.setScale(scale, RoundingMode.HALF_UP),
                    BigDecimal.ZERO, mode);
        }
        if ("exclusive".equals(mode)) {
            BigDecimal tax = base.multiply(taxRate).setScale(scale, RoundingMode.HALF_UP);
            BigDecimal gross = base.add(tax);
            return new TaxBreakdown(gross, base, tax, taxRate, mode);
        }

        BigDecimal denom = BigDecimal.ONE.add(taxRate);
        BigDecimal tax = base.multiply(taxRate).divide(denom, scale, RoundingMode.HALF_UP);
        // Net comes from subtraction, not its own division, so net + tax equals gross exactly
        // despite rounding.
        BigDecimal net = base.subtract(tax);
        return new TaxBreakdown(base, net, tax, taxRate, mode);
    }

    /**
     * 含税总价反推净价、税额。
     * 税率为空或不大于 0 时返回 null。
     */
    public static TaxBreakdown splitTax(BigDecimal gross) {
        return splitTax(gross, getTaxRate(), getTaxMode());
    }

    public static TaxBreakdown splitTax(BigDecimal gross, BigDecimal taxRate) {
        return splitTax(gross, taxRate, getTaxMode());
    }

    /**
     * Always treats the amount as tax-inclusive, whatever the mode, which is only recorded; e.g.
     * 105.00 at 0.05 splits into tax 5.00 and net 100.00. Unlike buildFromCartAmount, a missing or
     * non-positive rate returns null.
     */
    public static TaxBreakdown splitTax(BigDecimal gross, BigDecimal taxRate, String taxMode) {
        if (gross == null || taxRate == null || taxRate.compareTo(BigDecimal.ZERO) <= 0) {
            return null;
        }
        int scale = CheckoutMoneyMath.moneyScale();
        BigDecimal g = gross.setScale(scale, RoundingMode.HALF_UP);
        BigDecimal denom = BigDecimal.ONE.add(taxRate);
        BigDecimal tax = g.multiply(taxRate).divide(denom, scale, RoundingMode.HALF_UP);
        BigDecimal net = g.subtract(tax);
        return new TaxBreakdown(g, net, tax, taxRate, normalizeTaxMode(taxMode));
    }

    public static String getRefundPassword() {
        ShopDataBean.ShopData shop = getCurrentShop();
        if (shop != null && !TextUtils.isEmpty(shop.getRefund_password())) {
            return shop.getRefund_password().trim();
        }
        return "";
    }

    public static String getHotline() {
        ShopDataBean.ShopData shop = getCurrentShop();
        // The receipt hotline takes precedence over the general shop phone.
        if (shop != null && !TextUtils.isEmpty(shop.getReceipt_hotline())) {
            return shop.getReceipt_hotline();
        }
        if (shop != null && !TextUtils.isEmpty(shop.getPhone())) {
            return shop.getPhone();
        }
        return "";
    }

    public static String getHotlineLine(Context context) {
        String hotline = getHotline();
        // An empty hotline yields an empty line rather than the template with a blank number;
        // context is read only when a hotline exists.
        if (TextUtils.isEmpty(hotline)) {
            return "";
        }
        return context.getString(R.string.receipt_customer_hotline, hotline);
    }

    public static String getQrcodeUrl() {
        ShopDataBean.ShopData shop = getCurrentShop();
        // The field is returned without an emptiness check, so test it with hasQrcodeUrl, which
        // handles null and empty alike.
        return shop != null ? shop.getReceipt_qrcode_url() : "";
    }

    public static boolean hasQrcodeUrl() {
        return !TextUtils.isEmpty(getQrcodeUrl());
    }

    public static String getNotes(Context context) {
        ShopDataBean.ShopData shop = getCurrentShop();
        if (shop != null && !TextUtils.isEmpty(shop.getReceipt_notes())) {
            return shop.getReceipt_notes();
        }
        return "";
    }

    /**
     * 收据结尾语：优先使用商铺配置，否则使用本地默认文案。
     */
    public static String getThankYou(Context context) {
        ShopDataBean.ShopData shop = getCurrentShop();
        if (shop != null && !TextUtils.isEmpty(shop.getReceipt_thank_you())) {
            return shop.getReceipt_thank_you();
        }
        return context.getString(R.string.receipt_thank_you_footer);
    }

    public static void applyFromPrintDataBean(Context context, PrintDataBean printDataBean) {
        if (printDataBean == null) {
            return;
        }
        // Without a current shop nothing is applied, not even the logo. Only non-empty fields
        // overwrite, and the logo goes through cacheUrl, which clears it for built-in default
        // paths.
        ShopDataBean.ShopData shop = getCurrentShop();
        if (shop == null) {
            return;
        }
        if (!TextUtils.isEmpty(printDataBean.getLogo())) {
            ShopLogoHelper.cacheUrl(context, printDataBean.getLogo());
        }
        if (!TextUtils.isEmpty(printDataBean.getImage())) {
            shop.setReceipt_qrcode_url(printDataBean.getImage());
        }
        if (!TextUtils.isEmpty(printDataBean.getDescribe())) {
            shop.setReceipt_notes(printDataBean.getDescribe());
        }
        if (!TextUtils.isEmpty(printDataBean.getBottom_remarks())) {
            shop.setReceipt_thank_you(printDataBean.getBottom_remarks());
        }
    }

    public static void mergeReceiptConfigFromJson(Context context, JSONObject data) {
        if (data == null) {
            return;
        }
        ShopDataBean.ShopData shop = getCurrentShop();
        if (shop == null) {
            return;
        }
        // Applied unconditionally: a missing logo key makes optString return an empty string,
        // which clears the stored logo.
        ShopLogoHelper.applyFromServer(context, data.optString("logo"));
        String hotline = data.optString("receipt_hotline");
        if (!TextUtils.isEmpty(hotline)) {
            shop.setReceipt_hotline(hotline);
        }
        // Each receipt_* key wins over its alternate key (image, describe, bottom_remarks); an
        // empty result leaves the shop field unchanged.
        String qrcode = data.optString("receipt_qrcode_url");
        if (TextUtils.isEmpty(qrcode)) {
            qrcode = data.optString("image");
        }
        if (!TextUtils.isEmpty(qrcode)) {
            shop.setReceipt_qrcode_url(qrcode);
        }
        String notes = data.optString("receipt_notes");
        if (TextUtils.isEmpty(notes)) {
            notes = data.optString("describe");
        }
        if (!TextUtils.isEmpty(notes)) {
            shop.setReceipt_notes(notes);
        }
        String thankYou = data.optString("receipt_thank_you");
        if (TextUtils.isEmpty(thankYou)) {
            thankYou = data.optString("bottom_remarks");
        }
        if (!TextUtils.isEmpty(thankYou)) {
            shop.setReceipt_thank_you(thankYou);
        }
    }

    public static void persistCurrentShop(Context context) {
        // Does nothing without a context or a shop bean.
        if (context == null) {
            return;
        }
        ShopDataBean bean = UserUtils.getInstance().getShopDataBean();
        if (bean != null) {
            UserUtils.getInstance().setShopDataBean(context, bean);
        }
    }
}
