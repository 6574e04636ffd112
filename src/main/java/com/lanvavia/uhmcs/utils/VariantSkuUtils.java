/*
 * Turns product rows into lists of SKU variants and turns a chosen variant back into a single
 * sellable row. A row's variants come first from its own sku_price_json, which persistFromApi
 * fills from the API sku_price list. Failing that they come from an in-memory sibling index that
 * rebuildVariantGroupIndex builds from LitePal rows sharing a group key, and last from a reload of
 * the row. The two static maps are replaced with new maps rather than edited, and sibling lookups
 * and parent resolution find nothing until a rebuild has filled them. resolveScanTarget ties these
 * together: it finds a row by a scanned code and, when a variant matches, returns it as a cart row
 * via asSellableLine.
 */
package com.lanvavia.uhmcs.utils;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanvavia.uhmcs.bean.GrouponGoodsBean.GrouponGoodsModel;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.litepal.LitePal;

/**
 * SPU / SKU variant helpers backed by sku_price_json and LitePal rows.
 * Flat rows that share a variant group key (goods_id / ids / goods_sn / sn) are treated as siblings.
 */
public final class VariantSkuUtils {

    private static final Gson GSON = new Gson();
    /**
     * Gson needs the generic list type captured by TypeToken so that fromJson builds VariantLine
     * objects instead of generic maps.
     */
    private static final Type VARIANT_LIST = new TypeToken<List<VariantLine>>() {}.getType();
    /** variantGroupKey → distinct SKU lines built from sibling rows */
    private static volatile Map<String, List<VariantLine>> siblingVariantIndex = new LinkedHashMap<>();
    /** variantGroupKey → LitePal SPU row id */
    private static volatile Map<String, Long> parentLitePalIdByGroupKey = new LinkedHashMap<>();

    private VariantSkuUtils() {
    }

    /**
     * Assigns fresh maps instead of clearing the old ones, so code already holding the old map
     * keeps a stable view; until the next rebuild, sibling lookups return nothing and
     * resolveVariantParent returns its argument.
     */
    public static void clearVariantGroupCache() {
        siblingVariantIndex = new LinkedHashMap<>();
        parentLitePalIdByGroupKey = new LinkedHashMap<>();
    }

    /**
     * Rebuild variant siblings from LitePal rows without their own variant list
     * that share a variant group key.
     */
    public static void rebuildVariantGroupIndex() {
        // First pass buckets rows by group key, skipping rows that already carry two or more
        // variants in their own JSON and rows whose key is empty.
        Map<String, List<GrouponGoodsModel>> groups = new LinkedHashMap<>();
        List<GrouponGoodsModel> all = LitePal.findAll(GrouponGoodsModel.class);
        if (all != null) {
            for (GrouponGoodsModel m : all) {
                if (m == null || listVariants(m).size() > 1) {
                    continue;
                }
                String key = variantGroupKey(m);
                if (TextUtils.isEmpty(key)) {
                    continue;
                }
                List<GrouponGoodsModel> bucket = groups.get(key);
                if (bucket == null) {
                    bucket = new ArrayList<>();
                    groups.put(key, bucket);
                }
                bucket.add(m);
            }
        }
        Map<String, List<VariantLine>> index = new LinkedHashMap<>();
        Map<String, Long> parents = new LinkedHashMap<>();
        for (Map.Entry<String, List<GrouponGoodsModel>> e : groups.entrySet()) {
            List<GrouponGoodsModel> rows = e.getValue();
            // A group of a single row has no siblings, so it is not indexed.
            if (rows == null || rows.size() <= 1) {
                continue;
            }
            // Dedupes lines by id, else sn; a later row with the same key replaces the earlier
            // line but keeps its position, and lines with neither id nor sn are dropped.
            Map<String, VariantLine> seen = new LinkedHashMap<>();
            GrouponGoodsModel parent = null;
            for (GrouponGoodsModel r : rows) {
                VariantLine line = flatRowToVariantLine(r);
                String k = variantLineKey(line);
                if (!TextUtils.isEmpty(k)) {
                    seen.put(k, line);
                }
                // The parent starts as the first row and is replaced by each later row whose ids
                // or goods_id equals the group key, so the last such row wins.
                if (parent == null || TextUtils.equals(r.getIds(), e.getKey())
                    || TextUtils.equals(r.getGoods_id(), e.getKey())) {
                    parent = r;
                }
            }
            // Only groups that still have two or more distinct lines are indexed, and a parent id
            // is recorded only when that row has a positive LitePal id.
            if (seen.size() > 1) {
                index.put(e.getKey(), new ArrayList<>(seen.values()));
                if (parent != null && parent.getLitePalId() > 0) {
                    parents.put(e.getKey(), parent.getLitePalId());
                }
            }
        }
        // Both maps are built completely before being published.
        siblingVariantIndex = index;
        parentLitePalIdByGroupKey = parents;
    }

