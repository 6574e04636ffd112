/*
 * Runs YeahPay terminal operations by building request JSON with YeahPayPosOperations and sending
 * it through YeahPaySerialTransport. Every outcome comes back as a Result and nothing is thrown to
 * the caller. Each public operation first reads the merchant id from UserUtils and fails at once
 * when it is empty. Most operations then call YeahPayPaymentGate.beginSession, and all of them go
 * through exchange, which either returns a canned reply in mock mode or talks to the terminal.
 * cardConsume adds recovery on top: a cashier abort leads to a quiet CANCEL, and an inconclusive
 * timeout or USB error leads to an ORDER_QUERY that can turn the miss into a paid Result.
 */
package com.lanvavia.uhmcs.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

/**
 * High-level YeahPay terminal operations (TRADE.CARD.CONSUME, ORDER_QUERY, CANCEL, …).
 *
 * <p>The cashier aborts a payment through {@link YeahPayPaymentGate}; a CANCEL is then sent to the terminal.</p>
 */
public final class YeahPayPosService {

    private static final String TAG = "YeahPayPos";

    /** Timeout while waiting for a card or scan payment. */
    public static final long CONSUME_TIMEOUT_MS = 180_000L;
    /**
     * Used for ORDER_QUERY, CANCEL and AVAILABLE_FEATURES, which expect a quick reply; card
     * consume, scan and refund wait the longer CONSUME_TIMEOUT_MS.
     */
    public static final long SHORT_TIMEOUT_MS = 20_000L;

    private YeahPayPosService() {
    }

    /**
     * Outcome of one operation. responseJson is null whenever no terminal reply was parsed: a
     * missing mid, an invalid id, an exception or a cashier cancel. bizOrderId is the id taken
     * from the reply when extractBizOrderId finds one, otherwise the caller's id.
     */
    public static final class Result {
        public final boolean success;
        public final String message;
        public final String responseJson;
        public final String bizOrderId;

        public Result(boolean success, String message, String responseJson, String bizOrderId) {
            this.success = success;
            this.message = message;
            this.responseJson = responseJson;
            this.bizOrderId = bizOrderId;
        }
    }

    public static Result cardConsume(Context context, String amountYuan, String bizOrderId) {
        String mid = UserUtils.getInstance().getYeahPayMid();
        if (TextUtils.isEmpty(mid)) {
            return new Result(false, "YeahPay merchant ID (mid) not configured", null, bizOrderId);
        }
        if (!YeahPayPosOperations.isBizOrderIdValid(bizOrderId)) {
            return new Result(false, "Invalid bizOrderId", null, bizOrderId);
        }
        YeahPayPaymentGate.beginSession();
        String json = YeahPayPosOperations.buildCardConsumeRequest(mid, amountYuan, bizOrderId);
        Result consume = exchange(context, json, CONSUME_TIMEOUT_MS, bizOrderId, amountYuan);
        // This check comes before the inconclusive-result branch, so an abort whose message also
        // mentions a timeout is reported as cancelled instead of triggering ORDER_QUERY. The
        // follow-up CANCEL gets its own beginSession and a 600 ms awaitUsbSettle pause, and its
        // own result is ignored.
        if (!consume.success && (YeahPayPaymentGate.isCancelRequested() || YeahPayPaymentGate.isCancelledMessage(consume.message))) {
            YeahPayPaymentGate.beginSession();
            YeahPayPaymentGate.awaitUsbSettle(600);
            tryCancelQuietly(context, "TRADE.CARD.CONSUME");
            return new Result(false, "cancelled by cashier", null, bizOrderId);
        }

        // Timeout or USB trouble: ask the terminal whether the sale was paid anyway
        if (!consume.success && shouldQueryAfterConsumeMiss(consume.message)) {
            Log.w(TAG, "consume inconclusive (" + consume.message
                    + "), ORDER_QUERY bizOrderId=" + bizOrderId);
            YeahPayPaymentGate.beginSession();
            YeahPayPaymentGate.awaitUsbSettle(800);
            // Only a successful query replaces the result. Otherwise the original consume failure
            // is returned, not the query's message.
            Result queried = orderQuery(context, bizOrderId);
            if (queried.success) {
                Log.i(TAG, "ORDER_QUERY recovered paid sale " + bizOrderId);
                return queried;
            }
            Log.w(TAG, "ORDER_QUERY did not confirm pay: " + queried.message);
        }
        return consume;
    }

