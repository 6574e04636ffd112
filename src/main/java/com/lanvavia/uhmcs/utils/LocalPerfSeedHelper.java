/*
 * Replaces the app's category list and goods table with a fixed, repeatable set of test data. It
 * stores twelve categories plus a leading "all" entry as JSON through UserUtils, and writes 500
 * goods rows to LitePal. forceSeed runs these steps in order: it builds the categories, deletes
 * every existing goods row, then saves the batch and counts what was stored. Every goods field is
 * computed only from its 1-based index, and categoryId links each row to a seeded category.
 */
package com.lanvavia.uhmcs.utils;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.lanvavia.uhmcs.R;
import com.lanvavia.uhmcs.bean.CategoryListBean;
import com.lanvavia.uhmcs.bean.GrouponGoodsBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.litepal.LitePal;

/**
 * Seeds categories + {@link GrouponGoodsBean.GrouponGoodsModel} rows into LitePal
 * for performance testing.
 */
public final class LocalPerfSeedHelper {

    private static final String TAG = "LocalPerfSeed";

    public static final boolean INJECT_ON_START = false;

    /** Prefix for all perf-seed category ids. */
    private static final String ID_PREFIX = "9";

    public static final int GOODS_COUNT = 500;
    public static final int CATEGORY_COUNT = 12;

    private static final String[] CATEGORY_NAMES = {
            "饮料", "零食", "乳制品", "冷冻食品",
            "烘焙", "日用品", "个护", "酒水",
            "果蔬", "熟食", "粮油", "其他"
    };

    private LocalPerfSeedHelper() {
    }

    /**
     * Replaces the stored category list and all goods rows with seeded data.
     * Returns the number of goods rows afterwards.
     */
    public static int forceSeed(Context context) {
        long t0 = System.currentTimeMillis();

        ArrayList<CategoryListBean.CategoryListModel> categories = buildCategories(context);
        CategoryListBean bean = new CategoryListBean();
        bean.setCode(1);
        bean.setMsg("perf-seed");
        bean.setData(categories);
        // Serialized with Gson and stored through UserUtils, which replaces the previous category
        // JSON rather than merging with it.
        UserUtils.getInstance().setCategoryListBeanJson(context, new Gson().toJson(bean));

        // Remove all existing goods rows before inserting the seed.
        LitePal.deleteAll(GrouponGoodsBean.GrouponGoodsModel.class);

        List<GrouponGoodsBean.GrouponGoodsModel> batch = new ArrayList<>(GOODS_COUNT);
        for (int i = 1; i <= GOODS_COUNT; i++) {
            batch.add(buildGoods(i));
        }
        // The whole batch is saved in one saveAll call rather than as 500 separate saves.
        LitePal.saveAll(batch);

        // Returns the count read back from the table rather than GOODS_COUNT, so any rows that
        // were not stored show up as a lower number.
        int total = LitePal.count(GrouponGoodsBean.GrouponGoodsModel.class);
        long dt = System.currentTimeMillis() - t0;
        // Subtracts the leading "all" entry, so the log reports 12.
        Log.i(TAG, "seeded categories=" + (categories.size() - 1)
                + " goods=" + total + " in " + dt + "ms");
        return total;
    }

    private static ArrayList<CategoryListBean.CategoryListModel> buildCategories(Context context) {
        ArrayList<CategoryListBean.CategoryListModel> list = new ArrayList<>(CATEGORY_COUNT + 1);
        // The first entry has an empty id, the localized "all" name, and no category_id or
        // shop_id.
        CategoryListBean.CategoryListModel all = new CategoryListBean.CategoryListModel();
        all.setId("");
        all.setName(context.getString(R.string.all));
        list.add(all);
        // Category ids "901".."912".
        for (int i = 0; i < CATEGORY_COUNT; i++) {
            CategoryListBean.CategoryListModel c = new CategoryListBean.CategoryListModel();
            String id = categoryId(i);
            c.setId(id);
            c.setCategory_id(id);
            c.setName(CATEGORY_NAMES[i]);
            c.setShop_id("perf");
            list.add(c);
        }
        return list;
    }

    private static GrouponGoodsBean.GrouponGoodsModel buildGoods(int idx) {
        // Goods cycle through the categories: idx 1 and idx 13 both map to index 0 and category
        // 901, while idx 12 maps to 912.
        int catIndex = (idx - 1) % CATEGORY_COUNT;
        String categoryId = categoryId(catIndex);
        // For example, idx 7 gives goods id perf0007 and sku PERF00000007; the goods id also fills
        // id and goods_sku_price_id, and the sku fills sn, barcode and goods_sn.
        String goodsId = "perf" + String.format(Locale.US, "%04d", idx);
        String sku = "PERF" + String.format(Locale.US, "%08d", idx);
        // Deterministic price (0.50 .. 99.99); cost is 62% of price, at least 0.10.
        double priceVal = 0.5 + ((idx * 37 + (idx % 13) * 11) % 9950) / 100.0;
        String price = String.format(Locale.US, "%.2f", priceVal);
        String cost = String.format(Locale.US, "%.2f", Math.max(0.1, priceVal * 0.62));
        // Every 23rd item is a weight item.
        boolean isWeight = (idx % 23) == 0;

        GrouponGoodsBean.GrouponGoodsModel g = new GrouponGoodsBean.GrouponGoodsModel();
        g.setId(goodsId);
        g.setGoods_id(goodsId);
        g.setGoods_sku_price_id(goodsId);
        g.setGgspid("");
        g.setTitle(CATEGORY_NAMES[catIndex] + " 测试商品 " + String.format(Locale.US, "%03d", idx));
        g.setSubtitle("perf seed #" + idx);
        g.setFlname(CATEGORY_NAMES[catIndex]);
        g.setCategory_ids(categoryId);
        g.setPrice(price);
        g.setCost_price(cost);
        g.setOriginal_price(price);
        g.setSn(sku);
        g.setBarcode(sku);
        g.setGoods_sn(sku);
        // Unique pinyin per item.
        g.setPinyin("ceshishangpin" + idx);
        g.setPyInitial("cssp" + idx);
        g.setImage("");
        g.setCompany("pcs");
        // Weight goods get a fixed large stock (in grams); pcs goods keep small stock.
        g.setStock(isWeight ? 50000 : (200 + (idx % 80)));
        g.setStock_unit(isWeight ? "g" : "pcs");
        // The weight items are 21 of the 500 (idx 23 through 483). They differ from the others
        // only in online_type, unit and specs_title; goods_weight is "0" in both branches.
        if (isWeight) {
            g.setOnline_type("weight");
            g.setUnit("kg");
            g.setGoods_weight("0");
            g.setSpecs_title("称重");
        } else {
            g.setOnline_type("normal");
            g.setUnit("pcs");
            g.setGoods_weight("0");
            g.setSpecs_title("");
        }
        // Tags, option groups and addons are stored as empty JSON array strings.
        g.setTags("[]");
        g.setOption_groups("[]");
        g.setAddons("[]");
        return g;
    }

    /** Category id: "9" followed by the two-digit 1-based index (901, 902, … 912). */
    private static String categoryId(int index) {
        // Shared by buildCategories and buildGoods, so each goods row's category_ids matches one
        // seeded category id.
        return ID_PREFIX + String.format(Locale.US, "%02d", index + 1);
    }
}
