/*
 * Keeps a goods item's SAT product/service code and unit code consistent across two mirrored field
 * pairs: sat_code and sat_product_service_code, and sat_unit and sat_unit_code. It fills them from
 * JSON, from a stored catalog JSON snapshot or from two server endpoints. The local product table
 * is made to carry the SAT columns before any server load. Most entry points call restoreForEdit
 * first, so values already on the item take precedence over the stored snapshot. Server loads end
 * by writing a fresh snapshot into sat_catalog_json.
 */
package com.lanvavia.uhmcs.utils;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.lanvavia.uhmcs.bean.GrouponGoodsBean;
import com.lanvavia.uhmcs.http.OkHttpUtil;
import com.lanvavia.uhmcs.http.POSApiSerview;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.litepal.LitePal;

public final class CatalogSatHelper {

    private static final String TAG = "CatalogSat";

    private CatalogSatHelper() {
    }

    /**
     * A JSON code or unit wins over whatever the item holds, and an absent partner key is written
     * as empty: {"sat_product_service_code":"A"} sets both code fields to "A" and both unit fields
     * to "". With neither key present, the item's own fields are re-mirrored instead.
     */
    public static void applyFromJson(JSONObject obj, GrouponGoodsBean.GrouponGoodsModel target) {
        if (obj == null || target == null) {
            return;
        }
        String code = jsonText(obj, "sat_product_service_code");
        String unit = jsonText(obj, "sat_unit_code");
        if (!TextUtils.isEmpty(code) || !TextUtils.isEmpty(unit)) {
            assignSatFields(target, code, unit);
        } else {
            normalizeMirrorsFromItem(target);
        }
        if (obj.has("sat_tax_profile")) {
            target.setSat_tax_profile(trim(obj.optString("sat_tax_profile", "")));
        }
        // The plain unit is only filled in, never overwritten, so a unit already on the item
        // survives a server row.
        if (obj.has("unit") && TextUtils.isEmpty(target.getUnit())) {
            target.setUnit(trim(obj.optString("unit", "")));
        }
    }

    /**
     * Each pair prefers the short-named mirror (sat_code, sat_unit) over the long-named field when
     * both are set, then writes the chosen value to both sides.
     */
    public static void normalizeMirrorsFromItem(GrouponGoodsBean.GrouponGoodsModel item) {
        if (item == null) {
            return;
        }
        String code = firstNonEmpty(item.getSat_code(), item.getSat_product_service_code());
        String unit = firstNonEmpty(item.getSat_unit(), item.getSat_unit_code());
        if (TextUtils.isEmpty(code) && TextUtils.isEmpty(unit)) {
            return;
        }
        assignSatFields(item, code, unit);
    }

    /**
     * The single writer of all four SAT fields, so the pairs always end up trimmed and equal after
     * any call that reaches it.
     */
    private static void assignSatFields(GrouponGoodsBean.GrouponGoodsModel target, String code, String unit) {
        code = trim(code);
        unit = trim(unit);
        target.setSat_product_service_code(code);
        target.setSat_unit_code(unit);
        target.setSat_code(code);
        target.setSat_unit(unit);
    }

    public static String productServiceCodeForDisplay(GrouponGoodsBean.GrouponGoodsModel item) {
        if (item == null) {
            return "";
        }
        // Mutates the item before reading, so a display call can also repopulate empty fields from
        // the stored catalog JSON.
        restoreForEdit(item);
        return trim(firstNonEmpty(item.getSat_code(), item.getSat_product_service_code()));
    }

    public static String unitCodeForDisplay(GrouponGoodsBean.GrouponGoodsModel item) {
        if (item == null) {
            return "";
        }
        restoreForEdit(item);
        return trim(firstNonEmpty(item.getSat_unit(), item.getSat_unit_code()));
    }