    /** Dedupes the API sku_price list into sku_price_json (cleared when only one SKU remains). */
    public static void persistFromApi(GrouponGoodsModel target) {
        // With no sku_price entries, sku_price_json is left as it was.
        if (target == null || target.getSkuPrice() == null || target.getSkuPrice().isEmpty()) {
            return;
        }
        Map<String, VariantLine> deduped = new LinkedHashMap<>();
        for (GrouponGoodsModel.SkuPriceBean bean : target.getSkuPrice()) {
            if (bean == null) {
                continue;
            }
            VariantLine line = new VariantLine();
            line.id = firstNonEmpty(bean.getId(), bean.getGgspid());
            line.sn = bean.getSn();
            line.price = bean.getPrice();
            line.title = firstNonEmpty(bean.getTitle(), bean.getSn());
            line.stock = bean.getStock();
            // A bean with no id, sn or title cannot describe a variant and is skipped.
            if (TextUtils.isEmpty(line.id) && TextUtils.isEmpty(line.sn) && TextUtils.isEmpty(line.title)) {
                continue;
            }
            // Beans with equal keys collapse into one, the later bean's line replacing the earlier
            // in the first one's position.
            String key = skuDedupeKey(bean);
            if (TextUtils.isEmpty(key)) {
                continue;
            }
            deduped.put(key, line);
        }
        // Two or more distinct SKUs are stored as JSON. Exactly one clears the field, so the row
        // reads as a plain product. Zero, when every bean was skipped, leaves the field unchanged.
        if (deduped.size() > 1) {
            target.setSku_price_json(GSON.toJson(new ArrayList<>(deduped.values())));
        } else if (deduped.size() == 1) {
            target.setSku_price_json("");
        }
    }

    /**
     * Distinct SKU key from API sku_price list (sn → title|price → id).
     */
    public static String skuDedupeKey(GrouponGoodsModel.SkuPriceBean bean) {
        if (bean == null) {
            return null;
        }
        // Key precedence is sn, then title with price, then id. For example, sn " A1 " gives
        // "sn:A1", and title "Red" with a null price gives "title:Red|"; the id is not trimmed.
        if (!TextUtils.isEmpty(bean.getSn())) {
            return "sn:" + bean.getSn().trim();
        }
        String title = bean.getTitle();
        String price = bean.getPrice();
        if (!TextUtils.isEmpty(title)) {
            return "title:" + title.trim() + "|" + (price != null ? price.trim() : "");
        }
        String id = firstNonEmpty(bean.getId(), bean.getGgspid());
        if (!TextUtils.isEmpty(id)) {
            return "id:" + id;
        }
        return null;
    }

    public static boolean hasSellableVariants(GrouponGoodsModel product) {
        // A single stored line counts as no variants at all.
        return listVariants(product).size() > 1;
    }

    /**
     * Variants to offer: stored list, else sibling index, else the reloaded LitePal row's list.
     */
    public static List<VariantLine> listVariantsForSale(GrouponGoodsModel product) {
        if (product == null) {
            return new ArrayList<>();
        }
        List<VariantLine> stored = listVariants(product);
        if (stored.size() > 1) {
            return stored;
        }
        // Reached only when the row's own list has fewer than two lines.
        List<VariantLine> sibling = listSiblingVariantLines(product);
        if (sibling.size() > 1) {
            return sibling;
        }
        GrouponGoodsModel fresh = reloadLitePalRow(product);
        if (fresh != null) {
            // The reloaded row's list is returned even when it has one line or none.
            return listVariants(fresh);
        }
        return stored;
    }

    /** Prefer the SPU row when given a flat SKU row. */
    public static GrouponGoodsModel resolveVariantParent(GrouponGoodsModel product) {
        if (product == null) {
            return null;
        }
        // A row holding its own multi-line list is treated as the parent already.
        if (listVariants(product).size() > 1) {
            return product;
        }
        String groupKey = variantGroupKey(product);
        if (!TextUtils.isEmpty(groupKey)) {
            Long spuId = parentLitePalIdByGroupKey.get(groupKey);
            if (spuId != null && spuId > 0) {
                // If the recorded row no longer exists, find gives null and the original row is
                // returned.
                GrouponGoodsModel parent = LitePal.find(GrouponGoodsModel.class, spuId);
                if (parent != null) {
                    return parent;
                }
            }
        }
        return product;
    }

