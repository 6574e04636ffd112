/*
 * Checks cart quantities against stock. Cart lines that sameProduct matches to a product are
 * summed, as grams for weight lines and units for the rest, and compared with sellableStock.
 * Products with two or more stored variants are handled through VariantSkuUtils. canAdd refuses
 * them outright, while isSoldOut turns each variant into its single-SKU row with asSellableLine
 * and counts reservations per variant.
 */
package com.lanvavia.uhmcs.utils;

import android.text.TextUtils;

import com.lanvavia.uhmcs.bean.GrouponGoodsBean.GrouponGoodsModel;

import java.util.List;

/**
 * Weight goods: stock is in grams, the same unit as goods_weight.
 * Other goods count units via shuliang.
 */
public final class WeightStockUtils {

    private WeightStockUtils() {
    }

    public static boolean isWeightType(String onlineType) {
        // Only "weight" counts here, unlike WeightPriceUtils.isWeightType, which also accepts "1".
        return "weight".equals(onlineType);
    }

    public static int parseWeightGrams(String goodsWeight) {
        if (TextUtils.isEmpty(goodsWeight)) {
            return 0;
        }
        try {
            // Decimal grams round to the nearest whole gram, so "250.6" gives 251; negative values
            // give 0 and non-numeric text gives 0.
            return Math.max(0, Math.round(Float.parseFloat(goodsWeight.trim())));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static boolean sameProduct(GrouponGoodsModel a, GrouponGoodsModel b) {
        if (a == null || b == null) {
            return false;
        }
        // Any of four checks suffices, tried in order: equal non-empty cart keys, equal id with
        // equal ggspid (two nulls count as equal), equal sn, equal goods_sn.
        String keyA = ProductExtrasHelper.cartLineKey(a);
        String keyB = ProductExtrasHelper.cartLineKey(b);
        if (!TextUtils.isEmpty(keyA) && keyA.equals(keyB)) {
            return true;
        }
        if (!TextUtils.isEmpty(a.getId()) && a.getId().equals(b.getId())
                && TextUtils.equals(a.getGgspid(), b.getGgspid())) {
            return true;
        }
        if (!TextUtils.isEmpty(a.getSn()) && a.getSn().equals(b.getSn())) {
            return true;
        }
        return !TextUtils.isEmpty(a.getGoods_sn()) && a.getGoods_sn().equals(b.getGoods_sn());
    }

    /** Units (qty) or grams (weight) already reserved for this product in the cart. */
    public static int reservedInCart(List<GrouponGoodsModel> cartList, GrouponGoodsModel product) {
        if (cartList == null || product == null) {
            return 0;
        }
        int sum = 0;
        for (GrouponGoodsModel line : cartList) {
            if (!sameProduct(line, product)) {
                continue;
            }
            // Each line is measured by its own online_type, so weight and unit lines for the same
            // product add grams and units into one sum.
            if (isWeightType(line.getOnline_type())) {
                sum += parseWeightGrams(line.getGoods_weight());
            } else {
                sum += Math.max(0, line.getShuliang());
            }
        }
        return sum;
    }

    public static int sellableStock(GrouponGoodsModel product) {
        if (product == null) {
            return 0;
        }
        if (VariantSkuUtils.hasSellableVariants(product)) {
            return VariantSkuUtils.totalStock(product);
        }
        return Math.max(0, product.getStock());
    }

    public static boolean canAdd(List<GrouponGoodsModel> cartList, GrouponGoodsModel product, int quantity) {
        if (product == null || quantity <= 0) {
            return false;
        }
        // Multi-variant products are always refused here; a single variant row from asSellableLine
        // must be checked instead. For weight goods quantity is in grams.
        if (VariantSkuUtils.hasSellableVariants(product)) {
            return false;
        }
        // With stock 10 and 7 reserved, a quantity of 3 fits (10 ≤ 10) but 4 does not.
        return reservedInCart(cartList, product) + quantity <= sellableStock(product);
    }

    public static boolean isSoldOut(List<GrouponGoodsModel> cartList, GrouponGoodsModel product) {
        if (product == null) {
            return true;
        }
        if (VariantSkuUtils.hasSellableVariants(product)) {
            int total = VariantSkuUtils.totalStock(product);
            if (total <= 0) {
                return true;
            }
            int reserved = 0;
            for (VariantSkuUtils.VariantLine v : VariantSkuUtils.listVariants(product)) {
                // Reservations are counted against the row each variant becomes in the cart;
                // variant stocks 2 and 3 give a total of 5, and a cart holding 2 and 3 makes 5 ≥
                // 5, so the product is sold out.
                reserved += reservedInCart(cartList, VariantSkuUtils.asSellableLine(product, v));
            }
            return reserved >= total;
        }
        if (sellableStock(product) <= 0) {
            return true;
        }
        // A plain product is sold out when even one more unit would exceed its stock.
        return !canAdd(cartList, product, 1);
    }
}