    public static void snapshotToLitePalJson(GrouponGoodsBean.GrouponGoodsModel item) {
        if (item == null) {
            return;
        }
        // Values are trimmed before the empty check, so whitespace-only fields leave the snapshot
        // untouched.
        String code = trim(firstNonEmpty(item.getSat_code(), item.getSat_product_service_code()));
        String unit = trim(firstNonEmpty(item.getSat_unit(), item.getSat_unit_code()));
        if (TextUtils.isEmpty(code) && TextUtils.isEmpty(unit)) {
            return;
        }
        assignSatFields(item, code, unit);
        // The snapshot keeps only the long key names, the same ones applyFromJson reads back in
        // restoreForEdit.
        try {
            JSONObject json = new JSONObject();
            json.put("sat_product_service_code", code);
            json.put("sat_unit_code", unit);
            String profile = trim(item.getSat_tax_profile());
            if (!TextUtils.isEmpty(profile)) {
                // The tax profile is added only when non-empty, so a later restore leaves the
                // item's profile unchanged rather than blanking it.
                json.put("sat_tax_profile", profile);
            }
            item.setSat_catalog_json(json.toString());
        } catch (Exception ignored) {
        }
    }

    public static void restoreForEdit(GrouponGoodsBean.GrouponGoodsModel item) {
        if (item == null) {
            return;
        }
        // Priority is short mirrors, then long fields, then JSON. A pair with just one side set
        // still wins whole: sat_code "X" with an empty sat_unit clears sat_unit_code even if it
        // held a value.
        if (!TextUtils.isEmpty(trim(item.getSat_code())) || !TextUtils.isEmpty(trim(item.getSat_unit()))) {
            assignSatFields(item, item.getSat_code(), item.getSat_unit());
            return;
        }
        if (!TextUtils.isEmpty(trim(item.getSat_product_service_code()))
                || !TextUtils.isEmpty(trim(item.getSat_unit_code()))) {
            assignSatFields(item, item.getSat_product_service_code(), item.getSat_unit_code());
            return;
        }
        String json = item.getSat_catalog_json();
        // An empty-array text is treated like no snapshot and is not parsed.
        if (TextUtils.isEmpty(json) || "[]".equals(json.trim())) {
            return;
        }
        try {
            applyFromJson(new JSONObject(json), item);
        } catch (Exception ignored) {
        }
    }

    public static void ensureSatLoadedForEdit(GrouponGoodsBean.GrouponGoodsModel item) {
        // Runs the full server reload and drops its status message.
        reloadSatFromServer(item);
    }

    /**
     * Loads the SAT codes of the item from the server, falling back to the locally
     * stored values. Returns an empty string on success, otherwise an error message.
     */
    public static String reloadSatFromServer(GrouponGoodsBean.GrouponGoodsModel item) {
        if (item == null) {
            return "no item";
        }
        // Runs before any field access that LitePal may persist, so the SAT columns exist in the
        // product table.
        ensureSatColumns();
        String shopUid = shopUid();
        Log.e(TAG, "edit shop=" + shopUid
                + " serverId=" + item.getIds()
                + " goodsId=" + item.getGoods_id()
                + " ggspid=" + item.getGgspid()
                + " sn=" + item.getSn()
                + " sat_code=" + item.getSat_code()
                + " sat_product_service_code=" + item.getSat_product_service_code()
                + " sat_unit=" + item.getSat_unit()
                + " jsonLen=" + textLen(item.getSat_catalog_json()));
        // Without a shop id no request can be made, so only local data is used. The result is ""
        // when any SAT value turns up.
        if (TextUtils.isEmpty(shopUid)) {
            restoreForEdit(item);
            return hasSat(item) ? "" : "shop_id empty";
        }
        String lastError = null;
        boolean serverResponded = false;
        // Candidate ids are tried in order. The first catalog response that leaves the item with
        // SAT ends the search; a response without SAT still counts as the server answering.
        Set<String> ids = collectRefIds(item);
        if (ids.isEmpty()) {
            lastError = "no product id";
        }
        for (String id : ids) {
            String err = tryFetchCatalogProduct(item, id);
            if (err == null) {
                serverResponded = true;
                if (hasSat(item)) {
                    snapshotToLitePalJson(item);
                    Log.e(TAG, "edit sat ok code=" + item.getSat_product_service_code()
                            + " unit=" + item.getSat_unit_code());
                    return "";
                }
            } else {
                lastError = err;
            }
        }
        // The list query by sn runs only when no id gave SAT. Its "" result (no sn on the item)
        // neither marks a response nor replaces the last error.
        if (!hasSat(item)) {
            String listErr = tryFetchGoodsListBySn(item);
            if (listErr == null) {
                serverResponded = true;
            } else if (!TextUtils.isEmpty(listErr)) {
                lastError = listErr;
            }
        } else {
            // An item that already holds SAT, for example from its own fields when every id
            // request failed, skips the list query and counts as answered.
            serverResponded = true;
        }
        if (hasSat(item)) {
            snapshotToLitePalJson(item);
            Log.e(TAG, "edit sat ok code=" + item.getSat_product_service_code()
                    + " unit=" + item.getSat_unit_code());
            return "";
        }
        // Last resort is the item's stored snapshot. A success here is rewritten as a fresh
        // snapshot.
        restoreForEdit(item);
        if (hasSat(item)) {
            snapshotToLitePalJson(item);
            Log.e(TAG, "edit sat from local json code=" + item.getSat_code()
                    + " unit=" + item.getSat_unit());
            return "";
        }
        // A server that answered but had no SAT is not an error for the caller, so "" is returned
        // even though the item has no SAT.
        if (serverResponded) {
            Log.e(TAG, "edit server row has no SAT");
            return "";
        }
        Log.e(TAG, "edit sat failed: " + lastError);
        return lastError == null ? "SAT request failed" : lastError;
    }

