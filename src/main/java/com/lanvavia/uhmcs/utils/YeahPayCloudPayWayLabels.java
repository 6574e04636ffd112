/*
 * Turns YeahPay pay_way codes and purchase JSON into cashier-facing method names, and stores which
 * QR methods the cashier shows. options holds a fixed list of ten QR methods with resource labels,
 * and visibleOptions filters it through per-method booleans in a private SharedPreferences file.
 * labelFor resolves a code against that list, then a built-in table of English names, then the
 * code itself. buildDisplayName and buildUsbCardDisplayName combine that label with a card number
 * into a title.
 */
package com.lanvavia.uhmcs.utils;

import android.content.Context;
import android.text.TextUtils;

import com.lanvavia.uhmcs.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Maps YeahPay API pay_way codes to cashier-facing method names for display only.
 */
public final class YeahPayCloudPayWayLabels {

    private YeahPayCloudPayWayLabels() {}

    /** Cashier toggles for YeahPay Cloud QR method buttons. */
    public static final String PREF_QR_WAYS = "yeahpay_cloud_qr_ways";

    /**
     * The pref key is "qr_way_" plus the trimmed pay way, e.g. "WXZF" gives "qr_way_WXZF"; an
     * empty or null way maps to "qr_way_on_pos".
     */
    public static String prefKeyForPayWay(String payWay) {
        if (TextUtils.isEmpty(payWay)) {
            return "qr_way_on_pos";
        }
        return "qr_way_" + payWay.trim();
    }

    /**
     * Methods with no stored pref are visible by default.
     */
    public static boolean isPayWayVisible(Context context, String payWay) {
        return context.getSharedPreferences(PREF_QR_WAYS, Context.MODE_PRIVATE)
                .getBoolean(prefKeyForPayWay(payWay), true);
    }

