/*
 * Parses product option groups and add-ons from JSON strings stored on goods models, builds
 * default selections, prices a unit and a cart line with extras and a percentage discount, and
 * builds the signature and display text for a cart line. persistExtrasFromApi writes the API lists
 * into the stored JSON fields, and the parse methods read them back, turning any bad input into an
 * empty list. applySelections stores the chosen options and add-ons as JSON. effectiveUnitPrice
 * and every line price method re-parse those stored fields on each call, so applySelections must
 * run before prices reflect a new choice. cartLineKey and cartItemMatches decide whether two
 * models merge into one cart line.
 */
package com.lanvavia.uhmcs.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanvavia.uhmcs.bean.CheckoutBean;
import com.lanvavia.uhmcs.bean.GrouponGoodsBean;
import com.lanvavia.uhmcs.bean.ProductExtrasBean;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 规格/加料：解析 JSON、价格计算与展示串拼装。
 */
public final class ProductExtrasHelper {

    /**
     * Immutable result of listPrice: the amount to display plus a flag telling whether other
     * prices exist above it.
     */
    public static final class CatalogListPrice {
        /** 两位小数的最低规格价，或原样的 pprice */
        public final String amount;
        /** 规格价格有高有低时为 true */
        public final boolean from;

        public CatalogListPrice(String amount, boolean from) {
            this.amount = amount;
            this.from = from;
        }
    }

    /**
     * One shared Gson instance handles all serialization here; no other static state is kept.
     */
    private static final Gson GSON = new Gson();

    /**
     * The anonymous TypeToken subclasses keep the generic list element type, which plain
     * List.class would lose to erasure, so Gson builds typed beans instead of maps.
     */
    private static final Type OPTION_GROUP_TYPE = new TypeToken<List<ProductExtrasBean.OptionGroup>>() {
    }.getType();
    private static final Type ADDON_TYPE = new TypeToken<List<ProductExtrasBean.Addon>>() {
    }.getType();
    private static final Type SELECTED_OPTION_TYPE = new TypeToken<List<ProductExtrasBean.SelectedOption>>() {
    }.getType();

    private ProductExtrasHelper() {
    }

    private static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    /**
     * Only non-null API lists overwrite the stored JSON, so a null list leaves the earlier string
     * in place. An empty list is stored as "[]", which the parse methods read as no extras.
     */
    public static void persistExtrasFromApi(GrouponGoodsBean.GrouponGoodsModel model) {
        if (model.getTagsFromApi() != null) {
            model.setTags(GSON.toJson(model.getTagsFromApi()));
        }
        if (model.getOptionGroupsFromApi() != null) {
            model.setOption_groups(GSON.toJson(model.getOptionGroupsFromApi()));
        }
        if (model.getAddonsFromApi() != null) {
            model.setAddons(GSON.toJson(model.getAddonsFromApi()));
        }
    }

    /**
     * Re-parses both stored strings on every call, so malformed JSON counts as having no extras.
     */
    public static boolean hasExtras(GrouponGoodsBean.GrouponGoodsModel model) {
        List<ProductExtrasBean.OptionGroup> groups = parseOptionGroups(model.getOption_groups());
        List<ProductExtrasBean.Addon> addons = parseAddons(model.getAddons());
        return !groups.isEmpty() || !addons.isEmpty();
    }

