/*
 * Interprets free-text messages returned by the backend: it decides whether a message means
 * success, an infrastructure failure, a permanent order rejection or an expired session, and maps
 * known phrases to localized string resources. Every check trims the input and matches fragments
 * with containsAny, which compares both the exact and the lower-cased text. In localize, an
 * exact-match table is tried first and ordered substring rules second, and the first match wins.
 */
package com.lanvavia.uhmcs.utils;

import android.content.Context;
import android.text.TextUtils;

import com.lanvavia.uhmcs.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Map backend response strings to localized UI text.
 */
public final class ApiMessageUtils {

    /**
     * Keys are compared against the trimmed message, and several spellings point to the same
     * resource.
     */
    private static final Map<String, Integer> EXACT_MESSAGES = new HashMap<>();

    static {
        EXACT_MESSAGES.put("登录成功", R.string.login_success);
        EXACT_MESSAGES.put("登陆成功", R.string.login_success);
        EXACT_MESSAGES.put("Login successful", R.string.login_success);
        EXACT_MESSAGES.put("Login success", R.string.login_success);
        EXACT_MESSAGES.put("密码错误", R.string.Password_error);
        EXACT_MESSAGES.put("操作成功", R.string.operation_success);
        EXACT_MESSAGES.put("充值成功", R.string.recharge_success);
        EXACT_MESSAGES.put("删除成功", R.string.delete_success);
        EXACT_MESSAGES.put("支付成功", R.string.Payment_succeeded);
        EXACT_MESSAGES.put("退款成功", R.string.Refund_successful);
        EXACT_MESSAGES.put("商品入库成功", R.string.product_stocked_successfully);
        EXACT_MESSAGES.put("设置成功", R.string.setup_completed);
        EXACT_MESSAGES.put("打印成功", R.string.receipt_print_success);
        EXACT_MESSAGES.put("打印失败", R.string.receipt_print_failed);
        EXACT_MESSAGES.put("数据同步成功", R.string.Sync_completed);
        EXACT_MESSAGES.put("交班成功", R.string.shift_handover_success);
        EXACT_MESSAGES.put("Prior unclosed sales need confirmation", R.string.shift_prior_choice_title);
    }

    private ApiMessageUtils() {}

    public static boolean isSuccessMessage(String message) {
        if (TextUtils.isEmpty(message)) {
            return false;
        }
        String msg = message.trim();
        String lower = msg.toLowerCase(Locale.ROOT);
        // A negated phrase ("unsuccessful", "not successful", 不成功, 未成功) is a failure.
        if (lower.contains("unsuccessful") || lower.contains("not success")
                || msg.contains("不成功") || msg.contains("未成功")) {
            return false;
        }
        if (msg.contains("成功")) {
            return true;
        }
        return lower.contains("success") || lower.contains("successful");
    }

    /**
     * A {@code code} of 1 (number or string) means success; when {@code code} is neither
     * a number nor a string, the {@code msg} field decides.
     */
    public static boolean isPosApiSuccess(JSONObject body) {
        if (body == null) {
            return false;
        }
        // A missing code yields null and falls through to the msg check. A code of 1.0 passes
        // through intValue, but the string "01" fails because only "1" is accepted.
        Object code = body.opt("code");
        if (code instanceof Number) {
            return ((Number) code).intValue() == 1;
        }
        if (code instanceof String) {
            return "1".equals(code);
        }
        return isSuccessMessage(body.optString("msg", ""));
    }

    /**
     * @return true when the message is empty or looks gateway/network/server related,
     *         false when it matches a known business rejection.
     */
    public static boolean looksLikeInfrastructureFailure(String message) {
        if (TextUtils.isEmpty(message)) {
            return true;
        }
        String msg = message.trim();
        String lower = msg.toLowerCase(Locale.ROOT);

        // Business rejections are checked first and win, so "password service unavailable" returns
        // false even though it also contains "unavailable".
        if (containsAny(msg,
                "库存不足", "insufficient stock",
                "支付金额", "invalid amount", "amount invalid",
                "password", "密码",
                "inprocess")) {
            return false;
        }
        return containsAny(msg,
                "timeout", "timed out", "gateway", "unavailable",
                "try again", "connection", "refused",
                "502", "503", "504",
                "服务繁忙", "服务器", "网络",
                "internal error", "bad gateway", "service unavailable")
                || lower.contains("timeout")
                || lower.contains("unavailable")
                || lower.contains("gateway");
    }

