/*
 * Turns pay-type codes into display text from string resources, with separate entry points for
 * logs, panels and receipt income lines. Each entry point tries a caller override first, then
 * fixed built-in codes, then CustomPayLabelCache for custom or voucher codes, then
 * RetailDisplayStrings for gateway codes, and finally a fallback based on the code itself. Codes
 * are lowercased and trimmed before matching, and paymentLogLabel also splits comma-separated
 * codes.
 */
package com.lanvavia.uhmcs.utils;

import android.content.Context;
import android.text.TextUtils;

import com.lanvavia.uhmcs.R;
import com.lanvavia.uhmcs.display.RetailDisplayStrings;

import java.util.Locale;

/**
 * 按 {@code pay_type} 编码使用系统语言资源解析显示名称。
 */
public final class PayTypeLabelUtils {

    private PayTypeLabelUtils() {
    }

    /**
     * @param onlyTypeOverride 非空时返回 trim(only_type)，不在此拼「:」
     */
    public static String paymentLogLabel(Context ctx, String type, String onlyTypeOverride) {
        // The override wins even when ctx is null, and it is returned trimmed with no colon.
        if (!TextUtils.isEmpty(onlyTypeOverride)) {
            return onlyTypeOverride.trim();
        }
        if (ctx == null || TextUtils.isEmpty(type)) {
            return "";
        }
        // Each part is labelled recursively and the results are joined with "+"; empty parts are
        // skipped. For example, "cash,,wechat" gives the cash label, "+", then the wechat label,
        // because the empty middle part returns "". If nothing is collected, the whole string goes
        // through the single-code path below.
        if (type.contains(",")) {
            StringBuilder multiple = new StringBuilder();
            String[] ps = type.split(",");
            for (String p : ps) {
                String seg = paymentLogLabel(ctx, p.trim(), null);
                if (!TextUtils.isEmpty(seg)) {
                    if (multiple.length() > 0) {
                        multiple.append('+');
                    }
                    multiple.append(seg);
                }
            }
            if (multiple.length() > 0) {
                return multiple.toString();
            }
        }
        // builtInPaymentLabel relies on receiving t already lowercased and trimmed.
        String t = type.toLowerCase(Locale.ROOT).trim();
        String known = builtInPaymentLabel(ctx, t);
        if (!TextUtils.isEmpty(known)) {
            return known;
        }
        // The cache is consulted only when one of these category checks accepts the code, and an
        // empty cached name falls through.
        if (CheckoutPaymentSupport.isCustomPayType(t) || CheckoutPaymentSupport.isVoucherPayType(t)) {
            String custom = CustomPayLabelCache.label(ctx, t);
            if (!TextUtils.isEmpty(custom)) {
                return custom;
            }
        }
        if (CheckoutPaymentSupport.isGatewayBucketType(t)) {
            return RetailDisplayStrings.payTypeLabel(t);
        }
        // An unrecognised code is returned as the normalised code itself rather than as an empty
        // string.
        return t;
    }

    public static String panelLabel(Context ctx, String type, String onlyTypeOverride) {
        String custom = paymentLogLabel(ctx, type, onlyTypeOverride);
        // An empty label becomes the generic gateway amount string; with a null ctx, "" is
        // returned.
        if (TextUtils.isEmpty(custom) && ctx != null) {
            return ctx.getString(R.string.gatewayamount);
        }
        return custom;
    }