    /**
     * Adds any missing SAT column to the product table as TEXT. Failures are only logged, so
     * callers continue with whatever columns exist.
     */
    public static void ensureSatColumns() {
        Cursor tableCursor = null;
        try {
            SQLiteDatabase db = LitePal.getDatabase();
            tableCursor = db.rawQuery(
                    "SELECT name FROM sqlite_master WHERE type='table'", null);
            String table = null;
            while (tableCursor.moveToNext()) {
                String name = tableCursor.getString(0);
                // The table is found by a case-insensitive substring of its name, and the first
                // match is used.
                if (name != null && name.toLowerCase(Locale.US).contains("groupongoodsmodel")) {
                    table = name;
                    break;
                }
            }
            tableCursor.close();
            tableCursor = null;
            if (table == null) {
                Log.e(TAG, "ensureSatColumns: product table not found");
                return;
            }
            String quoted = "\"" + table.replace("\"", "") + "\"";
            Set<String> existing = new HashSet<>();
            Cursor pragma = db.rawQuery("PRAGMA table_info(" + quoted + ")", null);
            try {
                while (pragma.moveToNext()) {
                    String col = pragma.getString(1);
                    if (col != null) {
                        existing.add(col.toLowerCase(Locale.US));
                    }
                }
            } finally {
                pragma.close();
            }
            String[] needed = {
                    "sat_code",
                    "sat_unit",
                    "sat_catalog_json",
                    "sat_product_service_code",
                    "sat_unit_code",
                    "sat_tax_profile"
            };
            for (String col : needed) {
                if (!existing.contains(col)) {
                    db.execSQL("ALTER TABLE " + quoted + " ADD COLUMN " + col + " TEXT");
                    Log.e(TAG, "added column " + col + " on " + table);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "ensureSatColumns failed", e);
        } finally {
            if (tableCursor != null) {
                tableCursor.close();
            }
        }
    }

    /** Fills SAT fields of the rows from the matching entries of a sync response. */
    public static void enrichListFromSyncPayload(JSONObject root, List<GrouponGoodsBean.GrouponGoodsModel> rows) {
        if (root == null || rows == null || rows.isEmpty()) {
            return;
        }
        try {
            JSONArray arr = extractGoodsArray(root);
            if (arr == null) {
                return;
            }
            // Later JSON rows with the same id or code overwrite earlier ones. sn, barcode and
            // goods_sn share one map, so a barcode can match a row's sn.
            Map<String, JSONObject> byId = new HashMap<>();
            Map<String, JSONObject> bySn = new HashMap<>();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject row = arr.optJSONObject(i);
                if (row == null) {
                    continue;
                }
                String id = row.optString("id", "");
                if (!TextUtils.isEmpty(id)) {
                    byId.put(id, row);
                }
                putSnKey(bySn, row.optString("sn", ""), row);
                putSnKey(bySn, row.optString("barcode", ""), row);
                putSnKey(bySn, row.optString("goods_sn", ""), row);
            }
            // Position is trusted only when both lists have the same length, taken as a sign the
            // response rows are in the same order as the local rows.
            boolean sameOrder = arr.length() == rows.size();
            int withSat = 0;
            for (int i = 0; i < rows.size(); i++) {
                GrouponGoodsBean.GrouponGoodsModel item = rows.get(i);
                if (item == null) {
                    continue;
                }
                JSONObject obj = null;
                String id = item.getIds();
                if (!TextUtils.isEmpty(id)) {
                    obj = byId.get(id);
                }
                if (obj == null) {
                    obj = lookupSn(bySn, item.getSn());
                }
                if (obj == null) {
                    obj = lookupSn(bySn, item.getBarcode());
                }
                if (obj == null) {
                    obj = lookupSn(bySn, item.getGoods_sn());
                }
                // The row at the same index replaces a key match only if the match lacks SAT and
                // that row has it. Example: three rows and three JSON entries, row 1 matched by sn
                // to an entry without SAT, and arr[1] carrying a code, so arr[1] is applied.
                if ((obj == null || !jsonHasSat(obj)) && sameOrder) {
                    JSONObject positional = arr.optJSONObject(i);
                    if (positional != null && (obj == null || jsonHasSat(positional))) {
                        obj = positional;
                    }
                }
                if (obj != null) {
                    applyFromJson(obj, item);
                }
                // withSat counts rows with SAT after enrichment, including rows that already had
                // it, and feeds only the log line.
                if (hasSat(item)) {
                    withSat++;
                }
            }
            Log.e(TAG, "sync enrich rows=" + rows.size() + " jsonRows=" + arr.length()
                    + " withSat=" + withSat);
        } catch (Exception e) {
            Log.e(TAG, "sync enrich failed", e);
        }
    }

