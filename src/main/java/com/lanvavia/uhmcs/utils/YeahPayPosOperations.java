/*
 * Builds the JSON request strings for YeahPay POS actions and interprets the replies. Every
 * builder goes through buildRequest, which adds mid, action, a timestamp and a fresh traceId;
 * action parameters travel as a JSON array serialized into a string field. The parsers accept data
 * either as a nested object or as a string holding JSON, and they turn any parse error into false
 * or the caller's fallback. The mock builders produce replies that isResponseSuccess accepts.
 */
package com.lanvavia.uhmcs.utils;

import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSON request builders and response parsers for YeahPay POS actions.
 */
public final class YeahPayPosOperations {

    public static final String ACTION_FEATURES = "AVAILABLE_FEATURES";
    public static final String ACTION_CARD_CONSUME = "TRADE.CARD.CONSUME";
    public static final String ACTION_SCAN = "TRADE.SCAN";
    public static final String ACTION_SCAN_REFUND = "TRADE.SCAN.REFUND";

    public static final String ACTION_ORDER_QUERY = "ORDER_QUERY";

    public static final String ACTION_CANCEL = "CANCEL";

    /**
     * transactionStatus values; isResponseSuccess also treats 101, 102 and 103 as failure.
     */
    public static final int TXN_SUCCESS = 104;
    public static final int TXN_FAILED = 105;

    private YeahPayPosOperations() {
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * Built from a millisecond timestamp, so ids are distinct only across different milliseconds.
     */
    public static String newBizOrderId() {
        return "UHM" + System.currentTimeMillis();
    }

    public static String newTraceId() {
        return "VC" + UUID.randomUUID().toString();
    }

    /**
     * Blank params and postback data are left out rather than sent as empty strings, and a null
     * mid becomes an empty string. Each call draws a new traceId and timestamp, so identical
     * inputs still produce different JSON.
     */
    public static String buildRequest(String mid, String action, String actionRequiredParams,
            String actionPostBackData) {
        try {
            JSONObject o = new JSONObject();
            o.put("mid", mid == null ? "" : mid);
            o.put("action", action);
            o.put("timestamp", System.currentTimeMillis());
            o.put("traceId", newTraceId());
            if (!isEmpty(actionPostBackData)) {
                o.put("actionPostBackData", actionPostBackData);
            }
            if (!isEmpty(actionRequiredParams)) {
                o.put("actionRequiredParams", actionRequiredParams);
            }
            return o.toString();
        } catch (Exception e) {
            // JSON errors are rethrown unchecked, so the builders need no throws clause.
            throw new IllegalStateException("YeahPay request build failed", e);
        }
    }

    public static String buildFeaturesRequest(String mid) {
        return buildRequest(mid, ACTION_FEATURES, null, null);
    }

    public static String buildCardConsumeRequest(String mid, String amount, String bizOrderId) {
        return buildRequest(mid, ACTION_CARD_CONSUME, paramsAmountOrder(amount, bizOrderId), null);
    }

    public static String buildScanRequest(String mid, String amount, String bizOrderId) {
        return buildRequest(mid, ACTION_SCAN, paramsAmountOrder(amount, bizOrderId), null);
    }

    public static String buildScanRefundRequest(String mid, String amount, String bizOrderId) {
        return buildRequest(mid, ACTION_SCAN_REFUND, paramsAmountOrder(amount, bizOrderId), null);
    }

    public static String buildCancelRequest(String mid, String innerAction) {
        try {
            JSONArray actionRequiredParams = new JSONArray();
            JSONObject item = new JSONObject();
            item.put("fieldId", "action");
            // A blank innerAction defaults to cancelling a card consume.
            item.put("value", isEmpty(innerAction) ? ACTION_CARD_CONSUME : innerAction);
            actionRequiredParams.put(item);
            return buildRequest(mid, ACTION_CANCEL, actionRequiredParams.toString(), null);
        } catch (Exception e) {
            throw new IllegalStateException("YeahPay cancel build failed", e);
        }
    }

    public static String buildOrderQueryRequest(String mid, String bizOrderId) {
        try {
            JSONArray params = new JSONArray();
            JSONObject field = new JSONObject();
            field.put("fieldId", "bizOrderId");
            field.put("value", bizOrderId);
            params.put(field);
            return buildRequest(mid, ACTION_ORDER_QUERY, params.toString(), null);
        } catch (Exception e) {
            throw new IllegalStateException("YeahPay query build failed", e);
        }
    }

    /**
     * Two Input fields in fixed order, amount then bizOrderId. Example: amount "5" gives an amount
     * value of "5.00"; bizOrderId is copied without checks.
     */
    private static String paramsAmountOrder(String amount, String bizOrderId) {
        try {
            JSONArray arr = new JSONArray();
            JSONObject amt = new JSONObject();
            amt.put("componentType", "Input");
            amt.put("fieldId", "amount");
            amt.put("value", normalizeAmount(amount));
            arr.put(amt);
            JSONObject bid = new JSONObject();
            bid.put("componentType", "Input");
            bid.put("fieldId", "bizOrderId");
            bid.put("value", bizOrderId);
            arr.put(bid);
            return arr.toString();
        } catch (Exception e) {
            throw new IllegalStateException("YeahPay params build failed", e);
        }
    }

    /**
     * Locale.US keeps the decimal separator a dot. Example: "12.5" becomes "12.50", "3.456"
     * becomes "3.46", blank becomes "0.00", and text that does not parse, such as "abc", comes
     * back trimmed but otherwise unchanged.
     */
    public static String normalizeAmount(String amount) {
        if (isEmpty(amount)) {
            return "0.00";
        }
        try {
            double d = Double.parseDouble(amount.trim());
            return String.format(Locale.US, "%.2f", d);
        } catch (Exception e) {
            return amount.trim();
        }
    }

    public static boolean isBizOrderIdValid(String bizOrderId) {
        // Accepts 1 to 99 characters made of letters, digits, '-' and '_';
        // Character.isLetterOrDigit also admits non-ASCII letters and digits.
        if (isEmpty(bizOrderId) || bizOrderId.length() >= 100) {
            return false;
        }
        for (int i = 0; i < bizOrderId.length(); i++) {
            char c = bizOrderId.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '-' && c != '_') {
                return false;
            }
        }
        return true;
    }