    /**
     * Blank input, "[]", invalid JSON and a JSON null all return a new mutable empty list, so
     * callers never need a null check.
     */
    public static List<ProductExtrasBean.OptionGroup> parseOptionGroups(String json) {
        if (isEmpty(json) || "[]".equals(json.trim())) {
            return new ArrayList<>();
        }
        try {
            List<ProductExtrasBean.OptionGroup> list = GSON.fromJson(json, OPTION_GROUP_TYPE);
            return list != null ? list : new ArrayList<>();
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    public static List<ProductExtrasBean.Addon> parseAddons(String json) {
        if (isEmpty(json) || "[]".equals(json.trim())) {
            return new ArrayList<>();
        }
        try {
            List<ProductExtrasBean.Addon> list = GSON.fromJson(json, ADDON_TYPE);
            return list != null ? list : new ArrayList<>();
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    public static List<ProductExtrasBean.SelectedOption> parseSelectedOptions(String json) {
        if (isEmpty(json) || "[]".equals(json.trim())) {
            return new ArrayList<>();
        }
        try {
            List<ProductExtrasBean.SelectedOption> list = GSON.fromJson(json, SELECTED_OPTION_TYPE);
            return list != null ? list : new ArrayList<>();
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    /**
     * Picks the first option of each group that has options. An exclusive group is picked only if
     * no earlier exclusive group was. For groups A (exclusive), B (not exclusive) and C
     * (exclusive), the result holds the first options of A and B, and C is skipped.
     */
    public static List<ProductExtrasBean.SelectedOption> defaultSelectedOptions(
            List<ProductExtrasBean.OptionGroup> groups) {
        List<ProductExtrasBean.SelectedOption> selected = new ArrayList<>();
        if (groups == null) {
            return selected;
        }
        // 仅第一个 exclusive 组被预选
        boolean exclusivePicked = false;
        for (ProductExtrasBean.OptionGroup group : groups) {
            if (group == null || group.options == null || group.options.isEmpty()) {
                continue;
            }
            if (group.exclusive) {
                if (exclusivePicked) {
                    continue;
                }
                exclusivePicked = true;
            }
            ProductExtrasBean.OptionItem first = group.options.get(0);
            ProductExtrasBean.SelectedOption item = new ProductExtrasBean.SelectedOption();
            item.group = group.name;
            item.name = first.name;
            // A missing price is stored as "0" so that price sums never see null.
            item.price = first.price != null ? first.price : "0";
            item.exclusive = group.exclusive;
            selected.add(item);
        }
        return selected;
    }

    /**
     * 刊例价不大于 0 时，取全部 exclusive 规格组中单价最低的价格；最高价高于最低价时 from 为 true。
     */
    public static CatalogListPrice listPrice(String pprice, List<ProductExtrasBean.OptionGroup> groups) {
        BigDecimal base = parseMoney(pprice);
        String fallback = pprice != null ? pprice : "0";
        // A positive pprice always wins. An unparseable pprice counts as zero, so it falls through
        // to the group scan.
        if (groups == null || base.compareTo(BigDecimal.ZERO) > 0) {
            return new CatalogListPrice(fallback, false);
        }
        BigDecimal cheapest = null;
        BigDecimal mostExpensive = null;
        boolean hasExclusiveGroup = false;
        for (ProductExtrasBean.OptionGroup group : groups) {
            if (group == null || !group.exclusive || group.options == null) {
                continue;
            }
            hasExclusiveGroup = true;
            for (ProductExtrasBean.OptionItem item : group.options) {
                if (item == null) {
                    continue;
                }
                // Unparseable option prices count as 0 and can therefore become the cheapest.
                BigDecimal p = parseMoney(item.price);
                if (cheapest == null || p.compareTo(cheapest) < 0) {
                    cheapest = p;
                }
                if (mostExpensive == null || p.compareTo(mostExpensive) > 0) {
                    mostExpensive = p;
                }
            }
        }
        // Exclusive groups whose options are empty or all null leave cheapest null, so the raw
        // pprice is returned. Example: exclusive prices 12, 15 and 9.5 give amount "9.50" with
        // from true.
        if (!hasExclusiveGroup || cheapest == null) {
            return new CatalogListPrice(fallback, false);
        }
        boolean from = mostExpensive != null && mostExpensive.compareTo(cheapest) > 0;
        String amount = cheapest.setScale(2, RoundingMode.HALF_UP).toPlainString();
        return new CatalogListPrice(amount, from);
    }

    /**
     * Mutates selected in place. It removes entries whose group name belongs to any other
     * exclusive group, and keeps the chosen group's own entries, non-exclusive entries and entries
     * of groups with a null name.
     */
    public static void clearOtherExclusiveGroups(List<ProductExtrasBean.OptionGroup> groups,
            List<ProductExtrasBean.SelectedOption> selected, ProductExtrasBean.OptionGroup exclusiveGroup) {
        if (groups == null || selected == null || exclusiveGroup == null || !exclusiveGroup.exclusive) {
            return;
        }
        Set<String> others = new HashSet<>();
        for (ProductExtrasBean.OptionGroup group : groups) {
            if (group != null && group.exclusive && group.name != null && !group.name.equals(exclusiveGroup.name)) {
                others.add(group.name);
            }
        }
        selected.removeIf(s -> s != null && others.contains(s.group));
    }

    /**
     * Returns fresh copies, all unselected, with a null price replaced by "0". source is iterated
     * directly, so it must be non-null.
     */
    public static List<ProductExtrasBean.Addon> defaultSelectedAddons(List<ProductExtrasBean.Addon> source) {
        List<ProductExtrasBean.Addon> list = new ArrayList<>();
        for (ProductExtrasBean.Addon addon : source) {
            ProductExtrasBean.Addon item = new ProductExtrasBean.Addon();
            item.name = addon.name;
            item.price = addon.price != null ? addon.price : "0";
            item.selected = false;
            list.add(item);
        }
        return list;
    }

    /**
     * Every option passed in counts, but an add-on counts only when its selected flag is true, and
     * bad prices add zero. Options 2 and 3 with add-ons 1 (selected) and 4 (not selected) give 6.
     */
    public static BigDecimal calcExtraPrice(List<ProductExtrasBean.SelectedOption> options, List<ProductExtrasBean.Addon> addons) {
        BigDecimal extra = BigDecimal.ZERO;
        if (options != null) {
            for (ProductExtrasBean.SelectedOption option : options) {
                extra = extra.add(parseMoney(option.price));
            }
        }
        if (addons != null) {
            for (ProductExtrasBean.Addon addon : addons) {
                if (addon.selected) {
                    extra = extra.add(parseMoney(addon.price));
                }
            }
        }
        return extra;
    }

    public static BigDecimal unitPriceWithExtras(GrouponGoodsBean.GrouponGoodsModel model,
            List<ProductExtrasBean.SelectedOption> options, List<ProductExtrasBean.Addon> addons) {
        // An unparseable model price counts as 0, leaving only the extras.
        BigDecimal base = parseMoney(model.getPrice());
        return base.add(calcExtraPrice(options, addons));
    }

    public static BigDecimal effectiveUnitPrice(GrouponGoodsBean.GrouponGoodsModel model) {
        // Reads the persisted selection JSON rather than any on-screen state.
        List<ProductExtrasBean.SelectedOption> options = parseSelectedOptions(model.getSelected_options_json());
        List<ProductExtrasBean.Addon> addons = parseSelectedAddons(model.getSelected_addons_json());
        return unitPriceWithExtras(model, options, addons);
    }

    public static BigDecimal discountedUnitPrice(GrouponGoodsBean.GrouponGoodsModel model) {
        BigDecimal unit = effectiveUnitPrice(model);
        String discount = model.getDiscount();
        // An empty discount means 100 percent, so the price is unchanged. A non-numeric discount
        // makes new BigDecimal throw NumberFormatException.
        if (isEmpty(discount)) {
            discount = "100";
        }
        // Keeps four decimals so the line total rounds only once. Unit 18 at discount "85" gives
        // 18 × 85 / 100 = 15.3000.
        return unit.multiply(new BigDecimal(discount)).divide(new BigDecimal("100"), 4, RoundingMode.HALF_UP);
    }

    public static BigDecimal lineGross(GrouponGoodsBean.GrouponGoodsModel model) {
        // A negative quantity is clamped to 0, giving a zero line total. Unit 18 times 3 gives
        // 54.00.
        int qty = Math.max(model.getShuliang(), 0);
        return effectiveUnitPrice(model).multiply(new BigDecimal(qty)).setScale(2, RoundingMode.HALF_UP);
    }

    public static BigDecimal linePayable(GrouponGoodsBean.GrouponGoodsModel model) {
        int qty = Math.max(model.getShuliang(), 0);
        return discountedUnitPrice(model).multiply(new BigDecimal(qty)).setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Both terms are rounded to cents before subtracting. Unit 18 at discount 85, quantity 3,
     * gives gross 54.00, payable 45.90 and a discount of 8.10.
     */
    public static BigDecimal lineDiscountAmount(GrouponGoodsBean.GrouponGoodsModel model) {
        return lineGross(model).subtract(linePayable(model)).setScale(2, RoundingMode.HALF_UP);
    }

    /** 设置折扣，并按整行重算实付与优惠金额。 */
    public static BigDecimal applyPercentDiscountPiece(GrouponGoodsBean.GrouponGoodsModel model, String discountPct) {
        // The discount must be stored first because linePayable reads it back through getDiscount.
        // heji and discounted_price then come from the same line totals.
        model.setDiscount(isEmpty(discountPct) ? "100" : discountPct);
        BigDecimal payable = linePayable(model);
        model.setHeji(payable);
        model.setDiscounted_price(lineDiscountAmount(model));
        return payable;
    }

    /**
     * Returns zero when isIs_zengsong() is true. Otherwise it truncates with DOWN instead of
     * rounding with HALF_UP as the line totals do, so a unit of 15.3333 gives 15.33, and a sum of
     * these deltas can differ from linePayable by cents.
     */
    public static BigDecimal deltaOneUnitPayable(GrouponGoodsBean.GrouponGoodsModel model) {
        if (model.isIs_zengsong()) {
            return BigDecimal.ZERO.setScale(2, RoundingMode.DOWN);
        }
        return discountedUnitPrice(model).setScale(2, RoundingMode.DOWN);
    }

    public static BigDecimal deltaOneUnitDiscount(GrouponGoodsBean.GrouponGoodsModel model) {
        if (model.isIs_zengsong()) {
            return BigDecimal.ZERO.setScale(2, RoundingMode.DOWN);
        }
        // Undiscounted minus discounted unit price, truncated to cents. 18 and 15.3 give 2.70.
        return effectiveUnitPrice(model).subtract(discountedUnitPrice(model)).setScale(2, RoundingMode.DOWN);
    }

    /**
     * Same parsing as parseAddons. Each stored selected flag survives, so calcExtraPrice can still
     * filter on it.
     */
    public static List<ProductExtrasBean.Addon> parseSelectedAddons(String json) {
        if (isEmpty(json) || "[]".equals(json.trim())) {
            return new ArrayList<>();
        }
        try {
            List<ProductExtrasBean.Addon> list = GSON.fromJson(json, ADDON_TYPE);
            return list != null ? list : new ArrayList<>();
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    /**
     * Writes "group:name|" for each option, then "+name|" for each selected add-on. Order matters,
     * so the same choices in another order give a different signature, and null fields appear as
     * "null". Size L with cheese selected gives "size:L|+cheese|".
     */
    public static String buildSignature(List<ProductExtrasBean.SelectedOption> options, List<ProductExtrasBean.Addon> addons) {
        StringBuilder sb = new StringBuilder();
        if (options != null) {
            for (ProductExtrasBean.SelectedOption option : options) {
                sb.append(option.group).append(':').append(option.name).append('|');
            }
        }
        if (addons != null) {
            for (ProductExtrasBean.Addon addon : addons) {
                if (addon.selected) {
                    sb.append('+').append(addon.name).append('|');
                }
            }
        }
        return sb.toString();
    }

    /**
     * 展示串：规格与已选加料用 / 分隔；exclusive 规格在组名与值不同时带组名前缀。
     */
    public static String buildSummaryText(List<ProductExtrasBean.SelectedOption> options, List<ProductExtrasBean.Addon> addons) {
        StringBuilder sb = new StringBuilder();
        if (options != null) {
            for (ProductExtrasBean.SelectedOption option : options) {
                if (isEmpty(option.name)) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append('/');
                }
                // The group name is prefixed with a space only for exclusive options. Size/Large
                // (exclusive), Sugar/Less (not exclusive) and a selected add-on Pearl give "Size
                // Large/Less/Pearl".
                if (option.exclusive && !isEmpty(option.group) && !option.group.equals(option.name)) {
                    sb.append(option.group).append(' ');
                }
                sb.append(option.name);
            }
        }
        if (addons != null) {
            for (ProductExtrasBean.Addon addon : addons) {
                if (!addon.selected || isEmpty(addon.name)) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append('/');
                }
                sb.append(addon.name);
            }
        }
        return sb.toString();
    }

    /**
     * 「尺寸:中杯 / 甜度:无糖」→「中杯/无糖」；不含冒号时只去掉 / 两侧的空格。
     */
    public static String formatSpecDisplay(String stored) {
        if (isEmpty(stored)) {
            return "";
        }
        String text = stored.trim();
        if (!text.contains(":")) {
            // Only the spaces around slashes are removed. Other spacing stays.
            return text.replace(" / ", "/").replace(" /", "/").replace("/ ", "/");
        }
        // Splitting on a slash with any whitespace around it drops the spacing. A segment keeps
        // only its text after the first colon, a segment without a colon is kept whole, and
        // segments left empty are dropped. "Size: M / Pearl" becomes "M/Pearl".
        String[] segments = text.split("\\s*/\\s*");
        StringBuilder sb = new StringBuilder();
        for (String segment : segments) {
            if (isEmpty(segment)) {
                continue;
            }
            String value = segment.trim();
            int colon = value.indexOf(':');
            if (colon >= 0) {
                value = value.substring(colon + 1).trim();
            }
            if (isEmpty(value)) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('/');
            }
            sb.append(value);
        }
        return sb.toString();
    }

    public static void applySelections(GrouponGoodsBean.GrouponGoodsModel model,
            List<ProductExtrasBean.SelectedOption> options, List<ProductExtrasBean.Addon> addons) {
        // Null lists are stored as "[]", and the signature and summary builders accept null too.
        model.setSelected_options_json(GSON.toJson(options != null ? options : new ArrayList<>()));
        model.setSelected_addons_json(GSON.toJson(addons != null ? addons : new ArrayList<>()));
        model.setOption_signature(buildSignature(options, addons));
        model.setGoods_sku_text(buildSummaryText(options, addons));
    }

    /**
     * Returns the first argument that is not blank, trimmed, or "" when there is none.
     */
    private static String firstNonEmpty(String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            if (!isEmpty(value) && !isEmpty(value.trim())) {
                return value.trim();
            }
        }
        return "";
    }

    /** 行主键：商品 id（无 id 时用条码）+ SKU 价格 id */
    public static String cartLineKey(GrouponGoodsBean.GrouponGoodsModel model) {
        if (model == null) {
            return "";
        }
        // ids prefers getIds over getGoods_id, and the SKU price id prefers getGgspid.
        String ids = firstNonEmpty(model.getIds(), model.getGoods_id());
        String skuPriceId = firstNonEmpty(model.getGgspid(), model.getGoods_sku_price_id());
        String barcode = firstNonEmpty(model.getSn(), model.getBarcode(), model.getGoods_sn());
        // An id of "0" counts as missing, so the barcode is used instead. ids "12" with no SKU
        // price id gives "id:12|sku:".
        if (!isEmpty(ids) && !"0".equals(ids)) {
            return "id:" + ids + "|sku:" + skuPriceId;
        }
        if (!isEmpty(barcode)) {
            return "sn:" + barcode + "|sku:" + skuPriceId;
        }
        // An empty key means the model has no identity, and cartItemMatches then never merges it.
        return "";
    }

    /** 购物车合并：商品/SKU 相同 + 『无规格』或规格签名相同才算同一行 */
    public static boolean cartItemMatches(GrouponGoodsBean.GrouponGoodsModel model, GrouponGoodsBean.GrouponGoodsModel other) {
        if (model == null || other == null) {
            return false;
        }
        String keyA = cartLineKey(model);
        String keyB = cartLineKey(other);
        if (isEmpty(keyA) || isEmpty(keyB) || !keyA.equals(keyB)) {
            return false;
        }
        // Signatures are compared only when at least one side has extras. When neither has any,
        // matching keys alone are enough.
        if (!hasExtras(model) && !hasExtras(other)) {
            return true;
        }
        // A null signature counts as "", so it equals an empty signature.
        String sigA = model.getOption_signature() != null ? model.getOption_signature() : "";
        String sigB = other.getOption_signature() != null ? other.getOption_signature() : "";
        return sigA.equals(sigB);
    }

    public static void fillGoodsJsonBean(CheckoutBean.GoodsJsonBean bean, GrouponGoodsBean.GrouponGoodsModel goods) {
        // Copies only the SKU text, with null replaced by "".
        bean.setGoods_sku_text(isEmpty(goods.getGoods_sku_text()) ? "" : goods.getGoods_sku_text());
    }

    /**
     * True when any entry of the goods JSON array has non-empty goods_sku_text. Blank input, a
     * JSON null or a parse failure all give false.
     */
    public static boolean orderHasBeverageItems(String goods_json) {
        if (isEmpty(goods_json)) {
            return false;
        }
        try {
            Type listType = new TypeToken<List<CheckoutBean.GoodsJsonBean>>() {
            }.getType();
            List<CheckoutBean.GoodsJsonBean> list = GSON.fromJson(goods_json, listType);
            if (list == null) {
                return false;
            }
            for (CheckoutBean.GoodsJsonBean item : list) {
                if (item != null && !isEmpty(item.getGoods_sku_text())) {
                    return true;
                }
            }
        } catch (Exception ignored) {
            // ignore
        }
        return false;
    }

    /**
     * Null, empty or unparseable amounts become ZERO, and surrounding whitespace is trimmed. Every
     * price calculation here relies on this instead of handling errors.
     */
    private static BigDecimal parseMoney(String value) {
        if (isEmpty(value)) {
            return BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(value.trim());
        } catch (Exception e) {
            return BigDecimal.ZERO;
        }
    }
}
