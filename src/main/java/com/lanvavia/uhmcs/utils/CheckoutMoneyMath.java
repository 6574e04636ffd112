/*
 * Turns checkout amounts given as text into BigDecimal values at one shared number of decimals,
 * and works out payment legs, running paid totals, settlement checks, receipt figures and
 * percentage discounts from them. String inputs pass through money, which turns null, blank or
 * unparseable text into zero rather than throwing. The scale is a static volatile field set by
 * configureScale and read at each rounding, so any call made after a change rounds to the new
 * number of places. Rounding is HALF_UP throughout, and results come back as plain strings or
 * BigDecimal values.
 */
package com.lanvavia.uhmcs.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Iterator;

/**
 * 结账步骤 tendered / change 算账。
 * 仅用 BigDecimal，避免 double 尾差。
 *
 * Minor decimals: {@link #moneyScale} (0–4) via {@link #configureScale(int)}; defaults to 2.
 */
public final class CheckoutMoneyMath {

    /** Number of decimal places for all checkout monetary amounts (default 2). */
    private static volatile int moneyScale = 2;

    /**
     * Clamps the requested scale to the range 0–4, so 6 becomes 4 and -1 becomes 0. Because the
     * field is static, the new scale applies to every later call in the JVM.
     */
    public static void configureScale(int numberOfDecimals) {
        int d = numberOfDecimals;
        if (d < 0) {
            d = 0;
        }
        if (d > 4) {
            d = 4;
        }
        moneyScale = d;
    }

    public static int moneyScale() {
        return moneyScale;
    }

    /** Reset to default for unit tests. */
    public static void resetScaleForTests() {
        // Puts the scale back to 2 so that a test which called configureScale does not change the
        // rounding seen by later tests.
        moneyScale = 2;
    }

    private CheckoutMoneyMath() {
    }

    /**
     * A null value is treated as zero. Rounding is HALF_UP, so at scale 2 the value 1.005 becomes
     * 1.01 and 2 becomes 2.00.
     */
    public static BigDecimal scaled(BigDecimal v) {
        if (v == null) {
            return BigDecimal.ZERO.setScale(moneyScale, RoundingMode.HALF_UP);
        }
        return v.setScale(moneyScale, RoundingMode.HALF_UP);
    }

    /** Human-readable amount at {@link #moneyScale()} decimals (no engineering notation). */
    public static String scaledPlain(BigDecimal v) {
        return scaled(v).toPlainString();
    }

