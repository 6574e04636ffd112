/*
 * Runs YeahPay cloud-terminal payments and refunds by posting form requests to the POS backend and
 * turning each JSON reply into a Result. A consume starts a YeahPayPaymentGate session and posts
 * the first request. Unless that reply is already paid or a hard failure, it re-posts the query
 * endpoint every two seconds, up to sixty times, and checks the gate's cancel flag around each
 * sleep, sending a cloud cancel when it is set. Refunds follow the same polling pattern with a
 * derived refund id but without the gate. The shop id and login token are read from UserUtils for
 * each request, and isPaid, isPending and isHardFail classify every reply.
 */
package com.lanvavia.uhmcs.utils;

import android.text.TextUtils;
import android.util.Log;

import com.lanvavia.uhmcs.http.POSApiSerview;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * YeahPay cloud terminal client.
 * <p>
 * Sends consume, query, cancel and refund requests through the POS backend and
 * polls the order status until it is paid, failed, cancelled or timed out.
 */
public final class YeahPayCloudClient {

    private static final String TAG = "YEAHPAY_CLOUD";
    /**
     * Poll limits: 60 polls with 2000 ms sleeps give about 120 s of waiting, plus up to
     * QUERY_TIMEOUT_SEC for each query read.
     */
    private static final int POLL_MAX = 60;
    private static final long POLL_SLEEP_MS = 2000;
    /**
     * Read timeouts in seconds: the longer one is for the consume and refund posts, the shorter
     * one for each status query.
     */
    private static final long CONSUME_TIMEOUT_SEC = 200;
    private static final long QUERY_TIMEOUT_SEC = 30;

    private YeahPayCloudClient() {}

    /**
     * Mutable reply fields. When a reply has a data object, parseEnvelope sets missing string
     * fields to empty strings; otherwise they stay null.
     */
    public static final class Result {
        public boolean success;
        public String payStatus;
        public String message;
        public String bizOrderId;
        public String rawJson;
        /** e.g. PayNowPay, WXZF, ZFBZF */
        public String payWay;
        /** e.g. PN, WX, AP */
        public String payWayCode;
        /** Card number from the response when available */
        public String cardNo;
        /** mpp_name from the response */
        public String mppName;

        /**
         * Builds a non-success Result whose message is never null; every other field keeps its
         * default.
         */
        public static Result fail(String message) {
            Result r = new Result();
            r.success = false;
            r.message = message != null ? message : "";
            return r;
        }
    }

    /**
     * Card payment: no pay_way is sent, so the request carries only shop_id, amount and
     * biz_order_id.
     */
    public static Result cardConsumeAndWait(String amount, String bizOrderId) {
        return consumeAndWait("shop/yeahpay_cloud/consume", amount, bizOrderId, null);
    }

    /**
     * QR payment without a chosen pay_way.
     */
    public static Result qrConsumeAndWait(String amount, String bizOrderId) {
        return qrConsumeAndWait(amount, bizOrderId, null);
    }

    public static Result qrConsumeAndWait(String amount, String bizOrderId, String payWay) {
        return consumeAndWait("shop/yeahpay_cloud/qr_consume", amount, bizOrderId, payWay);
    }

