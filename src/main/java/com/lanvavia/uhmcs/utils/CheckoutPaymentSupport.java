/*
 * Classifies checkout pay-type codes into offline, terminal, legacy-scan, voucher, custom and
 * gateway groups. It also merges tool and full method lists into one deduplicated dynamic list,
 * decides how a gateway order's QR is shown, and reads per-channel force-print switches from
 * shared preferences. The string classifiers pass codes through normalize first, so case and
 * surrounding spaces do not matter there. The list helpers key and compare on channelCode() as
 * returned. Merging, skipping and default lookup build on the same sets, so changing a set changes
 * all of them together.
 */
package com.lanvavia.uhmcs.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.lanvavia.uhmcs.bean.CheckoutPaymentMethod;
import com.lanvavia.uhmcs.bean.LastOrderBean;
import com.lanvavia.uhmcs.bean.ReceiptPaymentLine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * 统一处理收银台支付通道的分类、合并与强制打印配置。
 */
public final class CheckoutPaymentSupport {

    private CheckoutPaymentSupport() {
    }

    /**
     * Plain offline codes. isOfflineType widens this with custom_ and voucher types, and both the
     * dynamic list and isGatewayOnlineType exclude these.
     */
    private static final Set<String> OFFLINE = new HashSet<>(Arrays.asList("cash", "wallet", "member"));
    /**
     * Card-terminal codes that bucketFor maps to NETS. builtInConfigKey folds nets and nets_pos
     * into the netsp force-print key.
     */
    private static final Set<String> NETS_TERMINAL = new HashSet<>(Arrays.asList("netsp", "netsqr", "netscc", "nets", "nets_pos"));
    /** 旧扫码通道：不进入动态支付列表。 */
    private static final Set<String> LEGACY_SCAN = new HashSet<>(Arrays.asList("wechat", "alipay", "wechat_scan"));
    /**
     * YeahPay terminal and cloud codes are kept out of the dynamic list and out of
     * isGatewayOnlineType, yet bucketFor still reports them as GATEWAY.
     */
    private static final Set<String> YEAHPAY_TERMINAL = new HashSet<>(Arrays.asList("yeahpay", "yeahpay_pos"));
    private static final Set<String> YEAHPAY_CLOUD = new HashSet<>(Arrays.asList("yeahpay_cloud", "yeahpay_cloud_qr"));

    /** NETS 终端 */
    public static boolean isNetsTerminalType(String payType) {
        return NETS_TERMINAL.contains(normalize(payType));
    }

    /** YeahPay 终端 */
    public static boolean isYeahPayTerminalType(String payType) {
        return YEAHPAY_TERMINAL.contains(normalize(payType));
    }

    /** YeahPay 云模式 */
    public static boolean isYeahPayCloudType(String payType) {
        return YEAHPAY_CLOUD.contains(normalize(payType));
    }

    /**
     * Exact match only: yeahpay_cloud is a cloud type but not a cloud QR type.
     */
    public static boolean isYeahPayCloudQrType(String payType) {
        return "yeahpay_cloud_qr".equals(normalize(payType));
    }

    /** 旧扫码通道：wechat / alipay / wechat_scan */
    public static boolean isLegacyScanType(String payType) {
        return LEGACY_SCAN.contains(normalize(payType));
    }

    /** custom_* 前缀归类为自定义支付 */
    public static boolean isCustomPayType(String payType) {
        // For example, " Custom_Cash " normalizes to "custom_cash" and counts as custom.
        String n = normalize(payType);
        return n.startsWith("custom_");
    }

    /** 商城券 / CDC 券。 */
    public static boolean isExactVoucherPayType(String payType) {
        String n = normalize(payType);
        return "mall_voucher".equals(n) || "cdc_voucher".equals(n);
    }