    public static boolean isResponseSuccess(String json) {
        if (isEmpty(json)) {
            return false;
        }
        try {
            JSONObject o = new JSONObject(json);
            // Any code other than "0", including a missing code, fails before any other field is
            // examined.
            String code = o.optString("code", "");
            if (!"0".equals(code)) {
                return false;
            }
            String action = o.optString("action", "");
            // A transactionStatus decides the result only for 101 to 105; any other value falls
            // through to the data checks.
            if (o.has("transactionStatus")) {
                int st = o.optInt("transactionStatus", 0);
                if (st == TXN_SUCCESS) {
                    return true;
                }
                if (st == TXN_FAILED || st == 102 || st == 101 || st == 103) {
                    return false;
                }
            }
            // data.success, when present, is final; otherwise status 2, or a payStatus of true, 1
            // or SUCCESS, counts as success. A data string holding JSON gets the same checks
            // except payStatus.
            Object data = o.opt("data");
            if (data instanceof JSONObject) {
                JSONObject d = (JSONObject) data;
                if (d.has("success")) {
                    return d.optBoolean("success", false);
                }
                if (d.has("status") && d.optInt("status", 0) == 2) {
                    return true;
                }
                if (d.has("payStatus")) {
                    String ps = d.optString("payStatus", "");
                    if ("true".equalsIgnoreCase(ps) || "1".equals(ps) || "SUCCESS".equalsIgnoreCase(ps)) {
                        return true;
                    }
                }
            } else if (data instanceof String) {
                String raw = ((String) data).trim();
                if (raw.startsWith("{")) {
                    JSONObject d = new JSONObject(raw);
                    if (d.has("success")) {
                        return d.optBoolean("success", false);
                    }
                    if (d.has("status") && d.optInt("status", 0) == 2) {
                        return true;
                    }
                }
            }
            // When data is not decisive, feature and cancel replies pass on code 0 alone, trade
            // and query replies also need msg to contain 成功 or to equal success or ok, and every
            // other action fails.
            if (ACTION_FEATURES.equals(action) || ACTION_CANCEL.equals(action)) {
                return true;
            }
            if (ACTION_CARD_CONSUME.equals(action) || ACTION_SCAN.equals(action)
                    || ACTION_SCAN_REFUND.equals(action) || ACTION_ORDER_QUERY.equals(action)) {
                String msg = o.optString("msg", "");
                return msg.contains("成功") || "success".equalsIgnoreCase(msg) || "ok".equalsIgnoreCase(msg);
            }
            return false;
        } catch (Exception e) {
            // Malformed JSON counts as failure, including a data string that starts with "{" but
            // does not parse.
            return false;
        }
    }