    /**
     * Check if a failed order upload message indicates a permanent business rejection
     * (insufficient stock).
     */
    public static boolean isPermanentOrderUploadFailure(String message) {
        if (TextUtils.isEmpty(message)) {
            return false;
        }
        String msg = message.trim();
        String lower = msg.toLowerCase(Locale.ROOT);
        // Only insufficient-stock messages count as permanent here; any other text returns false,
        // including an empty message.
        return containsAny(msg, "库存不足", "Insufficient stock")
                || lower.contains("insufficient stock");
    }

    public static boolean isSessionExpiredMessage(String message) {
        if (TextUtils.isEmpty(message)) {
            return false;
        }
        String msg = message.trim();
        // This is a plain substring match, so any message containing, for example, "expired"
        // anywhere is treated as an expired session.
        return containsAny(msg, "失效", "无效", "expired", "invalid token", "please log in again", "请重新登录");
    }

    public static String localize(Context context, String message) {
        if (context == null || TextUtils.isEmpty(message)) {
            // Null or empty input is returned unchanged rather than replaced by a default.
            return message;
        }
        // Resources are read through LocaleContextUtils.wrap(context) rather than the given
        // context.
        Context ctx = LocaleContextUtils.wrap(context);
        String msg = message.trim();

        Integer exactRes = EXACT_MESSAGES.get(msg);
        if (exactRes != null) {
            return ctx.getString(exactRes);
        }

        // The rule order decides mixed messages: "payment success, refund failed" resolves to the
        // payment-success text because that rule is checked first.
        if (containsAny(msg, "登录成功", "登陆成功", "login success", "login successful")) {
            return ctx.getString(R.string.login_success);
        }
        if (containsAny(msg, "密码错误", "password error", "password incorrect")) {
            return ctx.getString(R.string.Password_error);
        }
        if (containsAny(msg, "操作成功", "operation success", "operation successful")) {
            return ctx.getString(R.string.operation_success);
        }
        if (containsAny(msg, "充值成功", "recharge success", "recharge successful")) {
            return ctx.getString(R.string.recharge_success);
        }
        if (containsAny(msg, "删除成功", "delete success", "deleted successfully")) {
            return ctx.getString(R.string.delete_success);
        }
        if (containsAny(msg, "支付成功", "payment success", "payment succeeded")) {
            return ctx.getString(R.string.Payment_succeeded);
        }
        if (containsAny(msg, "退款成功", "refund success", "refund successful")) {
            return ctx.getString(R.string.Refund_successful);
        }
        if (containsAny(msg, "支付失败", "payment failed", "payment failure")) {
            return ctx.getString(R.string.Payment_failed);
        }
        if (containsAny(msg, "退款失败", "refund failed", "refund failure")) {
            return ctx.getString(R.string.Refund_failed);
        }
        if (containsAny(msg, "库存不足", "insufficient stock")) {
            return ctx.getString(R.string.stock_insufficient);
        }
        if (isSessionExpiredMessage(msg)) {
            return ctx.getString(R.string.session_expired);
        }
        if (containsAny(msg, "落单失败", "place order failed")) {
            // The trimmed server text is passed into the format string, so the original detail
            // stays visible inside the localized wrapper.
            return ctx.getString(R.string.place_order_failed_fmt, msg);
        }

        // When no rule matches, the original untrimmed message is returned, not the trimmed copy.
        return message;
    }

    private static boolean containsAny(String msg, String... fragments) {
        // A fragment matches if it appears as written or case-insensitively, so "Insufficient
        // Stock" matches "insufficient stock".
        String lower = msg.toLowerCase();
        for (String fragment : fragments) {
            if (msg.contains(fragment) || lower.contains(fragment.toLowerCase())) {
                return true;
            }
        }
        return false;
    }
}