    /**
     * Does a case-insensitive substring match on the failure text, and null or empty text counts
     * as inconclusive. Example: "Read timeout" lowercases to contain "timeout" and returns true.
     * "card declined" matches no marker and returns false, so no query is sent.
     */
    private static boolean shouldQueryAfterConsumeMiss(String message) {
        if (TextUtils.isEmpty(message)) {
            return true;
        }
        String m = message.toLowerCase();
        return m.contains("timeout")
                || m.contains("re-enum")
                || m.contains("disappeared")
                || m.contains("usb lost")
                || m.contains("usb failed")
                || m.contains("no usable interface")
                || m.contains("opendevice");
    }

    /**
     * Unlike the payment operations, it calls neither beginSession nor isBizOrderIdValid. When
     * called from cardConsume it runs inside the session started just before it.
     */
    public static Result orderQuery(Context context, String bizOrderId) {
        String mid = UserUtils.getInstance().getYeahPayMid();
        if (TextUtils.isEmpty(mid)) {
            return new Result(false, "YeahPay merchant ID (mid) not configured", null, bizOrderId);
        }
        String json = YeahPayPosOperations.buildOrderQueryRequest(mid, bizOrderId);
        return exchange(context,
                json,
                SHORT_TIMEOUT_MS,
                bizOrderId,
                null);
    }

    public static Result scanPay(Context context, String amountYuan, String bizOrderId) {
        String mid = UserUtils.getInstance().getYeahPayMid();
        if (TextUtils.isEmpty(mid)) {
            return new Result(false, "YeahPay merchant ID (mid) not configured", null, bizOrderId);
        }
        YeahPayPaymentGate.beginSession();
        String json = YeahPayPosOperations.buildScanRequest(mid, amountYuan, bizOrderId);
        return exchange(context, json, CONSUME_TIMEOUT_MS, bizOrderId, amountYuan);
    }

    /**
     * The original sale's id is both the request target and the fallback bizOrderId of the Result,
     * and it must pass isBizOrderIdValid before a session starts.
     */
    public static Result refund(Context context, String amountYuan, String originalBizOrderId) {
        String mid = UserUtils.getInstance().getYeahPayMid();
        if (TextUtils.isEmpty(mid)) {
            return new Result(false, "YeahPay merchant ID (mid) not configured", null, originalBizOrderId);
        }
        if (!YeahPayPosOperations.isBizOrderIdValid(originalBizOrderId)) {
            return new Result(false, "Invalid original bizOrderId", null, originalBizOrderId);
        }
        YeahPayPaymentGate.beginSession();
        String json = YeahPayPosOperations.buildScanRefundRequest(mid, amountYuan, originalBizOrderId);
        return exchange(context, json, CONSUME_TIMEOUT_MS, originalBizOrderId, amountYuan);
    }

    /**
     * The request is built with a null target, so targetBizOrderId never reaches the terminal; it
     * only becomes the fallback bizOrderId of the Result.
     */
    public static Result cancel(Context context, String targetBizOrderId) {
        String mid = UserUtils.getInstance().getYeahPayMid();
        if (TextUtils.isEmpty(mid)) {
            return new Result(false, "YeahPay merchant ID (mid) not configured", null, null);
        }
        YeahPayPaymentGate.beginSession();
        String json = YeahPayPosOperations.buildCancelRequest(mid, null);
        return exchange(context, json, SHORT_TIMEOUT_MS, targetBizOrderId, null);
    }