    public static void copySatFields(GrouponGoodsBean.GrouponGoodsModel sourceItem,
                                     GrouponGoodsBean.GrouponGoodsModel target) {
        if (sourceItem == null || target == null) {
            return;
        }
        // The source item is changed too, since its fields are first restored from its own
        // snapshot.
        restoreForEdit(sourceItem);
        String code = firstNonEmpty(sourceItem.getSat_code(), sourceItem.getSat_product_service_code());
        String unit = firstNonEmpty(sourceItem.getSat_unit(), sourceItem.getSat_unit_code());
        // Only non-empty values overwrite the target, so a source missing its unit keeps the
        // target's unit fields as they were.
        if (!TextUtils.isEmpty(code)) {
            target.setSat_product_service_code(code);
            target.setSat_code(code);
        }
        if (!TextUtils.isEmpty(unit)) {
            target.setSat_unit_code(unit);
            target.setSat_unit(unit);
        }
        if (!TextUtils.isEmpty(code) || !TextUtils.isEmpty(unit)) {
            String profile = trim(sourceItem.getSat_tax_profile());
            if (!TextUtils.isEmpty(profile)) {
                target.setSat_tax_profile(profile);
            }
        }
        // A source snapshot is copied verbatim. Otherwise one is built from the target's
        // now-updated fields.
        String json = sourceItem.getSat_catalog_json();
        if (!TextUtils.isEmpty(json)) {
            target.setSat_catalog_json(json);
        } else if (!TextUtils.isEmpty(code) || !TextUtils.isEmpty(unit)) {
            snapshotToLitePalJson(target);
        }
        if (!TextUtils.isEmpty(sourceItem.getUnit())) {
            target.setUnit(sourceItem.getUnit());
        }
    }