    /**
     * 收银水单收入标签：only_type 优先；内置类型用 receipt_income_*；
     * 自定义或网关类型取其名称；其它用 receipt_income_format。
     */
    public static String receiptIncomeLabel(Context ctx, String payType, String onlyTypeOverride) {
        if (!TextUtils.isEmpty(onlyTypeOverride)) {
            return onlyTypeOverride.trim();
        }
        // A null ctx gives ""; a missing code with a valid ctx gives the unknown-income string.
        if (ctx == null || TextUtils.isEmpty(payType)) {
            return ctx != null ? ctx.getString(R.string.receipt_income_unknown) : "";
        }
        String t = payType.toLowerCase(Locale.ROOT).trim();
        switch (t) {
            case "wechat":
            case "wechat_scan":
            case "wechat_jsapi":
                return ctx.getString(R.string.receipt_income_wechat);
            case "alipay":
                return ctx.getString(R.string.receipt_income_alipay);
            case "cash":
                return ctx.getString(R.string.receipt_income_cash);
            // netsqr and netscc have their own strings, while nets and nets_pos share one.
            case "nets":
            case "nets_pos":
            case "netsqr":
            case "netscc":
                if ("netsqr".equals(t)) {
                    return ctx.getString(R.string.receipt_income_netsqr);
                }
                if ("netscc".equals(t)) {
                    return ctx.getString(R.string.receipt_income_netscc);
                }
                return ctx.getString(R.string.receipt_income_nets);
            case "netsp":
                return ctx.getString(R.string.receipt_income_netsp);
            case "yeahpay":
            case "yeahpay_pos":
                return ctx.getString(R.string.receipt_income_yeahpay);
            case "yeahpay_cloud":
                return ctx.getString(R.string.receipt_income_yeahpay_cloud);
            case "yeahpay_cloud_qr":
                return ctx.getString(R.string.receipt_pay_yeahpay_cloud_qr);
            case "member":
            case "wallet":
                return ctx.getString(R.string.receipt_income_wallet);
            case "mall_voucher":
                return ctx.getString(R.string.pay_mall_voucher);
            case "cdc_voucher":
                return ctx.getString(R.string.pay_cdc_voucher);
            default:
                // Other nets terminal codes get a shared string before the custom and gateway
                // checks run.
                if (CheckoutPaymentSupport.isNetsTerminalType(t)) {
                    return ctx.getString(R.string.receipt_income_nets_other);
                }
                if (CheckoutPaymentSupport.isCustomPayType(t) || CheckoutPaymentSupport.isVoucherPayType(t)) {
                    String custom = CustomPayLabelCache.label(ctx, t);
                    if (!TextUtils.isEmpty(custom)) {
                        return custom;
                    }
                }
                if (CheckoutPaymentSupport.isGatewayBucketType(t)) {
                    return RetailDisplayStrings.payTypeLabel(t);
                }
                // The final fallback puts the caller's original payType, not the lowercased form,
                // into the income template.
                return ctx.getString(R.string.receipt_income_format, payType);
        }
    }

    /**
     * 内置类型或可由 {@link CheckoutPaymentSupport} / {@link CustomPayLabelCache} 解析的类型返回译名；
     * 否则返回 ""。
     */
    private static String builtInPaymentLabel(Context ctx, String t) {
        // t must already be lowercased and trimmed. Unlisted codes return "", so callers continue
        // down their fallback chain.
        switch (t) {
            case "wechat":
            case "wechat_scan":
            case "wechat_jsapi":
                return ctx.getString(R.string.wechatamount);
            case "alipay":
                return ctx.getString(R.string.alipayamount);
            case "cash":
                return ctx.getString(R.string.cashamount);
            case "member":
            case "wallet":
                return ctx.getString(R.string.membercardamount);
            case "mall_voucher":
                return ctx.getString(R.string.pay_mall_voucher);
            case "cdc_voucher":
                return ctx.getString(R.string.pay_cdc_voucher);
            default:
                break;
        }
        if (CheckoutPaymentSupport.isNetsTerminalType(t)) {
            return ctx.getString(R.string.netsamount);
        }
        if (CheckoutPaymentSupport.isYeahPayTerminalType(t)) {
            return ctx.getString(R.string.yeahpayamount);
        }
        if (CheckoutPaymentSupport.isYeahPayCloudType(t)) {
            return ctx.getString(R.string.yeahpay_cloud_amount);
        }
        // Offline bookkeeping codes use only a cached name; if that name is empty, this method
        // also returns "".
        if (CheckoutPaymentSupport.isOfflineBookkeepingPayType(t)) {
            String custom = CustomPayLabelCache.label(ctx, t);
            if (!TextUtils.isEmpty(custom)) {
                return custom;
            }
        }
        return "";
    }
}