    /**
     * Returns the first non-blank of msg, data.errorMsg and data.message, then "code=<code>" for a
     * non-zero code, and otherwise the fallback. Example: {"code":"7"} gives "code=7". A data
     * string that fails to parse returns the fallback even when code is non-zero.
     */
    public static String extractMessage(String json, String fallback) {
        if (!isEmpty(json)) {
            try {
                JSONObject o = new JSONObject(json);
                String msg = o.optString("msg", "");
                if (!isEmpty(msg)) {
                    return msg;
                }
                Object data = o.opt("data");
                if (data instanceof JSONObject) {
                    String m = ((JSONObject) data).optString("errorMsg", "");
                    if (isEmpty(m)) {
                        m = ((JSONObject) data).optString("message", "");
                    }
                    if (!isEmpty(m)) {
                        return m;
                    }
                } else if (data instanceof String) {
                    String raw = ((String) data).trim();
                    if (raw.startsWith("{")) {
                        JSONObject d = new JSONObject(raw);
                        String m = d.optString("errorMsg", "");
                        if (isEmpty(m)) {
                            m = d.optString("message", "");
                        }
                        if (!isEmpty(m)) {
                            return m;
                        }
                    }
                }
                String code = o.optString("code", "");
                if (!isEmpty(code) && !"0".equals(code)) {
                    return "code=" + code;
                }
            } catch (Exception ignored) {
            }
        }
        return fallback;
    }

    /**
     * A top-level bizOrderId wins over data.bizOrderId; when both are blank, or when parsing
     * fails, the fallback is returned.
     */
    public static String extractBizOrderId(String json, String fallback) {
        if (!isEmpty(json)) {
            try {
                JSONObject o = new JSONObject(json);
                String id = o.optString("bizOrderId", "");
                if (!isEmpty(id)) {
                    return id;
                }
                Object data = o.opt("data");
                if (data instanceof JSONObject) {
                    id = ((JSONObject) data).optString("bizOrderId", "");
                } else if (data instanceof String) {
                    String raw = ((String) data).trim();
                    if (raw.startsWith("{")) {
                        id = new JSONObject(raw).optString("bizOrderId", "");
                    }
                }
                if (!isEmpty(id)) {
                    return id;
                }
            } catch (Exception ignored) {
            }
        }
        return fallback;
    }

    public static String mockCardConsumeSuccess(String amount, String bizOrderId) {
        return mockTradeSuccess(ACTION_CARD_CONSUME, amount, bizOrderId);
    }

    public static String mockScanRefundSuccess(String amount, String bizOrderId) {
        return mockTradeSuccess(ACTION_SCAN_REFUND, amount, bizOrderId);
    }

    /**
     * The reply is assembled by hand with bizOrderId inserted as is and amount normalized. It
     * carries transactionStatus 104, so isResponseSuccess accepts it at that step.
     */
    private static String mockTradeSuccess(String action, String amount, String bizOrderId) {
        String amt = normalizeAmount(amount);
        return "{\"action\":\"" + action + "\",\"code\":\"0\",\"msg\":\"成功\",\"bizOrderId\":\""
                + (bizOrderId == null ? "" : bizOrderId) + "\",\"amount\":\"" + amt
                + "\",\"transactionStatus\":104,\"data\":{\"success\":true,\"amount\":\"" + amt + "\"}}";
    }

    /**
     * data is an array, so isResponseSuccess skips its data checks and accepts the reply on action
     * AVAILABLE_FEATURES with code 0.
     */
    public static String mockFeaturesSuccess() {
        return "{\"action\":\"AVAILABLE_FEATURES\",\"code\":\"0\",\"msg\":\"成功\",\"data\":[]}";
    }
}