    /** 支持以逗号、竖线或空白分隔的组合支付类型，如 `cdc_voucher,mall_voucher`，任一为券即可。 */
    public static boolean isVoucherPayType(String payType) {
        String n = normalize(payType);
        if (isExactVoucherPayType(n)) {
            return true;
        }
        // Splitting happens only when a delimiter remains after trimming, and any one voucher
        // token is enough, so "cash,mall_voucher" is true.
        if (n.contains(",") || n.contains("|") || n.contains(" ")) {
            for (String one : n.split("[,|\\s]+")) {
                if (isExactVoucherPayType(one)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True only when every recognizable payment is a voucher. A non-empty payment log list decides
     * alone, and payTypeText is then ignored.
     */
    public static boolean isVoucherOnlyOrder(List<LastOrderBean.PaymentlogBean> payLogs, String payTypeText) {
        if (payLogs != null && !payLogs.isEmpty()) {
            boolean hasVoucher = false;
            for (LastOrderBean.PaymentlogBean log : payLogs) {
                if (log == null) {
                    continue;
                }
                String payType = normalize(log.getPay_type());
                // Null entries and blank pay types are skipped rather than counted, so a list
                // holding only blanks yields false through hasVoucher.
                if (payType.isEmpty()) {
                    continue;
                }
                // One non-voucher log, such as cash next to mall_voucher, makes the whole order
                // non-voucher-only.
                if (!isExactVoucherPayType(payType)) {
                    return false;
                }
                hasVoucher = true;
            }
            return hasVoucher;
        }
        String text = normalize(payTypeText);
        if (text.isEmpty()) {
            return false;
        }
        if (isExactVoucherPayType(text)) {
            return true;
        }
        // A single token that is not an exact voucher code cannot be voucher-only.
        if (!text.contains(",") && !text.contains("|") && !text.contains(" ")) {
            return false;
        }
        boolean hasVoucher = false;
        // Unlike isVoucherPayType, every token must be a voucher: "mall_voucher|cdc_voucher" is
        // true and "mall_voucher,cash" is false. Empty tokens from doubled or leading delimiters
        // are ignored.
        for (String one : text.split("[,|\\s]+")) {
            one = normalize(one);
            if (one.isEmpty()) {
                continue;
            }
            if (!isExactVoucherPayType(one)) {
                return false;
            }
            hasVoucher = true;
        }
        return hasVoucher;
    }

    public static boolean isVoucherMethod(CheckoutPaymentMethod method) {
        if (method == null) {
            return false;
        }
        // The explicit flag wins. Otherwise either the channel code or method_code can mark the
        // method by name.
        if (method.is_voucher) {
            return true;
        }
        return isVoucherPayType(method.channelCode())
                || isVoucherPayType(method.method_code);
    }

    public static boolean isCustomMethod(CheckoutPaymentMethod method) {
        if (method == null) {
            return false;
        }
        if (method.is_custom) {
            return true;
        }
        return isCustomPayType(method.channelCode())
                || isCustomPayType(method.method_code);
    }

    /** 自定义或券：离线记账。 */
    public static boolean isOfflineBookkeepingMethod(CheckoutPaymentMethod method) {
        return isCustomMethod(method) || isVoucherMethod(method);
    }

    public static boolean isOfflineBookkeepingPayType(String payType) {
        return isCustomPayType(payType) || isVoucherPayType(payType);
    }

    /**
     * Together with withoutOfflineCustom this splits a list in two, keeping input order, and each
     * element lands in exactly one result. Null elements end up in withoutOfflineCustom's result,
     * and a null list gives an empty list.
     */
    public static List<CheckoutPaymentMethod> extractOfflineCustomMethods(List<CheckoutPaymentMethod> methods) {
        List<CheckoutPaymentMethod> out = new ArrayList<>();
        if (methods == null) {
            return out;
        }
        for (CheckoutPaymentMethod method : methods) {
            if (isOfflineBookkeepingMethod(method)) {
                out.add(method);
            }
        }
        return out;
    }

    public static List<CheckoutPaymentMethod> withoutOfflineCustom(List<CheckoutPaymentMethod> methods) {
        List<CheckoutPaymentMethod> out = new ArrayList<>();
        if (methods == null) {
            return out;
        }
        for (CheckoutPaymentMethod method : methods) {
            if (!isOfflineBookkeepingMethod(method)) {
                out.add(method);
            }
        }
        return out;
    }

    /**
     * Broader than OFFLINE: custom_ and voucher codes, including compound voucher strings, also
     * count as offline.
     */
    public static boolean isOfflineType(String payType) {
        return OFFLINE.contains(normalize(payType)) || isOfflineBookkeepingPayType(payType);
    }

    /** 网关在线支付：非离线、非终端刷卡、非老扫码。 */
    public static boolean isGatewayOnlineType(String payType) {
        String n = normalize(payType);
        if (TextUtils.isEmpty(n)) {
            return false;
        }
        // Any non-blank code outside these groups counts as gateway. For example, wechat_jsapi is
        // not in LEGACY_SCAN and is treated as online gateway, while wechat_scan is not.
        if (OFFLINE.contains(n)
                || isOfflineBookkeepingPayType(n)
                || NETS_TERMINAL.contains(n)
                || YEAHPAY_TERMINAL.contains(n)
                || YEAHPAY_CLOUD.contains(n)
                || LEGACY_SCAN.contains(n)) {
            return false;
        }
        return true;
    }

    /**
     * Coarse groups returned by bucketFor. UNKNOWN is produced only for null or blank input.
     */
    public enum PaymentBucket {
        CASH,
        WECHAT,
        ALIPAY,
        WALLET,
        NETS,
        GATEWAY,
        UNKNOWN
    }

    /**
     * Order matters: exact codes are checked first, then the known sets, then name tokens (cash,
     * wechat, ...), then the gateway rule.
     */
    public static PaymentBucket bucketFor(String payType) {
        String n = normalize(payType);
        if (TextUtils.isEmpty(n)) {
            return PaymentBucket.UNKNOWN;
        }
        if ("cash".equals(n)) {
            return PaymentBucket.CASH;
        }
        if ("wechat".equals(n) || "wechat_scan".equals(n) || "wechat_jsapi".equals(n)) {
            return PaymentBucket.WECHAT;
        }
        if ("alipay".equals(n)) {
            return PaymentBucket.ALIPAY;
        }
        if ("wallet".equals(n) || "member".equals(n)) {
            return PaymentBucket.WALLET;
        }
        if (isNetsTerminalType(n)) {
            return PaymentBucket.NETS;
        }
        // YeahPay terminal and cloud codes land in GATEWAY here, before the name-token rules can
        // look at them.
        if (isYeahPayTerminalType(n) || isYeahPayCloudType(n)) {
            return PaymentBucket.GATEWAY;
        }
        // Custom and voucher codes are checked before the token rules, so "custom_cash" becomes
        // GATEWAY rather than CASH.
        if (isOfflineBookkeepingPayType(n)) {
            return PaymentBucket.GATEWAY;
        }
        // From here on the rules match substrings, for example "cash_drawer" gives CASH and
        // "member_card" gives WALLET.
        if (n.contains("cash")) {
            return PaymentBucket.CASH;
        }
        if (n.contains("wechat") || n.contains("weixin")) {
            return PaymentBucket.WECHAT;
        }
        if (n.contains("alipay") || n.contains("zhifubao")) {
            return PaymentBucket.ALIPAY;
        }
        if (n.contains("member") || n.contains("wallet")) {
            return PaymentBucket.WALLET;
        }
        // "nets_online" contains nets but also online, so it falls through to GATEWAY rather than
        // NETS.
        if (n.contains("nets") && !n.contains("online")) {
            return PaymentBucket.NETS;
        }
        // Both remaining branches return GATEWAY, so every non-blank code not matched above is in
        // the gateway bucket.
        if (isGatewayOnlineType(n)) {
            return PaymentBucket.GATEWAY;
        }
        return PaymentBucket.GATEWAY;
    }

    public static boolean isGatewayBucketType(String payType) {
        return bucketFor(payType) == PaymentBucket.GATEWAY;
    }

    /**
     * True hides the method from the dynamic list: it is not ready, has no channel code, or is in
     * a fixed channel group. The code is matched against the sets as channelCode() returns it,
     * with no trimming or lowercasing. isOfflineBookkeepingMethod still checks flags and
     * normalized names.
     */
    public static boolean shouldSkipFromDynamicList(CheckoutPaymentMethod method) {
        if (method == null || !method.ready) {
            return true;
        }
        String code = method.channelCode();
        if (TextUtils.isEmpty(code)) {
            return true;
        }
        return OFFLINE.contains(code)
                || isOfflineBookkeepingMethod(method)
                || NETS_TERMINAL.contains(code)
                || LEGACY_SCAN.contains(code)
                || YEAHPAY_TERMINAL.contains(code)
                || YEAHPAY_CLOUD.contains(code);
    }

    /**
     * A null method gives the fixed key custom_unknown; otherwise the key is the raw channel code.
     */
    public static String prefKeyForCustomMethod(CheckoutPaymentMethod method) {
        return method != null ? method.channelCode() : "custom_unknown";
    }

    /**
     * Tool-list entries claim their code first and keep their position. An all-list duplicate
     * replaces one only when it carries in-store settings. Filtering runs after merging, so
     * readiness is judged on the winner: a ready tool entry replaced by a not-ready in-store entry
     * is dropped.
     */
    public static List<CheckoutPaymentMethod> mergeGatewayMethods(
            List<CheckoutPaymentMethod> toolList,
            List<CheckoutPaymentMethod> allList) {
        Map<String, CheckoutPaymentMethod> merged = new LinkedHashMap<>();
        appendUnique(merged, toolList, false);
        appendUnique(merged, allList, true);
        List<CheckoutPaymentMethod> result = new ArrayList<>();
        for (CheckoutPaymentMethod method : merged.values()) {
            if (!shouldSkipFromDynamicList(method)) {
                result.add(method);
            }
        }
        return result;
    }

    /**
     * The requested type is normalized, but channel codes are compared as returned. The first
     * match wins, and the result is null for a blank type, a null list or no match.
     */
    public static CheckoutPaymentMethod findGatewayMethod(List<CheckoutPaymentMethod> methods, String payType) {
        String target = normalize(payType);
        if (TextUtils.isEmpty(target) || methods == null) {
            return null;
        }
        for (CheckoutPaymentMethod method : methods) {
            if (method != null && target.equals(method.channelCode())) {
                return method;
            }
        }
        return null;
    }

    /** 等同于 {@link #findGatewayMethod}。 */
    public static CheckoutPaymentMethod findMethod(List<CheckoutPaymentMethod> methods, String payType) {
        return findGatewayMethod(methods, payType);
    }

    /**
     * The first ready method with is_default == 1 and a code wins, mapped through
     * normalizeCheckoutChannel, so an alipay default comes back as wechat. With no such method the
     * result is cash.
     */
    public static String defaultPayType(List<CheckoutPaymentMethod> methods) {
        if (methods != null) {
            for (CheckoutPaymentMethod method : methods) {
                if (method != null && method.ready && method.is_default == 1) {
                    String c = method.channelCode();
                    if (!TextUtils.isEmpty(c)) {
                        return normalizeCheckoutChannel(c);
                    }
                }
            }
        }
        return "cash";
    }

    /** 合并去重，不过滤（含券）。 */
    public static List<CheckoutPaymentMethod> mergeAllReadyMethods(
            List<CheckoutPaymentMethod> toolList,
            List<CheckoutPaymentMethod> allList) {
        // Same key rules as mergeGatewayMethods, but nothing is filtered, so not-ready, voucher
        // and fixed channels all stay.
        Map<String, CheckoutPaymentMethod> merged = new LinkedHashMap<>();
        appendUnique(merged, toolList, false);
        appendUnique(merged, allList, true);
        return new ArrayList<>(merged.values());
    }

    /**
     * 收银台勾选用 code：`wechat_scan` / `alipay` 归一为 `wechat`；`member` → `wallet`。
     * 其余通道码原样保留。
     */
    public static String normalizeCheckoutChannel(String payType) {
        // For example, " Member " becomes "wallet", and wechat_jsapi is left unchanged.
        String c = normalize(payType);
        if ("wechat_scan".equals(c) || "alipay".equals(c)) {
            return "wechat";
        }
        if ("member".equals(c)) {
            return "wallet";
        }
        return c;
    }

    /**
     * 判断网关是否走店内支付场景：stripe_in_store 或配置了 in_store_qr_mode。
     */
    public static boolean shouldUseStripeInStoreScene(String payType, CheckoutPaymentMethod method, List<CheckoutPaymentMethod> allMethods) {
        // An explicitly passed method takes precedence; the list lookup is used only when it is
        // null.
        CheckoutPaymentMethod resolved = method != null ? method : findGatewayMethod(allMethods, payType);
        if (resolved == null) {
            return false;
        }
        if (resolved.stripe_in_store) {
            return true;
        }
        // Any non-empty in_store_qr_mode, whatever its value, selects the in-store scene.
        return !TextUtils.isEmpty(resolved.in_store_qr_mode);
    }

    /** 网关建单后二维码展示结果。 */
    public static final class GatewayQrDisplay {
        /** 原生二维码图片地址，直接渲染。 */
        public final String nativeQrUrl;
        /** 需编码为二维码的支付页 URL。 */
        public final String qrContent;

        /**
         * Nulls become empty strings, so callers can test both fields with isEmpty.
         */
        GatewayQrDisplay(String nativeQrUrl, String qrContent) {
            this.nativeQrUrl = nativeQrUrl != null ? nativeQrUrl : "";
            this.qrContent = qrContent != null ? qrContent : "";
        }
    }

    /**
     * 区分原生二维码图 vs 需编码的网关 URL。
     */
    public static GatewayQrDisplay resolveGatewayQrDisplay(JSONObject ret, CheckoutPaymentMethod method) {
        // At most one of nativeQrUrl and qrContent is set, and both can be empty.
        if (ret == null) {
            return new GatewayQrDisplay("", "");
        }
        String qrCodeUrl = ret.optString("qr_code_url", "");
        String redirectUrl = ret.optString("redirect_url", "");
        String checkoutUrl = ret.optString("checkout_url", "");
        String payUrl = ret.optString("pay_url", "");
        // Mode precedence: the response's display_mode first, then the method's trimmed
        // in_store_qr_mode, then a guess from the URLs present.
        String mode = ret.optString("display_mode", "");
        if (TextUtils.isEmpty(mode) && method != null) {
            mode = method.in_store_qr_mode == null ? "" : method.in_store_qr_mode.trim();
        }
        if (TextUtils.isEmpty(mode)) {
            // pay_url is not part of this guess. With no mode, a qr_code_url ending in .png
            // becomes native_qr and a non-image qr_code_url becomes redirect_qr.
            if (!TextUtils.isEmpty(qrCodeUrl) && looksLikeNativeQrImage(qrCodeUrl)) {
                mode = "native_qr";
            } else if (!TextUtils.isEmpty(redirectUrl) || !TextUtils.isEmpty(checkoutUrl) || !TextUtils.isEmpty(qrCodeUrl)) {
                mode = "redirect_qr";
            }
        }
        // A native_qr mode with an empty qr_code_url falls through. Any other mode value builds
        // the encoded content the same way.
        if ("native_qr".equals(mode) && !TextUtils.isEmpty(qrCodeUrl)) {
            return new GatewayQrDisplay(qrCodeUrl, "");
        }
        // Priority is redirect_url, checkout_url, pay_url, then qr_code_url, so with both a
        // redirect_url and a non-image qr_code_url, the redirect URL is encoded.
        String content = firstNonEmpty(redirectUrl, checkoutUrl, payUrl, qrCodeUrl);
        return new GatewayQrDisplay("", content);
    }

    private static boolean looksLikeNativeQrImage(String value) {
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        // The data: prefix is checked in the original case; the later checks run on a lowercased
        // copy.
        if (value.startsWith("data:image/")) {
            return true;
        }
        String lower = value.toLowerCase(Locale.ROOT);
        if (lower.contains("image_url_png") || lower.contains("image_url_svg")) {
            return true;
        }
        // The Stripe host counts only together with a /qr, paynow or promptpay marker.
        if (lower.contains("stripe.com") && (lower.contains("/qr") || lower.contains("paynow") || lower.contains("promptpay"))) {
            return true;
        }
        // An image extension may be followed by a query, so "code.PNG?v=1" matches after
        // lowercasing.
        return lower.matches("(?i).+\\.(png|jpg|jpeg|gif|webp|svg)(\\?.*)?$");
    }

    private static String firstNonEmpty(String... values) {
        for (String value : values) {
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return "";
    }

    /**
     * Preference file for pay configuration. Force-print switches are stored in it as booleans
     * under force_print_ plus a config key.
     */
    public static final String PAY_CONFIG_PREFS = "checkout_pay_config";
    public static final String FORCE_PRINT_PREFIX = "force_print_";

    /**
     * Requires a non-null method. The key is gw_ plus the raw channel code, the same gw_ form
     * configKeysForPayType tries for channels that are not built in.
     */
    public static String prefKeyForMethod(CheckoutPaymentMethod method) {
        return "gw_" + method.channelCode();
    }

    public static String forcePrintPrefKey(String payTypeCode) {
        // A null code becomes empty, giving the bare prefix as the key.
        return FORCE_PRINT_PREFIX + (payTypeCode == null ? "" : payTypeCode);
    }

    /** 拆分支付时，任一支付法开启强制打印即打印。 */
    public static boolean shouldForcePrintReceipt(Context context, String payTypeCode, List<ReceiptPaymentLine> paymentLines) {
        // For split payments one enabled line is enough. The combined payTypeCode is checked only
        // when no line enabled printing.
        if (context == null) {
            return false;
        }
        if (paymentLines != null) {
            for (ReceiptPaymentLine line : paymentLines) {
                if (line != null && isForcePrintEnabled(context, line.payType)) {
                    return true;
                }
            }
        }
        return isForcePrintEnabled(context, payTypeCode);
    }

    public static boolean isForcePrintEnabled(Context context, String payTypeCode) {
        if (context == null || TextUtils.isEmpty(payTypeCode)) {
            return false;
        }
        String raw = payTypeCode.trim();
        // Compound codes are split and each part is checked recursively. The parts hold no
        // delimiters, so recursion goes one level deep, and empty parts return false.
        if (raw.indexOf(',') >= 0 || raw.indexOf('|') >= 0 || raw.indexOf(' ') >= 0) {
            for (String one : raw.split("[,|\\s]+")) {
                if (isForcePrintEnabled(context, one)) {
                    return true;
                }
            }
            return false;
        }
        SharedPreferences pref = context.getSharedPreferences(PAY_CONFIG_PREFS, Context.MODE_PRIVATE);
        // For example, "alipay" reads force_print_wechat, while "stripe" reads force_print_stripe
        // and then force_print_gw_stripe; either being true enables printing.
        for (String key : configKeysForPayType(raw)) {
            if (pref.getBoolean(forcePrintPrefKey(key), false)) {
                return true;
            }
        }
        return false;
    }

    /** 内置通道映射为固定键；其余通道同时查原值与 gw_ 前缀键。 */
    static List<String> configKeysForPayType(String payTypeCode) {
        String type = normalize(payTypeCode);
        List<String> keys = new ArrayList<>();
        // Empty input yields an empty list, so no preference is read.
        if (type.isEmpty()) {
            return keys;
        }
        String builtIn = builtInConfigKey(type);
        // A built-in code maps to exactly one shared key and never to a gw_ form.
        if (builtIn != null) {
            keys.add(builtIn);
            return keys;
        }
        keys.add(type);
        // Codes that already start with gw_ are not prefixed a second time.
        if (!type.startsWith("gw_")) {
            keys.add("gw_" + type);
        }
        return keys;
    }

    private static String builtInConfigKey(String type) {
        // Aliases share one switch: the wechat codes and alipay use wechat, member uses wallet,
        // nets and nets_pos use netsp, and yeahpay_pos uses yeahpay.
        switch (type) {
            case "cash":
                return "cash";
            case "wechat":
            case "wechat_scan":
            case "wechat_jsapi":
            case "alipay":
                return "wechat";
            case "wallet":
            case "member":
                return "wallet";
            case "netsp":
            case "nets":
            case "nets_pos":
                return "netsp";
            case "netsqr":
                return "netsqr";
            case "netscc":
                return "netscc";
            case "yeahpay":
            case "yeahpay_pos":
                return "yeahpay";
            case "yeahpay_cloud":
                return "yeahpay_cloud";
            case "yeahpay_cloud_qr":
                return "yeahpay_cloud_qr";
            default:
                return null;
        }
    }

    /**
     * Keys are channelCode() as returned, and null methods and blank codes are skipped. Without
     * overwrite, the first method per code wins. With overwrite, a later method replaces it only
     * if it sets stripe_in_store or in_store_qr_mode. Putting an existing key again keeps its
     * LinkedHashMap position.
     */
    private static void appendUnique(Map<String, CheckoutPaymentMethod> merged,
                                     List<CheckoutPaymentMethod> source,
                                     boolean overwrite) {
        if (source == null) {
            return;
        }
        for (CheckoutPaymentMethod method : source) {
            if (method == null) {
                continue;
            }
            String code = method.channelCode();
            if (TextUtils.isEmpty(code)) {
                continue;
            }
            CheckoutPaymentMethod existing = merged.get(code);
            if (existing == null) {
                merged.put(code, method);
            } else if (overwrite && (method.stripe_in_store || !TextUtils.isEmpty(method.in_store_qr_mode))) {
                merged.put(code, method);
            }
        }
    }

    /**
     * Null becomes empty, so the classifiers above return false or their fallback for null instead
     * of throwing.
     */
    private static String normalize(String payType) {
        return payType == null ? "" : payType.trim().toLowerCase(Locale.ROOT);
    }
}