    public static String zeroPlain() {
        return BigDecimal.ZERO.setScale(moneyScale, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * Input is trimmed before parsing. Any parse failure, such as "abc", yields zero, so a caller
     * cannot tell bad text from a real zero. Exponent text parses too, so "1e2" gives 100.00.
     */
    public static BigDecimal money(String s) {
        if (s == null || s.trim().isEmpty()) {
            return BigDecimal.ZERO.setScale(moneyScale, RoundingMode.HALF_UP);
        }
        try {
            return new BigDecimal(s.trim()).setScale(moneyScale, RoundingMode.HALF_UP);
        } catch (Exception e) {
            return BigDecimal.ZERO.setScale(moneyScale, RoundingMode.HALF_UP);
        }
    }

    /**
     * Result of one payment leg as three plain strings. In cashOrTenderLeg's fallback branch
     * cashPrice is the empty string.
     */
    public static final class CashLeg {
        public final String payFee;
        public final String cashPrice;
        public final String cashChange;

        public CashLeg(String payFee, String cashPrice, String cashChange) {
            this.payFee = payFee;
            this.cashPrice = cashPrice;
            this.cashChange = cashChange;
        }
    }

    /**
     * Cash / card leg: {@code needPay = total - paid} (clamped at 0); {@code typePaid = min(price, needPay)},
     * {@code typeChange = price - needPay} (clamped at 0). Tender and change are left out only when the change
     * line is disabled and the price is fully applied without change.
     */
    public static CashLeg cashOrTenderLeg(String priceStr, String orderTotalAfterRedemption, String paidAlreadyInSession,
                                          boolean changeLineEnabled) {
        BigDecimal price = money(priceStr);
        BigDecimal total = money(orderTotalAfterRedemption);
        BigDecimal paid = money(paidAlreadyInSession);
        // Remaining amount owed; it is clamped so that overpaying earlier never makes it negative.
        BigDecimal needPay = total.subtract(paid);
        if (needPay.compareTo(BigDecimal.ZERO) < 0) {
            needPay = BigDecimal.ZERO;
        }
        BigDecimal typePaid = price.min(needPay).setScale(moneyScale, RoundingMode.HALF_UP);
        // Example: price 50, total 30, paid 0 gives needPay 30, typePaid 30.00 and change 20.00.
        // With price 20 instead, the change would be -10, which is clamped to 0.00 below.
        BigDecimal typeChange = price.subtract(needPay).setScale(moneyScale, RoundingMode.HALF_UP);
        if (typeChange.compareTo(BigDecimal.ZERO) < 0) {
            typeChange = BigDecimal.ZERO.setScale(moneyScale, RoundingMode.HALF_UP);
        }
        // This branch falls through only when the change line is off and the price does not exceed
        // what is owed. For example, price 20 against needPay 30 returns payFee 20.00, an empty
        // cashPrice and change 0.00.
        if (changeLineEnabled || typeChange.compareTo(BigDecimal.ZERO) > 0 || price.compareTo(typePaid) > 0) {
            return new CashLeg(typePaid.toPlainString(), price.setScale(moneyScale, RoundingMode.HALF_UP).toPlainString(),
                    typeChange.toPlainString());
        }
        return new CashLeg(typePaid.toPlainString(), "", zeroPlain());
    }

    /** Voucher leg: {@code payFee = min(price, total - paid)}, {@code cashPrice = price}, {@code cashChange} zero. */
    public static CashLeg voucherLeg(String priceStr, String orderTotalAfterRedemption, String paidAlreadyInSession) {
        BigDecimal price = money(priceStr);
        BigDecimal total = money(orderTotalAfterRedemption);
        BigDecimal paid = money(paidAlreadyInSession);
        BigDecimal needPay = total.subtract(paid);
        if (needPay.compareTo(BigDecimal.ZERO) < 0) {
            needPay = BigDecimal.ZERO;
        }
        // Example: price 100, total 80, paid 0 gives payFee 80.00 and cashPrice 100.00, while the
        // change is always zero.
        BigDecimal typePaid = price.min(needPay).setScale(moneyScale, RoundingMode.HALF_UP);
        return new CashLeg(typePaid.toPlainString(), price.setScale(moneyScale, RoundingMode.HALF_UP).toPlainString(),
                zeroPlain());
    }

    /**
     * A positive stored-value spend wins; otherwise the checkout price is used, so ("0", "25")
     * gives "25.00".
     */
    public static String voucherBookedAmount(String voucherStoredValueSpend, String checkoutPrice) {
        BigDecimal v = money(voucherStoredValueSpend);
        if (v.compareTo(BigDecimal.ZERO) > 0) {
            return v.toPlainString();
        }
        return money(checkoutPrice).toPlainString();
    }

    /** 显示「已结」累加：{@code cummulativePaid + pay}. */
    public static String accumulatePaid(String cummulativePaidBeforeRow, String payFeeThisRow) {
        BigDecimal cum = money(cummulativePaidBeforeRow);
        BigDecimal inc = money(payFeeThisRow);
        // Example: "10.00" plus "5.5" gives "15.50".
        return cum.add(inc).setScale(moneyScale, RoundingMode.HALF_UP).toPlainString();
    }

    public static boolean isSettled(String orderTotalOrOrigin, String cummulativePaidBeforeAppend, String additionalPayFee) {
        BigDecimal total = money(orderTotalOrOrigin);
        BigDecimal c = money(cummulativePaidBeforeAppend);
        BigDecimal x = money(additionalPayFee);
        // Uses >=, so an overpayment also counts as settled; total 30 with 20 already paid plus 10
        // more returns true.
        return c.add(x).compareTo(total) >= 0;
    }

    // --- Receipt / checkout display (same rounding as line items) ---

    /** Lines subtotal (大計) at the current scale. */
    public static String receiptSubtotal(String originSum) {
        return money(originSum).toPlainString();
    }

    /**
     * Amount actually paid: typePaid when positive, otherwise origin minus discount (clamped at 0).
     */
    public static BigDecimal receiptActualPaid(String originSum, String discountSum, String typePaidSum) {
        // Example: origin 100 with discount 120 gives a net of 0.00. A positive typePaid such as
        // 85 is returned as is, ignoring the discount.
        BigDecimal o = money(originSum);
        BigDecimal d = money(discountSum);
        BigDecimal net = o.subtract(d);
        if (net.compareTo(BigDecimal.ZERO) < 0) {
            net = BigDecimal.ZERO.setScale(moneyScale, RoundingMode.HALF_UP);
        }
        BigDecimal tp = money(typePaidSum);
        if (tp.compareTo(BigDecimal.ZERO) > 0) {
            return tp;
        }
        return net;
    }

    public static String receiptTotalDue(String originSum, String discountSum, String typePaidSum) {
        return receiptActualPaid(originSum, discountSum, typePaidSum).toPlainString();
    }

    /** First positive of {@code tvPayFee}, {@code totalPriceFallback}; otherwise {@code lastFallback}. */
    public static BigDecimal receiptAmountPaid(String totalPriceFallback, String tvPayFee, String lastFallback) {
        // Each amount is tried in turn. lastFallback is returned even when it is zero or negative.
        BigDecimal v = money(tvPayFee);
        if (v.compareTo(BigDecimal.ZERO) > 0) {
            return v;
        }
        BigDecimal fallback = money(totalPriceFallback);
        if (fallback.compareTo(BigDecimal.ZERO) > 0) {
            return fallback;
        }
        return money(lastFallback);
    }

    /** {@code scaled(total - paid)}, clamped at 0 when negative. */
    public static BigDecimal receiptBalanceDue(String totalPrice, String amountPaid) {
        BigDecimal total = money(totalPrice);
        BigDecimal paid = money(amountPaid);
        // Both inputs are already rounded by money, so the difference needs no further rounding
        // before the sign test.
        BigDecimal bl = total.subtract(paid);
        if (bl.compareTo(BigDecimal.ZERO) < 0) {
            return BigDecimal.ZERO.setScale(moneyScale, RoundingMode.HALF_UP);
        }
        return bl.setScale(moneyScale, RoundingMode.HALF_UP);
    }

    /** Tolerance is half of the smallest unit at current scale (0.005 @ 2dp). */
    public static boolean isUnderpaid(String totalPrice, String amountPaid) {
        // Shifting 5 left by scale+1 places gives 0.005 at scale 2 and 0.5 at scale 0. Since the
        // balance is already rounded to the scale, any positive balance, such as 0.01 at scale 2,
        // exceeds this tolerance.
        BigDecimal tolerance = new BigDecimal("5").movePointLeft(moneyScale + 1);
        return receiptBalanceDue(totalPrice, amountPaid).compareTo(tolerance) > 0;
    }

    /** Receipt line amount: vouchers use the booked amount, cash may show the tendered cashPrice. */
    public static String receiptLineDisplayAmount(String typeKey, String typePaid, String cashPrice) {
        // The key is trimmed and lowercased so that matching ignores case and surrounding spaces;
        // null becomes empty.
        String tk = typeKey == null ? "" : typeKey.trim().toLowerCase();
        BigDecimal tp = money(typePaid);
        BigDecimal cp = money(cashPrice);
        if (isVoucherTypeName(tk)) {
            // cashPrice is passed as the stored-value spend and typePaid as the checkout price, so
            // a positive cashPrice is shown for vouchers.
            return voucherBookedAmount(cashPrice, typePaid);
        }
        // For cash, a tender above the applied amount is shown, e.g. typePaid 30 with cashPrice 50
        // displays "50.00".
        if ("cash".equals(tk) && cp.compareTo(tp) > 0) {
            return cp.toPlainString();
        }
        if (tp.compareTo(BigDecimal.ZERO) > 0) {
            return tp.toPlainString();
        }
        return cp.toPlainString();
    }

    private static boolean isVoucherTypeName(String typeKeyLower) {
        if (typeKeyLower == null || typeKeyLower.isEmpty()) {
            return false;
        }
        // The substring checks also match any key that merely contains one of these names.
        return "mall_voucher".equals(typeKeyLower) || "cdc_voucher".equals(typeKeyLower)
                || typeKeyLower.contains("mall_voucher") || typeKeyLower.contains("cdc_voucher");
    }

    /** Price after an {@code off}% discount, rounded to the current scale. */
    public static BigDecimal applyOffPercent(BigDecimal price, int discPercent) {
        // The price is sent through money by way of its plain string so that it takes the current
        // scale; null becomes zero.
        BigDecimal p = money(price == null ? null : price.toPlainString());
        if (discPercent <= 0) {
            return p;
        }
        if (discPercent >= 100) {
            return BigDecimal.ZERO.setScale(moneyScale, RoundingMode.HALF_UP);
        }
        // The remaining fraction is kept to 6 places before the final rounding. Example: 19.99 at
        // 15% off gives 0.850000, then 16.9915, which rounds to 16.99.
        BigDecimal pct = BigDecimal.valueOf(100 - discPercent).divide(BigDecimal.valueOf(100), 6, RoundingMode.HALF_UP);
        return scaled(p.multiply(pct));
    }

    public static BigDecimal offPercentAmount(BigDecimal price, int discPercent) {
        BigDecimal base = money(price == null ? null : price.toPlainString());
        // The discount amount is the base minus the discounted price, e.g. 19.99 − 16.99 = 3.00.
        return scaled(base.subtract(applyOffPercent(base, discPercent)));
    }

    /**
     * {@code cash > 0 && cash > applied}
     * where {@code cash = paidToday}.
     */
    public static boolean cashTenderExceedsApplied(String paidToday, String cashTenderApplied) {
        BigDecimal paid = money(paidToday);
        BigDecimal tender = money(cashTenderApplied);
        // Both comparisons are strict: paid 50 against tender 30 is true, while 30 against 30 is
        // false.
        return paid.compareTo(BigDecimal.ZERO) > 0 && paid.compareTo(tender) > 0;
    }

    /** Detail-list 合計: sum origin per row, skipping rows whose flag is TRUE. */
    public static BigDecimal sumLineHeji(Iterable<BigDecimal> originLines, Iterable<Boolean> subLineFlags) {
        // The two iterators advance together and stop at the shorter one. A null flag counts as
        // not a sub-line, and null origins are skipped. Rounding happens only once at the end, so
        // 0.004 + 0.004 gives 0.008, which becomes 0.01 at scale 2.
        BigDecimal total = BigDecimal.ZERO;
        Iterator<BigDecimal> oit = originLines.iterator();
        Iterator<Boolean> fit = subLineFlags.iterator();
        while (oit.hasNext() && fit.hasNext()) {
            BigDecimal origin = oit.next();
            boolean subLine = Boolean.TRUE.equals(fit.next());
            if (subLine) {
                continue;
            }
            if (origin != null) {
                total = total.add(origin);
            }
        }
        return total.setScale(moneyScale, RoundingMode.HALF_UP);
    }
}