    /**
     * Returns null when the response carries an object under data, whether or not it holds SAT
     * values; any other outcome returns an error text.
     */
    private static String tryFetchCatalogProduct(GrouponGoodsBean.GrouponGoodsModel item, String productId) {
        if (item == null || TextUtils.isEmpty(productId)) {
            return "empty product id";
        }
        try {
            String shopUid = shopUid();
            if (TextUtils.isEmpty(shopUid)) {
                return "shop_id empty";
            }
            String url = POSApiSerview.POS_URL + "supermarket/getCatalogProduct";
            Map<String, String> params = new HashMap<>();
            params.put("shop_id", shopUid);
            // The same id is sent under both "id" and "product_id".
            params.put("id", productId);
            params.put("product_id", productId);
            String body = OkHttpUtil.postForm(url, params);
            Log.e(TAG, "getCatalogProduct id=" + productId + " body=" + clip(body));
            if (TextUtils.isEmpty(body)) {
                return "getCatalogProduct empty body";
            }
            JSONObject root = new JSONObject(body);
            if (!codeOk(root)) {
                return "getCatalogProduct " + root.opt("code") + " " + root.optString("msg");
            }
            Object data = root.opt("data");
            if (data instanceof JSONObject) {
                applyFromJson((JSONObject) data, item);
                return null;
            }
            return "getCatalogProduct data is not an object";
        } catch (Exception e) {
            Log.e(TAG, "getCatalogProduct failed id=" + productId, e);
            return e.getMessage() == null ? "getCatalogProduct failed" : e.getMessage();
        }
    }