    /**
     * Shared consume flow. It returns the first reply if that reply is already paid or a hard
     * failure. Otherwise it polls until a reply is paid or hard-failed, the gate reports a cancel,
     * or POLL_MAX polls are spent.
     */
    private static Result consumeAndWait(String path, String amount, String bizOrderId, String payWay) {
        // Without a shop id nothing is sent and no gate session is started.
        if (TextUtils.isEmpty(currentShopUid())) {
            return Result.fail("shop_id is required");
        }
        // The session is opened before the post because the gate's cancel flag is checked right
        // after the post returns and around every poll sleep.
        YeahPayPaymentGate.beginSession();
        Map<String, String> params = form(amount, bizOrderId, null);
        if (!TextUtils.isEmpty(payWay)) {
            params.put("pay_way", payWay);
        }
        Result r = post(path, params, CONSUME_TIMEOUT_SEC);
        // A paid first reply wins even if a cancel was requested during the post.
        if (isPaid(r)) {
            return r;
        }
        if (YeahPayPaymentGate.isCancelRequested()) {
            cancelOrderQuietly(bizOrderId);
            return Result.fail("cancelled by cashier");
        }
        if (r == null) {
            return Result.fail("network error");
        }
        // A hard-fail first reply skips polling and is returned as-is at the end. Pending or
        // ambiguous replies are polled, such as pay_status "unknown", or success true with a
        // non-empty status other than "true".
        if (!isHardFail(r)) {
            for (int i = 0; i < POLL_MAX; i++) {
                if (YeahPayPaymentGate.isCancelRequested()) {
                    cancelOrderQuietly(bizOrderId);
                    return Result.fail("cancelled by cashier");
                }
                try {
                    Thread.sleep(POLL_SLEEP_MS);
                } catch (InterruptedException e) {
                    // The interrupt is handled like a cashier cancel, including the cloud cancel,
                    // and the interrupt flag is restored after that cancel is sent.
                    cancelOrderQuietly(bizOrderId);
                    Thread.currentThread().interrupt();
                    return Result.fail("cancelled by cashier");
                }
                // Checked again after the sleep so that a cancel set during the two-second wait
                // stops the flow before another query goes out.
                if (YeahPayPaymentGate.isCancelRequested()) {
                    cancelOrderQuietly(bizOrderId);
                    return Result.fail("cancelled by cashier");
                }
                // form drops the null amount, so the query sends only shop_id and biz_order_id.
                Map<String, String> q = form(null, bizOrderId, null);
                Result qr = post("shop/yeahpay_cloud/query", q, QUERY_TIMEOUT_SEC);
                if (qr != null) {
                    // Query replies that lack an order id are stamped with the requested one, so
                    // returned query results carry it.
                    qr.bizOrderId = firstNonEmpty(qr.bizOrderId, bizOrderId);
                    // Null replies, and replies that are neither paid nor hard-failed, just lead
                    // to the next poll.
                    if (isPaid(qr) || isHardFail(qr)) {
                        return qr;
                    }
                }
            }
            // Reached after all 60 polls; no cloud cancel is sent here.
            return Result.fail("payment timeout");
        }
        return r;
    }

    /**
     * Public cancel: both ids are required, and it uses a 60 s read timeout.
     */
    public static Result cancelOrder(String bizOrderId) {
        if (TextUtils.isEmpty(currentShopUid()) || TextUtils.isEmpty(bizOrderId)) {
            return Result.fail("shop_id and biz_order_id are required");
        }
        Map<String, String> p = new HashMap<>();
        p.put("shop_id", currentShopUid());
        p.put("biz_order_id", bizOrderId);
        return post("shop/yeahpay_cloud/cancel", p, 60);
    }

    /**
     * Best-effort cancel used inside the consume flow. Its Result is discarded and any exception
     * is only logged, so the caller still returns its cancelled result.
     */
    private static void cancelOrderQuietly(String bizOrderId) {
        try {
            Log.i(TAG, "cancel in-progress cloud order " + bizOrderId);
            cancelOrder(bizOrderId);
        } catch (Exception e) {
            Log.w(TAG, "cloud cancel ignored: " + e.getMessage());
        }
    }

    /** Refund on the cloud terminal with refund kind "card". */
    public static Result refund(String amount, String bizOrderId) {
        return refund(amount, bizOrderId, "card");
    }

    /**
     * Refund flow; kind, when non-empty, is sent as refund_kind.
     */
    public static Result refund(String amount, String bizOrderId, String kind) {
        if (TextUtils.isEmpty(currentShopUid())) {
            return Result.fail("shop_id is required");
        }
        // The refund id is "R" plus the order id, cut to 64 characters. A 70-character order id
        // gives "R" plus its first 63 characters, and a null order id gives just "R". The same id
        // is reused in every status query.
        String refundId = "R" + (bizOrderId != null ? bizOrderId : "");
        if (refundId.length() > 64) {
            refundId = refundId.substring(0, 64);
        }
        Map<String, String> params = form(amount, bizOrderId, refundId);
        if (!TextUtils.isEmpty(kind)) {
            params.put("refund_kind", kind);
        }
        Result r = post("shop/yeahpay_cloud/refund", params, CONSUME_TIMEOUT_SEC);
        if (r == null) {
            return Result.fail("network error");
        }
        // Unlike consume, a refund also counts as done when the success flag is set, even with a
        // pay_status other than "true". success is then forced true on the returned Result.
        if (isPaid(r) || r.success) {
            r.success = true;
            return r;
        }
        if (isHardFail(r)) {
            return r;
        }
        // Same polling cadence as consume but without the gate: no cancel checks and no cloud
        // cancel.
        for (int i = 0; i < POLL_MAX; i++) {
            try {
                Thread.sleep(POLL_SLEEP_MS);
            } catch (InterruptedException e) {
                // An interrupt restores the flag and returns "cancelled" without any cloud call.
                Thread.currentThread().interrupt();
                return Result.fail("cancelled");
            }
            // Built directly rather than via form, so a null order id is put as a null value and
            // then skipped by post.
            Map<String, String> q = new HashMap<>();
            q.put("shop_id", currentShopUid());
            q.put("biz_order_id", bizOrderId);
            q.put("biz_refund_id", refundId);
            Result qr = post("shop/yeahpay_cloud/query", q, QUERY_TIMEOUT_SEC);
            if (qr != null) {
                if (isPaid(qr) || qr.success) {
                    qr.success = true;
                    return qr;
                }
                if (isHardFail(qr)) {
                    return qr;
                }
            }
        }
        return Result.fail("refund timeout");
    }

