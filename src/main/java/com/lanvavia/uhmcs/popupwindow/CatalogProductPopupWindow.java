/*
 * Shows a dimmed full-screen form for creating or editing a catalog product and saves it through
 * the supermarket/saveCatalogProduct endpoint. The constructor decides add versus edit by whether
 * resolveProductId finds an id in editing, then fills the fields from that model or with an auto
 * barcode and default stock. submit validates the fields, builds a form map and posts it
 * asynchronously; on a response with code 1 it merges the server data with the typed values,
 * stores the SAT codes through CatalogSatHelper, hands the model to Listener.onSaved and
 * dismisses. Callbacks re-enter the UI thread with runOnUiThread before touching views.
 */
package com.lanvavia.uhmcs.popupwindow;

import android.app.Activity;
import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lanvavia.uhmcs.R;
import com.lanvavia.uhmcs.bean.GrouponGoodsBean;
import com.lanvavia.uhmcs.http.OkHttpUtil;
import com.lanvavia.uhmcs.http.POSApiSerview;
import com.lanvavia.uhmcs.utils.ApiMessageUtils;
import com.lanvavia.uhmcs.utils.CatalogSatHelper;
import com.lanvavia.uhmcs.utils.DialogFitHelper;
import com.lanvavia.uhmcs.utils.UserUtils;
import com.lanvavia.uhmcs.utils.Utilis;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CatalogProductPopupWindow {

    /**
     * Receives the saved product only after the server answers with code 1; errors never reach it.
     */
    public interface Listener {
        void onSaved(GrouponGoodsBean.GrouponGoodsModel model);
    }

    private final Activity context;
    private final View popupView;
    private final PopupWindow popupWindow;
    private final Listener listener;
    /**
     * Never null: a null argument is stored as "", which the category hint and the request map
     * treat as no category.
     */
    private final String categoryIds;
    private final String categoryName;
    /**
     * Model being edited, or null or id-less for a new product; its ids are sent back so the
     * server updates instead of creating.
     */
    private final GrouponGoodsBean.GrouponGoodsModel editing;

    private final EditText etTitle;
    private final EditText etPrice;
    private final EditText etBarcode;
    private final EditText etStock;
    private final TextView hintTv;
    private final TextView categoryHintTv;
    private final TextView submitBtn;

    /** SAT 两项可见字段 */
    private final LinearLayout satSection;
    private final EditText etSatProductCode;
    private final EditText etSatUnitCode;
    /**
     * Fixed to true, so the SAT section is shown and its two codes are sent whenever both fields
     * exist in the layout.
     */
    private final boolean showSat = true;

    /** 新商品的默认库存 */
    private static final String DEFAULT_STOCK = "9999";

    public CatalogProductPopupWindow(Activity context,
                                      String categoryIds,
                                      String categoryName,
                                      GrouponGoodsBean.GrouponGoodsModel editing,
                                      Listener listener) {
        this.context = context;
        this.listener = listener;
        this.categoryIds = categoryIds == null ? "" : categoryIds;
        this.categoryName = categoryName;
        this.editing = editing;

        popupView = LayoutInflater.from(context).inflate(R.layout.popupwindow_catalog_product, null);
        DialogFitHelper.fitPopupRoot(popupView);
        View card = popupView.findViewById(R.id.catalog_product_card);
        View scroll = popupView.findViewById(R.id.catalog_product_scroll);
        // Limits the card's height and lets its scroll view take the overflow, so a tall form
        // still fits.
        DialogFitHelper.capCardHeightWithScroll(card, scroll);
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupView.setBackgroundColor(context.getColor(R.color.black60));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        // ADJUST_RESIZE lets the window shrink when the soft keyboard opens, keeping the lower
        // fields reachable.
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        hintTv = popupView.findViewById(R.id.hint_tv);
        etTitle = popupView.findViewById(R.id.et_product_title);
        etPrice = popupView.findViewById(R.id.et_product_price);
        etBarcode = popupView.findViewById(R.id.et_product_barcode);
        etStock = popupView.findViewById(R.id.et_product_stock);

        satSection = popupView.findViewById(R.id.sat_fields_section);
        etSatProductCode = popupView.findViewById(R.id.et_sat_product_code);
        etSatUnitCode = popupView.findViewById(R.id.et_sat_unit_code);
        categoryHintTv = popupView.findViewById(R.id.tv_category_hint);
        submitBtn = popupView.findViewById(R.id.btn_submit);

        if (satSection != null) {
            satSection.setVisibility(showSat ? View.VISIBLE : View.GONE);
        }

        etPrice.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        etPrice.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // The key listener is what limits typing to digits and dots; the input type only picks the
        // keyboard. A second dot can still be typed and is caught by isValidNumber.
        etPrice.setKeyListener(DigitsKeyListener.getInstance("0123456789."));
        etPrice.setImeOptions(android.view.inputmethod.EditorInfo.IME_ACTION_NEXT);
        etStock.setInputType(InputType.TYPE_CLASS_NUMBER);
        etStock.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        etStock.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
        etStock.setImeOptions(android.view.inputmethod.EditorInfo.IME_ACTION_NEXT);
        etBarcode.setImeOptions(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);

        // Add versus edit follows resolveProductId, so a model with ids empty and goods_id and
        // ggspid both "0" opens as a new product.
        boolean isEdit = resolveProductId(editing) != null;
        hintTv.setText(isEdit ? R.string.catalog_product_edit : R.string.catalog_product_add);

        if (TextUtils.isEmpty(this.categoryIds)) {
            categoryHintTv.setText(R.string.catalog_product_category_all);
        } else {
            // Falls back to the raw id string when no name is given, e.g. ids "3,7" with a null
            // name shows "3,7".
            String catLabel = TextUtils.isEmpty(categoryName) ? this.categoryIds : categoryName;
            categoryHintTv.setText(context.getString(R.string.catalog_product_category_current, catLabel));
        }

        if (isEdit) {
            // Runs before the fields are read so the SAT display helpers below see the restored
            // codes.
            CatalogSatHelper.restoreForEdit(editing);

            etTitle.setText(safe(editing.getTitle()));
            etPrice.setText(safe(editing.getPrice()));
            // First non-empty of sn, barcode, goods_sn fills the barcode field; all empty gives an
            // empty field.
            String barcode = editing.getSn();
            if (TextUtils.isEmpty(barcode)) barcode = editing.getBarcode();
            if (TextUtils.isEmpty(barcode)) barcode = editing.getGoods_sn();
            etBarcode.setText(safe(barcode));
            int st = editing.getStock();
            // Zero or negative stock shows as "0", e.g. -2 displays "0".
            etStock.setText(st > 0 ? String.valueOf(st) : "0");
            if (etSatProductCode != null) {
                String code = CatalogSatHelper.productServiceCodeForDisplay(editing);
                android.util.Log.e("CatalogSat", "bind et_sat_product_code=" + code
                        + " raw=" + editing.getSat_product_service_code()
                        + " mirror=" + editing.getSat_code());
                etSatProductCode.setText(code);
            }
            if (etSatUnitCode != null) {
                String code = CatalogSatHelper.unitCodeForDisplay(editing);
                android.util.Log.e("CatalogSat", "bind et_sat_unit_code=" + code
                        + " raw=" + editing.getSat_unit_code()
                        + " mirror=" + editing.getSat_unit());
                etSatUnitCode.setText(code);
            }
        } else {
            // 新商品：自动生成条形码（POS + 毫秒时间戳）
            etBarcode.setText(generateAutoBarcode());
            // 新商品默认库存 9999
            etStock.setText(DEFAULT_STOCK);
        }

        popupView.findViewById(R.id.guanbi_btn).setOnClickListener(v -> dismiss());
        popupView.findViewById(R.id.all_view).setOnClickListener(v -> dismiss());
        // 点击卡片本身不关闭（防误触）
        if (card != null) {
            // An empty listener makes the card take taps itself, so they do not fall through to
            // all_view, which dismisses.
            card.setOnClickListener(v -> { /* consume */ });
        }
        submitBtn.setOnClickListener(v -> submit());

        // Runs after layout so the measured size is known; focus and the keyboard request also
        // wait until the window is attached.
        popupView.post(() -> {
            DisplayMetrics dm = new DisplayMetrics();
            context.getWindowManager().getDefaultDisplay().getMetrics(dm);
            int x = (dm.widthPixels - popupView.getWidth()) / 2;
            int y = (dm.heightPixels - popupView.getHeight()) / 2;
            popupWindow.update(x, y, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            etTitle.requestFocus();
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(etTitle, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    public void show() {
        View rootView = context.getWindow().getDecorView();
        popupWindow.showAtLocation(rootView, Gravity.NO_GRAVITY, 0, 0);
    }

    /**
     * The keyboard is hidden first, while the focused view still has its window token.
     */
    private void dismiss() {
        hideKeyboard();
        popupWindow.dismiss();
    }

    private void hideKeyboard() {
        View focused = popupView.findFocus();
        if (focused != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
            }
        }
    }

    private void submit() {
        // A second tap within Utilis.isFastClick's window is ignored, so one tap sends one
        // request.
        if (Utilis.isFastClick()) return;

        // Each field is read as trimmed text, or "" when getText is null.
        String title = etTitle.getText() != null ? etTitle.getText().toString().trim() : "";
        String price = etPrice.getText() != null ? etPrice.getText().toString().trim() : "";
        String barcode = etBarcode.getText() != null ? etBarcode.getText().toString().trim() : "";
        String stockStr = etStock.getText() != null ? etStock.getText().toString().trim() : "";

        // Checks run in field order and stop at the first failure: title, empty price, price
        // format, zero price, stock. Each shows its message in a DeleteShopPopupWindow and leaves
        // the form open.
        if (TextUtils.isEmpty(title)) {
            new DeleteShopPopupWindow(context, context.getString(R.string.catalog_product_enter_name)).show();
            return;
        }
        if (TextUtils.isEmpty(price)) {
            new DeleteShopPopupWindow(context, context.getString(R.string.Enter_item_price)).show();
            return;
        }
        if (!isValidNumber(price)) {
            new DeleteShopPopupWindow(context, context.getString(R.string.Please_input_in_correct_price_format)).show();
            return;
        }
        if (price.endsWith(".")) {
            price = price.substring(0, price.length() - 1);
        }
        // Same zero rule as the price keypad: "0", "0." and "00.0" are rejected, "0.01" passes.
        if (TextUtils.isEmpty(price) || "0".equals(price) || price.matches("^0+(\\.0*)?$")) {
            new DeleteShopPopupWindow(context, context.getString(R.string.Enter_item_price)).show();
            return;
        }
        // 库存必须为非负整数
        if (TextUtils.isEmpty(stockStr) || !stockStr.matches("^\\d+$")) {
            new DeleteShopPopupWindow(context, context.getString(R.string.catalog_product_enter_stock)).show();
            return;
        }
        final int stock;
        try {
            // The regex already allows only digits, so parseInt fails only on overflow, e.g.
            // "99999999999", which gets the stock message.
            stock = Integer.parseInt(stockStr);
        } catch (NumberFormatException e) {
            new DeleteShopPopupWindow(context, context.getString(R.string.catalog_product_enter_stock)).show();
            return;
        }
        if (stock < 0) {
            new DeleteShopPopupWindow(context, context.getString(R.string.catalog_product_enter_stock)).show();
            return;
        }

        Map map = new HashMap<>();
        // shop_id is always the first entry in the shop data held by UserUtils.
        map.put("shop_id", "" + UserUtils.getInstance().getShopDataBean().getData().get(0).getShopuid());
        map.put("title", title);
        map.put("price", price);
        map.put("stock", String.valueOf(stock));
        map.put("online_type", "normal");
        map.put("unit", "pcs");
        // The barcode goes under both sn and barcode; an empty one sends neither key.
        if (!TextUtils.isEmpty(barcode)) {
            map.put("sn", barcode);
            map.put("barcode", barcode);
        }
        // The edited model's own category wins over the constructor's, e.g. editing in "5" while
        // viewing "9" keeps "5".
        String cat = editing != null && !TextUtils.isEmpty(editing.getCategory_ids())
                ? editing.getCategory_ids() : categoryIds;
        if (!TextUtils.isEmpty(cat)) {
            map.put("category_ids", cat);
        }
        // The id goes under both id and product_id; new products send neither.
        final String productId = resolveProductId(editing);
        if (productId != null) {
            map.put("id", productId);
            map.put("product_id", productId);
        }
        if (editing != null) {
            // goods_id and ggspid are added only when editing and not "0", whether or not they
            // were the value chosen as productId.
            if (!TextUtils.isEmpty(editing.getGoods_id()) && !"0".equals(editing.getGoods_id())) {
                map.put("goods_id", editing.getGoods_id().trim());
            }
            if (!TextUtils.isEmpty(editing.getGgspid()) && !"0".equals(editing.getGgspid())) {
                map.put("ggspid", editing.getGgspid().trim());
            }
        }

        if (showSat && etSatProductCode != null && etSatUnitCode != null) {
            String satProduct = etSatProductCode.getText() != null
                    ? etSatProductCode.getText().toString().trim() : "";
            String satUnit = etSatUnitCode.getText() != null
                    ? etSatUnitCode.getText().toString().trim() : "";
            // Empty SAT fields are left out of the request instead of sent blank.
            if (!TextUtils.isEmpty(satProduct)) {
                map.put("sat_product_service_code", satProduct);
            }
            if (!TextUtils.isEmpty(satUnit)) {
                map.put("sat_unit_code", satUnit);
            }
        }

        // The button stays disabled until onSuccess or onFailure re-enables it, blocking duplicate
        // saves while a request is pending.
        submitBtn.setEnabled(false);
        final String finalPrice = price;
        OkHttpUtil.postFormAsync(POSApiSerview.POS_URL + "supermarket/saveCatalogProduct", map, context,
                new OkHttpUtil.OkHttpCallback() {
                    @Override
                    public void onSuccess(String bodyStr) {
                        // onSuccess re-enables the button on the UI thread before parsing, so a
                        // code other than 1 or a parse error leaves it usable again.
                        context.runOnUiThread(() -> {
                            submitBtn.setEnabled(true);
                            try {
                                JSONObject jo = new JSONObject(bodyStr);
                                // Only code 1 counts as saved; a missing code or non-JSON body
                                // throws and falls to the operation_failed message.
                                if (jo.getInt("code") == 1) {
                                    Object dataObj = jo.opt("data");
                                    GrouponGoodsBean.GrouponGoodsModel result = null;
                                    if (dataObj instanceof JSONObject) {
                                        result = new Gson().fromJson(dataObj.toString(),
                                                GrouponGoodsBean.GrouponGoodsModel.class);
                                    }
                                    if (result == null) {
                                        // With no data object the result is an empty model filled
                                        // only from the form values below.
                                        result = new GrouponGoodsBean.GrouponGoodsModel();
                                    }
                                    // Title and price always come from the form, overriding the
                                    // server copy; the price is the cleaned value, e.g. "12."
                                    // saved as "12".
                                    result.setTitle(title);
                                    result.setPrice(finalPrice);
                                    int effectiveStock = stock;
                                    if (dataObj instanceof JSONObject) {
                                        JSONObject dObj = (JSONObject) dataObj;
                                        // Stock is the server's stock when present, else the typed
                                        // one; if that is 0 or less and offline_stock exists,
                                        // offline_stock is used. Example: stock 0 and
                                        // offline_stock 5 gives 5; stock 3 gives 3.
                                        int fromApi = dObj.has("stock") ? dObj.optInt("stock", effectiveStock)
                                                : effectiveStock;
                                        if (fromApi > 0 || !dObj.has("offline_stock")) {
                                            effectiveStock = fromApi;
                                        } else {
                                            effectiveStock = dObj.optInt("offline_stock", effectiveStock);
                                        }
                                    }
                                    result.setStock(effectiveStock);
                                    // The one barcode fills sn, barcode and goods_sn so later
                                    // lookups find it under any of the three.
                                    if (!TextUtils.isEmpty(barcode)) {
                                        result.setSn(barcode);
                                        result.setBarcode(barcode);
                                        result.setGoods_sn(barcode);
                                    }
                                    // A server reply without ids keeps the id resolved before the
                                    // request.
                                    if (TextUtils.isEmpty(result.getIds()) && productId != null) {
                                        result.setId(productId);
                                    }
                                    // goods_id is copied from ids when empty, so both carry the
                                    // same id afterwards.
                                    if (TextUtils.isEmpty(result.getGoods_id())
                                            && !TextUtils.isEmpty(result.getIds())) {
                                        result.setGoods_id(result.getIds());
                                    }
                                    if (!TextUtils.isEmpty(cat)) {
                                        result.setCategory_ids(cat);
                                    }
                                    // 将输入的 SAT 编码写回商品并同步到 snapshot
                                    if (showSat && etSatProductCode != null && etSatUnitCode != null) {
                                        String sp = etSatProductCode.getText() != null
                                                ? etSatProductCode.getText().toString().trim() : "";
                                        String su = etSatUnitCode.getText() != null
                                                ? etSatUnitCode.getText().toString().trim() : "";
                                        // The fields are read again here and written even when
                                        // empty, so clearing a code in the form clears it on the
                                        // model. The mirror fields are then synced and the
                                        // snapshot stored.
                                        result.setSat_product_service_code(sp);
                                        result.setSat_unit_code(su);
                                        CatalogSatHelper.normalizeMirrorsFromItem(result);
                                        CatalogSatHelper.snapshotToLitePalJson(result);
                                    }
                                    if (listener != null) {
                                        listener.onSaved(result);
                                    }
                                    dismiss();
                                } else {
                                    // The server msg goes through ApiMessageUtils.localize before
                                    // display; the popup stays open for another try.
                                    new DeleteShopPopupWindow(context,
                                            ApiMessageUtils.localize(context, jo.optString("msg")), true).show();
                                }
                            } catch (Exception e) {
                                new DeleteShopPopupWindow(context,
                                        context.getString(R.string.operation_failed), true).show();
                            }
                        });
                    }

                    @Override
                    public void onFailure(IOException e) {
                        // A network failure only re-enables the button; no message is shown.
                        context.runOnUiThread(() -> submitBtn.setEnabled(true));
                    }
                });
    }

    /**
     * Picks the first usable id: ids, then goods_id, then ggspid, treating empty or "0" as
     * missing, e.g. ids "", goods_id "0", ggspid "77" gives "77"; none gives null.
     */
    private static String resolveProductId(GrouponGoodsBean.GrouponGoodsModel model) {
        if (model == null) return null;
        if (!TextUtils.isEmpty(model.getIds())) return model.getIds().trim();
        if (!TextUtils.isEmpty(model.getGoods_id()) && !"0".equals(model.getGoods_id())) {
            return model.getGoods_id().trim();
        }
        if (!TextUtils.isEmpty(model.getGgspid()) && !"0".equals(model.getGgspid())) {
            return model.getGgspid().trim();
        }
        return null;
    }

    /**
     * Digits with at most one dot and digits after it: "12", "12." and "3.50" pass, ".5" fails.
     */
    private static boolean isValidNumber(String value) {
        if (TextUtils.isEmpty(value)) return false;
        if (!value.matches("^\\d+(\\.\\d*)?$")) return false;
        int dotCount = value.length() - value.replace(".", "").length();
        return dotCount <= 1;
    }

    /**
     * "POS" plus the current epoch milliseconds, e.g. "POS1700000000000".
     */
    private static String generateAutoBarcode() {
        return "POS" + System.currentTimeMillis();
    }

    private static String safe(String s) {
        return s == null ? "" : s;
    }
}