    private static String tryFetchGoodsListBySn(GrouponGoodsBean.GrouponGoodsModel item) {
        // The first non-empty of sn, barcode and goods_sn is the search key, so one value is
        // tried, not each in turn.
        String sn = firstNonEmpty(item.getSn(), item.getBarcode(), item.getGoods_sn());
        if (TextUtils.isEmpty(sn)) {
            return "";
        }
        try {
            String shopUid = shopUid();
            if (TextUtils.isEmpty(shopUid)) {
                return "shop_id empty";
            }
            String url = POSApiSerview.POS_URL + "Supermarket/getGrouponGoods1";
            Map<String, String> params = new HashMap<>();
            params.put("shop_id", shopUid);
            params.put("page", "1");
            params.put("strip", "20");
            params.put("category_ids", "");
            params.put("goods_sn", sn);
            String body = OkHttpUtil.postForm(url, params);
            Log.e(TAG, "getGrouponGoods1 sn=" + sn + " body=" + clip(body));
            if (TextUtils.isEmpty(body)) {
                return "getGrouponGoods1 empty body";
            }
            JSONObject root = new JSONObject(body);
            if (!codeOk(root)) {
                return "getGrouponGoods1 " + root.opt("code") + " " + root.optString("msg");
            }
            JSONArray arr = extractGoodsArray(root);
            if (arr == null || arr.length() == 0) {
                return "getGrouponGoods1 no row for " + sn;
            }
            JSONObject chosen = null;
            String serverId = item.getIds();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.optJSONObject(i);
                if (obj == null) {
                    continue;
                }
                // A row is picked by server id first within each row, else by the key equal to its
                // sn, barcode or goods_sn. With no match the first row is used.
                if ((!TextUtils.isEmpty(serverId) && serverId.equals(jsonText(obj, "id")))
                        || sn.equals(jsonText(obj, "sn"))
                        || sn.equals(jsonText(obj, "barcode"))
                        || sn.equals(jsonText(obj, "goods_sn"))) {
                    chosen = obj;
                    break;
                }
            }
            if (chosen == null) {
                chosen = arr.optJSONObject(0);
            }
            if (chosen != null) {
                applyFromJson(chosen, item);
            }
            // Success means the request worked and a row list came back, not that the chosen row
            // held SAT values.
            return null;
        } catch (Exception e) {
            Log.e(TAG, "getGrouponGoods1 failed sn=" + sn, e);
            return e.getMessage() == null ? "getGrouponGoods1 failed" : e.getMessage();
        }
    }

    /**
     * Accepts both shapes {data:[...]} and {data:{data:[...]}}. Anything else returns null.
     */
    private static JSONArray extractGoodsArray(JSONObject root) {
        if (root == null) {
            return null;
        }
        Object data = root.opt("data");
        if (data instanceof JSONArray) {
            return (JSONArray) data;
        }
        if (data instanceof JSONObject) {
            return ((JSONObject) data).optJSONArray("data");
        }
        return null;
    }

    /**
     * Insertion order decides request order: ids, goods_id, ggspid, then id. Example: "12", "12",
     * "0", "7" gives ["12", "7"], since duplicates and "0" are dropped.
     */
    private static Set<String> collectRefIds(GrouponGoodsBean.GrouponGoodsModel item) {
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        if (item == null) {
            return ids;
        }
        addId(ids, item.getIds());
        addId(ids, item.getGoods_id());
        addId(ids, item.getGgspid());
        addId(ids, item.getId());
        return ids;
    }

    private static void addId(Set<String> ids, String value) {
        if (ids == null) {
            return;
        }
        String trimmed = trim(value);
        if (TextUtils.isEmpty(trimmed) || "0".equals(trimmed)) {
            return;
        }
        ids.add(trimmed);
    }

    /**
     * Either a code or a unit is enough. Untrimmed values are tested, so a field holding only
     * spaces counts as present.
     */
    private static boolean hasSat(GrouponGoodsBean.GrouponGoodsModel item) {
        if (item == null) {
            return false;
        }
        return !TextUtils.isEmpty(firstNonEmpty(item.getSat_code(), item.getSat_product_service_code()))
                || !TextUtils.isEmpty(firstNonEmpty(item.getSat_unit(), item.getSat_unit_code()));
    }

    private static String shopUid() {
        return UserUtils.getInstance().getCurrentShopUid();
    }

    private static void putSnKey(Map<String, JSONObject> map, String key, JSONObject obj) {
        if (!TextUtils.isEmpty(key)) {
            map.put(key, obj);
        }
    }

    private static JSONObject lookupSn(Map<String, JSONObject> map, String sn) {
        if (TextUtils.isEmpty(sn)) {
            return null;
        }
        return map.get(sn);
    }

    private static boolean jsonHasSat(JSONObject obj) {
        return !TextUtils.isEmpty(jsonText(obj, "sat_product_service_code"))
                || !TextUtils.isEmpty(jsonText(obj, "sat_unit_code"));
    }

    private static boolean codeOk(JSONObject root) {
        if (root == null) {
            return false;
        }
        // Accepts a response code of numeric 1 or a text that trims to "1". Any other code, or
        // none, fails.
        if (root.optInt("code", 0) == 1) {
            return true;
        }
        return "1".equals(trim(root.optString("code", "")));
    }

    /**
     * Missing keys, JSON null and the literal text "null" in any case all yield "". Other values,
     * including numbers, come back as trimmed strings.
     */
    private static String jsonText(JSONObject o, String key) {
        if (o == null || TextUtils.isEmpty(key) || !o.has(key) || o.isNull(key)) {
            return "";
        }
        Object v = o.opt(key);
        if (v == null) {
            return "";
        }
        String s = String.valueOf(v).trim();
        if ("null".equalsIgnoreCase(s)) {
            return "";
        }
        return s;
    }

    private static int textLen(String value) {
        return value == null ? 0 : value.length();
    }

    /**
     * Newlines become spaces so a body stays on one log line, cut to 1500 characters.
     */
    private static String clip(String value) {
        if (value == null) {
            return "";
        }
        String one = value.replace('\n', ' ');
        return one.length() > 1500 ? one.substring(0, 1500) : one;
    }

    /**
     * Returns the first value exactly as given, untrimmed, or "" when every value is null or
     * empty.
     */
    private static String firstNonEmpty(String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return "";
    }

    private static String trim(String value) {
        return value == null ? "" : value.trim();
    }
}
