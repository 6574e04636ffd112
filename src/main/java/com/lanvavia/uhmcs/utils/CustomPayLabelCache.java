/*
 * Stores the display names of custom and voucher payment methods in a private preference file
 * keyed by channel code, so later lookups by pay code can return that name. label trims and
 * lowercases the code before the lookup and returns an empty string when nothing is stored.
 */
package com.lanvavia.uhmcs.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.lanvavia.uhmcs.bean.CheckoutPaymentMethod;

import java.util.List;
import java.util.Locale;

public final class CustomPayLabelCache {

    private static final String PREFS = "custom_pay_labels";

    private CustomPayLabelCache() {}

    public static void remember(Context context, List<CheckoutPaymentMethod> methods) {
        if (context == null || methods == null || methods.isEmpty()) {
            return;
        }
        // One editor batches all writes, and apply saves them asynchronously. Stored labels for
        // codes not in this list are kept.
        SharedPreferences.Editor editor = prefs(context).edit();
        for (CheckoutPaymentMethod method : methods) {
            if (method == null || (!CheckoutPaymentSupport.isCustomMethod(method)
                    && !CheckoutPaymentSupport.isVoucherMethod(method))) {
                continue;
            }
            String code = method.channelCode();
            if (TextUtils.isEmpty(code)) {
                continue;
            }
            // Keys are channelCode() as returned, while label lowercases the code it is given.
            editor.putString(code, method.displayName());
        }
        editor.apply();
    }

    public static String label(Context context, String payCode) {
        if (context == null || TextUtils.isEmpty(payCode)) {
            return "";
        }
        return prefs(context).getString(payCode.trim().toLowerCase(Locale.ROOT), "");
    }

    private static SharedPreferences prefs(Context context) {
        // The application context is used, so the file does not depend on which component passed
        // the context in.
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