    /**
     * Form params with null or empty arguments left out, so one helper serves consume (amount,
     * order), query (order only) and refund (amount, order, refund id).
     */
    private static Map<String, String> form(String amount, String bizOrderId, String bizRefundId) {
        Map<String, String> params = new HashMap<>();
        String shopUid = currentShopUid();
        if (!TextUtils.isEmpty(shopUid)) {
            params.put("shop_id", shopUid);
        }
        if (!TextUtils.isEmpty(amount)) {
            params.put("amount", amount);
        }
        if (!TextUtils.isEmpty(bizOrderId)) {
            params.put("biz_order_id", bizOrderId);
        }
        if (!TextUtils.isEmpty(bizRefundId)) {
            params.put("biz_refund_id", bizRefundId);
        }
        return params;
    }

    /**
     * Uid of the first shop in the logged-in shop data. Any exception along the chain, such as a
     * null object or an empty list, yields "", which callers treat as no shop.
     */
    private static String currentShopUid() {
        try {
            return UserUtils.getInstance().getShopDataBean().getData().get(0).getShopuid();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Paid when pay_status is "true" in any case or padding, e.g. " TRUE ". Otherwise it is paid
     * only when success is set and pay_status is empty.
     */
    private static boolean isPaid(Result r) {
        if (r == null) {
            return false;
        }
        String s = normalize(r.payStatus);
        if ("true".equals(s)) {
            return true;
        }
        // Without a pay_status, the success flag decides.
        return r.success && s.isEmpty();
    }

    /**
     * Pending means a pay_status of "unknown" or "unknow" after trimming and lowercasing.
     */
    private static boolean isPending(Result r) {
        if (r == null) {
            return false;
        }
        String s = normalize(r.payStatus);
        return "unknown".equals(s) || "unknow".equals(s);
    }

    /**
     * The order of checks matters. Null is a hard fail, pending overrides the success flag, and an
     * explicit "false" fails even if success is true. Any other status fails only when success is
     * false and the reply is not paid. So success false with status "processing" is a hard fail,
     * while success true with "processing" keeps polling.
     */
    private static boolean isHardFail(Result r) {
        if (r == null) {
            return true;
        }
        if (isPending(r)) {
            return false;
        }
        if ("false".equals(normalize(r.payStatus))) {
            return true;
        }
        return !r.success && !isPaid(r);
    }

    /**
     * Posts the params as a form body to POS_URL plus path, with the login token in a "token"
     * header. A new OkHttpClient is built per call so each request gets its own read timeout.
     */
    private static Result post(String path, Map<String, String> params, long readTimeoutSec) {
        String body = "";
        FormBody.Builder form = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                // Entries with a null key or value are skipped rather than sent.
                if (e.getKey() != null && e.getValue() != null) {
                    form.add(e.getKey(), e.getValue());
                }
            }
        }
        String token = "";
        try {
            // Any failure to read the token leaves it empty, and the request still goes out.
            token = UserUtils.getInstance().getLoginBase().getData().getUserinfo().getToken();
        } catch (Exception ignored) {
        }
        Request request = new Request.Builder()
                .url(POSApiSerview.POS_URL + path)
                .addHeader("token", token != null ? token : "")
                .post(form.build())
                .build();
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(readTimeoutSec, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();
        try (Response response = client.newCall(request).execute()) {
            if (response.body() != null) {
                body = response.body().string();
            }
            // The full response body is logged at debug level. The HTTP status is only logged and
            // does not affect the Result.
            Log.d(TAG, path + " http=" + response.code() + " body=" + body);
            return parseEnvelope(body);
        } catch (IOException e) {
            Log.e(TAG, path + " error", e);
            // I/O errors become a failed Result carrying the exception message.
            return Result.fail(e.getMessage());
        }
    }

    /**
     * Reads the {code, msg or message, data} envelope; each data field is taken from the
     * snake_case key first, then camelCase. E.g. {"code":0,"msg":"busy"} with no data gives
     * success false and message "busy".
     */
    private static Result parseEnvelope(String body) {
        Result out = new Result();
        out.rawJson = body;
        try {
            JSONObject root = new JSONObject(body);
            int code = root.optInt("code", -1);
            String msg = firstNonEmpty(root.optString("msg"), root.optString("message"));
            JSONObject data = root.optJSONObject("data");
            if (data != null) {
                // success comes only from data.success, and a code other than 1 does not override
                // it when data is present.
                out.success = data.optBoolean("success", false);
                out.payStatus = firstNonEmpty(data.optString("pay_status"), data.optString("payStatus"));
                out.bizOrderId = firstNonEmpty(data.optString("biz_order_id"), data.optString("bizOrderId"));
                out.message = firstNonEmpty(data.optString("message"), msg);
                out.payWay = firstNonEmpty(data.optString("pay_way"), data.optString("payWay"));
                out.payWayCode = firstNonEmpty(data.optString("pay_way_code"), data.optString("payWayCode"));
                out.cardNo = firstNonEmpty(data.optString("card_no"), data.optString("cardNo"));
                out.mppName = firstNonEmpty(data.optString("mpp_name"), data.optString("mppName"));
                // Instrument details fall back to the nested raw object when the pay way or card
                // number is missing.
                if (TextUtils.isEmpty(out.payWay) || TextUtils.isEmpty(out.cardNo)) {
                    fillInstrumentFromRaw(out, data.optJSONObject("raw"));
                }
            } else {
                out.success = false;
                out.message = msg;
            }
            if (code != 1) {
                if (data == null) {
                    out.success = false;
                }
                if (TextUtils.isEmpty(out.message)) {
                    out.message = msg;
                }
            }
        } catch (Exception e) {
            // A body that is not a JSON object, including an empty one, becomes a failure whose
            // message is the raw body.
            return Result.fail(body);
        }
        return out;
    }

    /**
     * Fills only still-empty instrument fields from raw's known sub-blocks in the listed order, so
     * an earlier block wins over a later one. raw's own top level is tried last, for pay way and
     * card number only.
     */
    private static void fillInstrumentFromRaw(Result out, JSONObject raw) {
        if (out == null || raw == null) {
            return;
        }
        String[] blocks = {
                "tradeCardResponse",
                "tradeReversalResponse",
                "tradeScanPaymentResponse",
                "tradeScanRefundResponse",
                "data"
        };
        for (String key : blocks) {
            JSONObject block = raw.optJSONObject(key);
            if (block == null) {
                continue;
            }
            if (TextUtils.isEmpty(out.payWay)) {
                out.payWay = firstNonEmpty(block.optString("payWay"), block.optString("pay_way"));
            }
            if (TextUtils.isEmpty(out.payWayCode)) {
                out.payWayCode = firstNonEmpty(block.optString("payWayCode"), block.optString("pay_way_code"));
            }
            if (TextUtils.isEmpty(out.cardNo)) {
                out.cardNo = firstNonEmpty(block.optString("cardNo"), block.optString("card_no"));
            }
            if (TextUtils.isEmpty(out.mppName)) {
                out.mppName = firstNonEmpty(block.optString("mppName"), block.optString("mpp_name"));
            }
        }
        if (TextUtils.isEmpty(out.payWay)) {
            out.payWay = firstNonEmpty(raw.optString("payWay"), raw.optString("pay_way"));
        }
        if (TextUtils.isEmpty(out.cardNo)) {
            out.cardNo = firstNonEmpty(raw.optString("cardNo"), raw.optString("card_no"));
        }
    }

    /**
     * Trims and lowercases with the default locale; null becomes "".
     */
    private static String normalize(String s) {
        return s == null ? "" : s.trim().toLowerCase();
    }

    /**
     * Returns the first value that is neither empty nor the text "null" in any case, untrimmed; ""
     * when there is none.
     */
    private static String firstNonEmpty(String... values) {
        if (values == null) {
            return "";
        }
        for (String v : values) {
            if (!TextUtils.isEmpty(v) && !"null".equalsIgnoreCase(v)) {
                return v;
            }
        }
        return "";
    }
}