    /**
     * apply() writes to disk asynchronously, but the in-memory value changes at once, so a
     * following isPayWayVisible sees it.
     */
    public static void setPayWayVisible(Context context, String payWay, boolean visible) {
        context.getSharedPreferences(PREF_QR_WAYS, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(prefKeyForPayWay(payWay), visible)
                .apply();
    }

    /**
     * One QR method; null arguments become "", so the fields are never null.
     */
    public static final class Option {
        public final String payWay;
        public final String label;
        public final String subtitle;
        public final String badge;

        public Option(String payWay, String label, String subtitle, String badge) {
            this.payWay = payWay != null ? payWay : "";
            this.label = label != null ? label : "";
            this.subtitle = subtitle != null ? subtitle : "";
            this.badge = badge != null ? badge : "";
        }
    }

    /** All QR methods configured on YeahPay Cloud. */
    public static List<Option> options(Context context) {
        List<Option> list = new ArrayList<>();
        list.add(new Option("PayNowPay",
                context.getString(R.string.yeahpay_cloud_qr_paynow),
                context.getString(R.string.yeahpay_cloud_qr_paynow_sub),
                "PN"));
        list.add(new Option("WXZF",
                context.getString(R.string.yeahpay_cloud_qr_wechat),
                context.getString(R.string.yeahpay_cloud_qr_wechat_sub),
                "WX"));
        list.add(new Option("ZFBZF",
                context.getString(R.string.yeahpay_cloud_qr_alipay),
                context.getString(R.string.yeahpay_cloud_qr_alipay_sub),
                "AP"));
        list.add(new Option("GrabPay",
                context.getString(R.string.yeahpay_cloud_qr_grab),
                context.getString(R.string.yeahpay_cloud_qr_grab_sub),
                "GP"));
        list.add(new Option("LiquidPay",
                context.getString(R.string.yeahpay_cloud_qr_liquid),
                context.getString(R.string.yeahpay_cloud_qr_liquid_sub),
                "LQ"));
        list.add(new Option("DashPay",
                context.getString(R.string.yeahpay_cloud_qr_dash),
                context.getString(R.string.yeahpay_cloud_qr_dash_sub),
                "DS"));
        list.add(new Option("HKWXZF",
                context.getString(R.string.yeahpay_cloud_qr_hk_wechat),
                context.getString(R.string.yeahpay_cloud_qr_hk_wechat_sub),
                "HK"));
        list.add(new Option("HKZFBZF",
                context.getString(R.string.yeahpay_cloud_qr_hk_alipay),
                context.getString(R.string.yeahpay_cloud_qr_hk_alipay_sub),
                "HK"));
        list.add(new Option("FpsPay",
                context.getString(R.string.yeahpay_cloud_qr_fps),
                context.getString(R.string.yeahpay_cloud_qr_fps_sub),
                "FPS"));
        list.add(new Option("UnionPay",
                context.getString(R.string.yeahpay_cloud_qr_unionpay),
                context.getString(R.string.yeahpay_cloud_qr_unionpay_sub),
                "UP"));
        return list;
    }

    /**
     * Methods shown on the cashier QR panel, filtered by the cashier's show/hide prefs.
     */
    public static List<Option> visibleOptions(Context context) {
        List<Option> out = new ArrayList<>();
        for (Option o : options(context)) {
            if (isPayWayVisible(context, o.payWay)) {
                out.add(o);
            }
        }
        // If every method is hidden, the first option, PayNowPay, is shown anyway; options is
        // rebuilt for each call here.
        if (out.isEmpty() && !options(context).isEmpty()) {
            // Always leave at least one way so cashier is never stuck.
            out.add(options(context).get(0));
        }
        return out;
    }

    /**
     * Resolves a label in three steps. First, the part of the code before its first dash is
     * matched case-insensitively against options, only when context is non-null. Next comes the
     * fixed English table, which also covers card brands, and last the original code, trimmed.
     * E.g. "wxzf-01" matches WXZF, "VISA-debit" gives "VISA", and "Foo-1" is returned as "Foo-1".
     */
    public static String labelFor(Context context, String payWayCode) {
        String code = normalizeCode(payWayCode);
        if (TextUtils.isEmpty(code)) {
            return "";
        }
        if (context != null) {
            for (Option o : options(context)) {
                if (code.equalsIgnoreCase(o.payWay)) {
                    return o.label;
                }
            }
        }
        String upper = code.toUpperCase(Locale.ROOT);
        switch (upper) {
            case "PAYNOWPAY":
                return "PayNow";
            case "WXZF":
                return "WeChat Pay";
            case "ZFBZF":
                return "Alipay";
            case "GRABPAY":
                return "GrabPay";
            case "LIQUIDPAY":
                return "LiquidPay";
            case "DASHPAY":
                return "DashPay";
            case "HKWXZF":
                return "WeChat Pay (HK)";
            case "HKZFBZF":
                return "Alipay (HK)";
            case "FPSPAY":
                return "FPS";
            case "UNIONPAY":
                return "UnionPay";
            case "VISA":
                return "VISA";
            case "MASTER":
            case "MASTERCARD":
                return "Mastercard";
            case "AMEX":
            case "AMERICANEXPRESS":
                return "AMEX";
            default:
                // Returns the full trimmed input, not the dash-stripped code.
                return payWayCode.trim();
        }
    }

    /**
     * Reads pay way and card number from purchase JSON, at the top level or under data, with the
     * top level winning. Unparsable or empty input leaves both empty. When the result is the
     * generic cloud-card name, the plain card string is returned instead.
     */
    public static String buildUsbCardDisplayName(Context context, String purchaseData) {
        String payWay = "";
        String cardNo = "";
        if (!TextUtils.isEmpty(purchaseData)) {
            try {
                JSONObject o = new JSONObject(purchaseData);
                payWay = firstNonEmpty(
                        o.optString("payWay"),
                        o.optString("payWayCode"),
                        dig(o, "data", "payWay"),
                        dig(o, "data", "payWayCode"));
                cardNo = firstNonEmpty(
                        o.optString("cardNo"),
                        dig(o, "data", "cardNo"));
            } catch (Exception ignored) {
            }
        }
        String name = buildDisplayName(context, false, payWay, null, null, cardNo);
        if (context != null && context.getString(R.string.yeahpay_cloud_card).equals(name)) {
            return context.getString(R.string.yeahpay_card);
        }
        return name;
    }

    /** Human-friendly payment method title. */
    public static String buildDisplayName(
            Context context,
            boolean isQr,
            String payWay,
            String payWayCode,
            String mppName,
            String cardNo) {
        // payWay is preferred over payWayCode. mppName is used only when no label was resolved and
        // payWayCode is non-empty.
        String way = labelFor(context, firstNonEmpty(payWay, payWayCode));
        if (TextUtils.isEmpty(way) && !TextUtils.isEmpty(payWayCode) && !TextUtils.isEmpty(mppName)) {
            way = mppName.trim();
        }
        String cardTail = prettyCardNo(cardNo);
        // QR titles never show the card number: e.g. payWay "ZFBZF" without a context gives
        // "YeahPay QR · Alipay".
        if (isQr) {
            if (!TextUtils.isEmpty(way)) {
                return "YeahPay QR · " + way;
            }
            return context != null ? context.getString(R.string.yeahpay_cloud_qr) : "YeahPay Cloud QR";
        }
        // Card titles use whichever of label and card number exist, e.g. "YeahPay · VISA ·
        // ****1234", falling back to the generic card string.
        if (!TextUtils.isEmpty(way) && !TextUtils.isEmpty(cardTail)) {
            return "YeahPay · " + way + " · " + cardTail;
        }
        if (!TextUtils.isEmpty(way)) {
            return "YeahPay · " + way;
        }
        if (!TextUtils.isEmpty(cardTail)) {
            return "YeahPay · " + cardTail;
        }
        return context != null ? context.getString(R.string.yeahpay_cloud_card) : "YeahPay Cloud Card";
    }

    /**
     * Trims the card number as given; an empty value or the text "null" becomes "".
     */
    public static String prettyCardNo(String cardNo) {
        if (TextUtils.isEmpty(cardNo) || "null".equalsIgnoreCase(cardNo)) {
            return "";
        }
        return cardNo.trim();
    }

    /**
     * Keeps the part before the first dash. A dash at index 0 is kept, so "-X" stays "-X".
     */
    private static String normalizeCode(String payWayCode) {
        if (TextUtils.isEmpty(payWayCode) || "null".equalsIgnoreCase(payWayCode)) {
            return "";
        }
        String c = payWayCode.trim();
        int dash = c.indexOf('-');
        if (dash > 0) {
            return c.substring(0, dash);
        }
        return c;
    }

    /**
     * The string at o[a][b], or "" when o or the inner object is missing.
     */
    private static String dig(JSONObject o, String a, String b) {
        if (o == null) {
            return "";
        }
        JSONObject sub = o.optJSONObject(a);
        if (sub == null) {
            return "";
        }
        return sub.optString(b, "");
    }

    /**
     * Returns the first value that is neither empty nor the text "null", trimmed; "" when there is
     * none.
     */
    private static String firstNonEmpty(String... values) {
        if (values == null) {
            return "";
        }
        for (String v : values) {
            if (!TextUtils.isEmpty(v) && !"null".equalsIgnoreCase(v)) {
                return v.trim();
            }
        }
        return "";
    }
}