    /** Best-effort CANCEL to clear a sticky POS session; errors are ignored. */
    private static void tryCancelQuietly(Context context, String targetTransactionType) {
        // Mock mode sends nothing. The 3 s timeout keeps the cancel path well under
        // SHORT_TIMEOUT_MS, and the terminal's reply is discarded.
        if (UserUtils.getInstance().isYeahPayMockMode()) {
            return;
        }
        try {
            String mid = UserUtils.getInstance().getYeahPayMid();
            if (TextUtils.isEmpty(mid)) {
                return;
            }
            String json = YeahPayPosOperations.buildCancelRequest(mid, targetTransactionType);
            Log.i(TAG, "pre-clear CANCEL for sticky POS session");
            YeahPaySerialTransport.exchange(context, json, 3_000L);
        } catch (Exception e) {
            Log.w(TAG, "pre-clear CANCEL ignored: " + e.getMessage());
        }
    }

    public static Result availableFeatures(Context context) {
        String mid = UserUtils.getInstance().getYeahPayMid();
        if (TextUtils.isEmpty(mid)) {
            return new Result(false, "YeahPay merchant ID (mid) not configured", null, null);
        }
        YeahPayPaymentGate.beginSession();
        return exchange(context, YeahPayPosOperations.buildFeaturesRequest(mid), SHORT_TIMEOUT_MS, null, null);
    }

    /**
     * Every operation uses this single path, and it never throws. Mock and terminal replies both
     * go through the same success, message and bizOrderId extraction.
     */
    private static Result exchange(Context context, String json, long timeoutMs, String bizOrderId, String amountYuan) {
        try {
            String responseJson;
            if (UserUtils.getInstance().isYeahPayMockMode()) {
                Log.i(TAG, "MOCK mode — skipping USB");
                if (json.contains("AVAILABLE_FEATURES")) {
                    responseJson = YeahPayPosOperations.mockFeaturesSuccess();
                } else if (json.contains("TRADE.SCAN.REFUND")) {
                    responseJson = YeahPayPosOperations.mockScanRefundSuccess(
                            amountYuan == null ? "0.00" : amountYuan,
                            bizOrderId != null ? bizOrderId : YeahPayPosOperations.newBizOrderId());
                } else if (json.contains("TRADE.CARD.CONSUME") || json.contains("TRADE.SCAN")) {
                    responseJson = YeahPayPosOperations.mockCardConsumeSuccess(
                            amountYuan == null ? "0.00" : amountYuan,
                            bizOrderId != null ? bizOrderId : YeahPayPosOperations.newBizOrderId());
                } else {
                    // Any request matching none of the markers gets a fixed CANCEL-style reply
                    // with code 0.
                    responseJson = "{\"action\":\"CANCEL\",\"code\":\"0\",\"msg\":\"成功\"}";
                }
            } else {
                Log.i(TAG, "TX json=" + json);
                responseJson = YeahPaySerialTransport.exchange(context, json, timeoutMs);
                Log.i(TAG, "RX json=" + responseJson);
            }
            boolean ok = YeahPayPosOperations.isResponseSuccess(responseJson);
            String msg = YeahPayPosOperations.extractMessage(responseJson, ok ? "OK" : "YeahPay payment failed");
            String resolvedBiz = YeahPayPosOperations.extractBizOrderId(responseJson, bizOrderId);
            return new Result(ok, msg, responseJson, resolvedBiz);
        } catch (Exception e) {
            Log.e(TAG, "exchange failed", e);
            // Any exception raised while the cashier's abort is pending is reported as "cancelled
            // by cashier". Otherwise the exception message becomes the Result message, or "YeahPay
            // error" when it is null, and cardConsume then feeds it to
            // shouldQueryAfterConsumeMiss.
            if (YeahPayPaymentGate.isCancelRequested()
                    || YeahPayPaymentGate.isCancelledMessage(e.getMessage())) {
                return new Result(false, "cancelled by cashier", null, bizOrderId);
            }
            String fallback = e.getMessage() != null ? e.getMessage() : "YeahPay error";
            return new Result(false, fallback, null, bizOrderId);
        }
    }
}
