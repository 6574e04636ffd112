/*
 * Assigns beverage orders a per-shop daily queue number starting at 1000. assignQueueIfNeeded
 * fills in a missing number only for orders with beverage items. nextQueueNo keeps one counter per
 * shop and local date in SharedPreferences.
 */
package com.lanvavia.uhmcs.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.lanvavia.uhmcs.bean.CheckoutBean;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 饮品订单号：每日商家从 1000 开始递增。
 */
public final class BeverageQueueHelper {

    private static final String PREF_NAME = "beverage_queue";
    private static final int QUEUE_START = 1000;

    private BeverageQueueHelper() {
    }

    /**
     * An order that already has a positive queue number keeps it. An empty shop_id is replaced by
     * the first stored shop's shopuid, or "default" if that lookup throws.
     */
    public static void assignQueueIfNeeded(Context context, CheckoutBean bean) {
        if (context == null || bean == null || bean.getQueue_no() > 0) {
            return;
        }
        if (!ProductExtrasHelper.orderHasBeverageItems(bean.getGoodsjson())) {
            return;
        }
        String shopId = bean.getShop_id();
        if (TextUtils.isEmpty(shopId)) {
            shopId = "default";
            try {
                shopId = UserUtils.getInstance().getShopDataBean().getData().get(0).getShopuid();
            } catch (Exception ignored) {
            }
        }
        bean.setQueue_no(nextQueueNo(context, shopId));
    }

    /**
     * The key is shopId_yyyyMMdd, so each new day starts a fresh counter. The first call of the
     * day reads the default 999 and returns 1000. A stored 1004 returns 1005, and a stored value
     * below 1000 is reset so the next number is 1000.
     */
    public static int nextQueueNo(Context context, String shopId) {
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String dayKey = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
        String key = shopId + "_" + dayKey;
        int current = sp.getInt(key, QUEUE_START - 1);
        if (current < QUEUE_START) {
            current = QUEUE_START - 1;
        }
        int next = current + 1;
        // apply() writes asynchronously, but the in-memory preferences already return next to the
        // following call.
        sp.edit().putInt(key, next).apply();
        return next;
    }
}
