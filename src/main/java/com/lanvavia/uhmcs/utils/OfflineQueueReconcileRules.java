/*
 * Decides from server order detail whether locally queued offline rows for that order may be
 * deleted. An order qualifies when its status is at least 2 and its paid amount reaches the total
 * within a 0.05 tolerance. Money strings are parsed to two-decimal BigDecimals, and blank or
 * unparseable values become zero. A queued checkout JSON is also recognised as settled on its own
 * when its order_status is 2.
 */
package com.lanvavia.uhmcs.utils;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.lanvavia.uhmcs.bean.CheckoutBean;
import com.lanvavia.uhmcs.bean.LastOrderBean;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Rules for deciding whether offline queue rows can be pruned when the server
 * order detail shows a fully settled sale.
 */
public final class OfflineQueueReconcileRules {
    /** Order-level pay_fee vs total_fee tolerance. */
    private static final BigDecimal PAY_TOLERANCE = new BigDecimal("0.05");

    private OfflineQueueReconcileRules() {
    }

    public static boolean serverOrderFullySettled(LastOrderBean lastOrder) {
        if (lastOrder == null) {
            return false;
        }
        return serverOrderFullySettled(lastOrder.getOrder_status(), lastOrder.getPay_fee(), lastOrder.getTotal_fee());
    }

    /** order_status >= 2 and pay_fee + tolerance >= total_fee (or total is not positive). */
    public static boolean serverOrderFullySettled(int orderStatus, String payFee, String totalFee) {
        if (orderStatus < 2) {
            return false;
        }
        BigDecimal pay = parseMoney(payFee);
        BigDecimal total = parseMoney(totalFee);
        // A non-positive total, including a blank or unparseable one, counts as settled. For
        // example, pay "99.96" against total "100.00" gives 100.01 ≥ 100, so it is settled, while
        // "99.94" gives 99.99, so it is not.
        if (total.compareTo(BigDecimal.ZERO) <= 0) {
            return true;
        }
        return pay.add(PAY_TOLERANCE).compareTo(total) >= 0;
    }

    public static boolean shouldPruneAllLocalRowsForOrder(LastOrderBean lastOrder) {
        // Currently identical to serverOrderFullySettled.
        return lastOrder != null && serverOrderFullySettled(lastOrder);
    }

    /**
     * Package-private. Malformed JSON, a null bean or a null gson returns false instead of
     * throwing.
     */
    static boolean isSettledCheckoutPayload(String payloadJson, Gson gson) {
        if (TextUtils.isEmpty(payloadJson) || gson == null) {
            return false;
        }
        try {
            CheckoutBean checkout = gson.fromJson(payloadJson, CheckoutBean.class);
            return checkout != null && checkout.getOrder_status() == 2;
        } catch (Exception ignore) {
            return false;
        }
    }

    private static BigDecimal parseMoney(String value) {
        if (TextUtils.isEmpty(value)) {
            return BigDecimal.ZERO;
        }
        try {
            // Rounds half-up to cents, so " 12.345 " becomes 12.35.
            return new BigDecimal(value.trim()).setScale(2, RoundingMode.HALF_UP);
        } catch (Exception ignore) {
            return BigDecimal.ZERO;
        }
    }

}
