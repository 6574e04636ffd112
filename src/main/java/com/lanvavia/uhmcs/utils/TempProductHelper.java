/*
 * Builds one-off cart product models titled temp001, temp002 and so on. The number comes from a
 * counter in the temp_product SharedPreferences keyed by shop id and the current date, so
 * numbering restarts at temp001 each day and runs separately per shop. peekNextTitle only reads
 * the counter; create reads it, stores the incremented value and then builds the model.
 */
package com.lanvavia.uhmcs.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.lanvavia.uhmcs.bean.GrouponGoodsBean;
import com.lanvavia.uhmcs.bean.ShopDataBean;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 临时商品：临时按钮一次性商品（online_type=temp）
 * 命名规则：temp001、temp002...（按商铺 + 日期自增）
 */
public final class TempProductHelper {

    public static final String ONLINE_TYPE = "temp";
    private static final String PREF_NAME = "temp_product";

    private TempProductHelper() {
    }

    /** 仅预览下一个临时商品名（不写入计数） */
    public static String peekNextTitle(Context context) {
        int next = peekNextSeq(context, shopId());
        return formatTitle(next);
    }

    /** 创建临时商品模型并自增计数 */
    public static GrouponGoodsBean.GrouponGoodsModel create(Context context, String price) {
        String title = nextTitle(context);
        // Upper-casing turns temp001 into the sn TEMP-TEMP001.
        String sn = "TEMP-" + title.toUpperCase(Locale.US);

        GrouponGoodsBean.GrouponGoodsModel model = new GrouponGoodsBean.GrouponGoodsModel();
        model.setId("0");
        model.setGoods_id("0");
        model.setTitle(title);
        model.setPrice(price);
        model.setSn(sn);
        model.setGoods_sn(sn);
        model.setOnline_type(ONLINE_TYPE);
        model.setStock(999999);
        model.setStock_unit("pcs");
        model.setCost_price("0");
        return model;
    }

    private static String nextTitle(Context context) {
        String shopId = shopId();
        int next = peekNextSeq(context, shopId);
        prefs(context).edit().putInt(seqKey(shopId), next).apply();
        return formatTitle(next);
    }

    private static int peekNextSeq(Context context, String shopId) {
        int current = prefs(context).getInt(seqKey(shopId), 0);
        return current + 1;
    }

    private static String formatTitle(int seq) {
        // %03d pads to three digits but does not cap: sequence 7 gives temp007 and 1000 gives
        // temp1000.
        return String.format(Locale.US, "temp%03d", seq);
    }

    private static String seqKey(String shopId) {
        // The date is taken at each call in the device's default time zone, so a peek and a create
        // on either side of midnight use different keys.
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        return "seq_" + shopId + "_" + day;
    }

    private static String shopId() {
        try {
            // A missing bean, an empty shop list or an empty shopuid all fall back to the key part
            // default.
            String shopuid = UserUtils.getInstance().getShopDataBean().getData().get(0).getShopuid();
            if (!TextUtils.isEmpty(shopuid)) {
                return shopuid;
            }
        } catch (Exception ignored) {
        }
        return "default";
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }
}