    public static List<VariantLine> listVariants(GrouponGoodsModel row) {
        if (row == null) {
            return new ArrayList<>();
        }
        String json = row.getSku_price_json();
        // An empty or "[]" field short-circuits without invoking Gson.
        if (TextUtils.isEmpty(json) || "[]".equals(json.trim())) {
            return new ArrayList<>();
        }
        try {
            List<VariantLine> parsed = GSON.fromJson(json, VARIANT_LIST);
            return parsed != null ? parsed : new ArrayList<>();
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    public static int totalStock(GrouponGoodsModel product) {
        List<VariantLine> variants = listVariants(product);
        if (variants.isEmpty()) {
            // Without variants the row's own stock is used, floored at zero; a null product gives
            // 0.
            return Math.max(0, product != null ? product.getStock() : 0);
        }
        int sum = 0;
        for (VariantLine v : variants) {
            // Negative variant stock counts as zero; stocks 5, -2 and 3 total 8.
            sum += Math.max(0, v.stock);
        }
        return sum;
    }

    /** Single sellable row for cart (one variant). */
    public static GrouponGoodsModel asSellableLine(GrouponGoodsModel product, VariantLine pick) {
        // All changes below are applied to the copy returned by SerializableUtils.deepCopy; with a
        // null pick that copy comes back with its variant fields still set.
        GrouponGoodsModel line = SerializableUtils.deepCopy(product);
        if (line == null || pick == null) {
            return line;
        }
        // Clearing both variant fields makes the result count as a single-SKU row for
        // hasSellableVariants and WeightStockUtils.canAdd.
        line.setSku_price_json("");
        line.setSkuPrice(null);
        if (!TextUtils.isEmpty(pick.title)) {
            line.setGoods_sku_text(pick.title);
        }
        // The variant sn is written to sn, barcode and goods_sn, so matching in
        // WeightStockUtils.sameProduct by sn or goods_sn, and scan lookup on these columns,
        // compare against this variant's sn.
        if (!TextUtils.isEmpty(pick.sn)) {
            line.setSn(pick.sn);
            line.setBarcode(pick.sn);
            line.setGoods_sn(pick.sn);
        }
        if (!TextUtils.isEmpty(pick.id)) {
            line.setGgspid(pick.id);
            line.setGoods_sku_price_id(pick.id);
        }
        if (!TextUtils.isEmpty(pick.price)) {
            line.setPrice(pick.price);
            line.setGgprice(pick.price);
            line.setPay_price(pick.price);
        }
        // Empty title, sn, id or price keep the product's values, but stock is always replaced by
        // the variant's stock, floored at zero.
        line.setStock(Math.max(0, pick.stock));
        return line;
    }

    /**
     * Resolve a scanned code to a product line: direct SN/id, or any SKU inside sku_price_json.
     */
    public static GrouponGoodsModel resolveScanTarget(String code) {
        if (TextUtils.isEmpty(code)) {
            return null;
        }
        // The code is tried against six columns and only the first returned row is used.
        List<GrouponGoodsModel> direct = LitePal.where(
                "sn = ? or barcode = ? or serverId = ? or goods_id = ? or goods_sn = ? or ggspid = ?",
                code, code, code, code, code, code).find(GrouponGoodsModel.class);
        if (!direct.isEmpty()) {
            GrouponGoodsModel product = direct.get(0);
            // Because the row already stores two or more lines, listVariantsForSale returns that
            // stored list and resolveVariantParent returns the row itself.
            if (hasSellableVariants(product)) {
                List<VariantLine> variants = listVariantsForSale(product);
                GrouponGoodsModel parent = resolveVariantParent(product);
                VariantLine hit = matchVariant(parent, variants, code);
                if (hit != null) {
                    return asSellableLine(parent, hit);
                }
            }
            // When no variant's sn or id equals the code, for example when the code matched
            // goods_id, the whole multi-variant row is returned.
            return product;
        }
        // Fallback scans every row with non-empty JSON; the first row in query order with a
        // matching variant wins, and "[]" rows contribute no lines.
        List<GrouponGoodsModel> rows = LitePal.where("sku_price_json != ? and sku_price_json is not null", "")
            .find(GrouponGoodsModel.class);
        for (GrouponGoodsModel row : rows) {
            VariantLine hit = matchVariant(row, listVariants(row), code);
            if (hit != null) {
                return asSellableLine(row, hit);
            }
        }
        return null;
    }

    private static List<VariantLine> listSiblingVariantLines(GrouponGoodsModel product) {
        if (product == null) {
            return new ArrayList<>();
        }
        String key = variantGroupKey(product);
        if (TextUtils.isEmpty(key)) {
            return new ArrayList<>();
        }
        List<VariantLine> cached = siblingVariantIndex.get(key);
        if (cached != null && !cached.isEmpty()) {
            // Returns a new list so callers cannot change the cached one, though the VariantLine
            // objects are shared.
            return new ArrayList<>(cached);
        }
        return new ArrayList<>();
    }

    private static VariantLine flatRowToVariantLine(GrouponGoodsModel row) {
        VariantLine line = new VariantLine();
        // Each field takes the first non-empty value in its chain, and the title falls back to the
        // sn just resolved.
        line.id = firstNonEmpty(row.getGgspid(), row.getGoods_sku_price_id(), row.getIds());
        line.sn = firstNonEmpty(row.getSn(), row.getBarcode(), row.getGoods_sn());
        line.price = firstNonEmpty(row.getPrice(), row.getPay_price(), row.getGgprice());
        line.title = firstNonEmpty(row.getGoods_sku_text(), row.getTitle(), line.sn);
        line.stock = Math.max(0, row.getStock());
        return line;
    }

    private static GrouponGoodsModel reloadLitePalRow(GrouponGoodsModel product) {
        if (product == null) {
            return null;
        }
        long dbId = product.getLitePalId();
        // Reloads by LitePal id first, then by matching serverId against the row's ids.
        if (dbId > 0) {
            GrouponGoodsModel fresh = LitePal.find(GrouponGoodsModel.class, dbId);
            if (fresh != null) {
                return fresh;
            }
        }
        if (!TextUtils.isEmpty(product.getIds())) {
            return LitePal.where("serverId = ?", product.getIds()).findFirst(GrouponGoodsModel.class);
        }
        return null;
    }

    private static String variantGroupKey(GrouponGoodsModel product) {
        // Key order is goods_id, ids, goods_sn, sn; the result is an empty string when all four
        // are empty, and product must not be null.
        String key = firstNonEmpty(product.getGoods_id(), product.getIds());
        if (!TextUtils.isEmpty(key)) {
            return key;
        }
        return firstNonEmpty(product.getGoods_sn(), product.getSn());
    }

    private static String variantLineKey(VariantLine line) {
        if (line == null) {
            return null;
        }
        // The prefixes keep an id and an sn with the same text from colliding.
        if (!TextUtils.isEmpty(line.id)) {
            return "id:" + line.id;
        }
        if (!TextUtils.isEmpty(line.sn)) {
            return "sn:" + line.sn;
        }
        return null;
    }

    /**
     * code must be non-null; the given list is searched first, then the product's stored list.
     */
    private static VariantLine matchVariant(GrouponGoodsModel product, List<VariantLine> variants, String code) {
        if (variants != null) {
            for (VariantLine v : variants) {
                if (code.equals(v.sn) || code.equals(v.id)) {
                    return v;
                }
            }
        }
        return matchVariant(product, code);
    }

    private static VariantLine matchVariant(GrouponGoodsModel product, String code) {
        List<VariantLine> variants = listVariants(product);
        for (VariantLine v : variants) {
            if (code.equals(v.sn) || code.equals(v.id)) {
                return v;
            }
        }
        return null;
    }

    /**
     * Never returns null: firstNonEmpty(null, null) gives "", and an empty b is returned as is.
     */
    private static String firstNonEmpty(String a, String b) {
        if (!TextUtils.isEmpty(a)) {
            return a;
        }
        return b != null ? b : "";
    }

    private static String firstNonEmpty(String a, String b, String c) {
        String ab = firstNonEmpty(a, b);
        if (!TextUtils.isEmpty(ab)) {
            return ab;
        }
        return c != null ? c : "";
    }

    /**
     * One SKU as stored in sku_price_json; Gson maps these field names to the JSON keys, and a
     * missing stock reads as 0.
     */
    public static class VariantLine implements Serializable {
        public String id;
        public String sn;
        public String price;
        public String title;
        public int stock;
    }
}
