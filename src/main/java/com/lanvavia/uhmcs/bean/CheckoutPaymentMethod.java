/*
 * Describes one way a checkout can take payment and turns its raw server fields into a channel
 * code, a display name and a list of preset amounts. The channel code is the key used both for the
 * name fallback and for choosing default denominations.
 */
package com.lanvavia.uhmcs.bean;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 收款方式模型。
 */
public class CheckoutPaymentMethod {

    public long id;
    public String method_code;
    public String name;
    public String pay_type;
    public String category;
    public String icon;
    public String icon_url;
    public boolean stripe_in_store;

    public String default_currency;
    public boolean no_change;
    public List<Double> denominations;
    public boolean is_voucher;
    public int is_default;
    public boolean is_custom;
    public int sort_order;
    public String in_store_qr_mode;
    public boolean ready;

    /**
     * Prefers pay_type over method_code, trimmed and lowercased, so " Mall_Voucher " becomes
     * "mall_voucher"; returns "" when both are empty.
     */
    public String channelCode() {
        if (!TextUtils.isEmpty(pay_type)) {
            return pay_type.trim().toLowerCase();
        }
        if (!TextUtils.isEmpty(method_code)) {
            return method_code.trim().toLowerCase();
        }
        return "";
    }

    /**
     * Falls back to the channel code when no name is set, so the result is "" only if name,
     * pay_type and method_code are all empty.
     */
    public String displayName() {
        if (!TextUtils.isEmpty(name)) {
            return name.trim();
        }
        return channelCode();
    }

    /**
     * Keeps only non-null values above zero, in server order; if none survive, for example [0.0,
     * null] with channel "mall_voucher", the defaults 5, 10, 20 and 50 are returned.
     */
    public List<Double> denominationList() {
        if (denominations == null || denominations.isEmpty()) {
            return defaultDenominations(channelCode());
        }
        List<Double> list = new ArrayList<>();
        for (Double d : denominations) {
            if (d != null && d > 0) {
                list.add(d);
            }
        }
        return list.isEmpty() ? defaultDenominations(channelCode()) : list;
    }

    /**
     * Gives a fresh list each call; any channel other than the two voucher codes gets an empty
     * list.
     */
    private static List<Double> defaultDenominations(String channelCode) {
        List<Double> list = new ArrayList<>();
        if ("mall_voucher".equals(channelCode)) {
            list.add(5.0);
            list.add(10.0);
            list.add(20.0);
            list.add(50.0);
        } else if ("cdc_voucher".equals(channelCode)) {
            list.add(2.0);
            list.add(5.0);
            list.add(10.0);
        }
        return list;
    }
}
