/*
 * Runs a modal form for recording cash paid out of the till: a category chosen from a
 * server-supplied list, an amount typed on an on-screen keypad, and an optional remark. The
 * constructor wires the views and keypad, starts the async category load, and preselects the first
 * category when it arrives; show() then attaches the popup to the activity's decor view.
 * Submitting posts the form once, guarded by the submitting flag. On a successful reply it opens
 * the cash drawer, prints a slip, closes the form and shows a confirmation. Network callbacks hop
 * back to the UI thread before touching views or the shared category and flag state.
 */
package com.lanvavia.uhmcs.popupwindow;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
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
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanvavia.uhmcs.R;
import com.lanvavia.uhmcs.http.OkHttpUtil;
import com.lanvavia.uhmcs.http.POSApiSerview;
import com.lanvavia.uhmcs.utils.ApiMessageUtils;
import com.lanvavia.uhmcs.utils.CheckoutMoneyMath;
import com.lanvavia.uhmcs.utils.DialogFitHelper;
import com.lanvavia.uhmcs.utils.MyPrinterHelper;
import com.lanvavia.uhmcs.utils.UserUtils;
import com.lanvavia.uhmcs.utils.Utilis;
import com.lanvavia.uhmcs.view.CustomInputTextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/** 已支出登记：品类（服务端动态）+ 金额 + 申请事由，打开钱箱并打印凭条 */
public class PaidOutPopupWindow {

    private final Activity context;
    private final PopupWindow popupWindow;
    private final View popupView;
    private final View categorySelect;
    private final TextView categoryTv;
    private final CustomInputTextView amountTv;
    private final EditText remarkEt;

    /**
     * Filled only by loadCategories; stays empty until the first successful load, which is why the
     * picker and submit both check it or the selection.
     */
    private final List<CategoryItem> categories = new ArrayList<>();
    private CategoryItem selectedCategory;
    /**
     * True from the moment a request is sent until either callback runs on the UI thread, so
     * repeated submit taps cannot post a second paid-out record.
     */
    private boolean submitting;
    private AlertDialog categoryDialog;

    public PaidOutPopupWindow(Activity context) {
        this.context = context;
        popupView = LayoutInflater.from(context).inflate(R.layout.popupwindow_paid_out, null);
        DialogFitHelper.fitPopupRoot(popupView);
        // The last constructor argument makes the popup focusable, which together with
        // INPUT_METHOD_NEEDED lets the remark EditText receive the soft keyboard.
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setFocusable(true);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupView.setBackgroundColor(context.getColor(R.color.black60));

        categorySelect = popupView.findViewById(R.id.paid_out_category_select);
        categoryTv = popupView.findViewById(R.id.paid_out_category_tv);
        amountTv = popupView.findViewById(R.id.paid_out_amount_tv);
        remarkEt = popupView.findViewById(R.id.paid_out_remark_et);

        // Both the close button and the backdrop view go through dismiss(), so an open category
        // dialog and the keyboard are closed along with the popup.
        popupView.findViewById(R.id.guanbi_btn).setOnClickListener(v -> dismiss());
        popupView.findViewById(R.id.all_view).setOnClickListener(v -> dismiss());
        categorySelect.setOnClickListener(v -> {
            hideSoftKeyboard();
            showCategoryPicker();
        });
        // The amount field is typed only through the in-popup keypad, so tapping it hides any soft
        // keyboard and just moves focus there.
        amountTv.setOnClickListener(v -> {
            hideSoftKeyboard();
            amountTv.requestFocus();
        });
        remarkEt.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                showSoftKeyboard(remarkEt);
            }
        });
        remarkEt.setOnClickListener(v -> {
            remarkEt.requestFocus();
            showSoftKeyboard(remarkEt);
        });
        initKey();
        loadCategories();
        // Focus on the amount field is requested 100 ms later on the view's message queue, after
        // the constructor has returned, rather than during construction.
        amountTv.postDelayed(() -> amountTv.requestFocus(), 100);
    }

    public void show() {
        View parentView = context.getWindow().getDecorView();
        popupWindow.showAtLocation(parentView, Gravity.NO_GRAVITY, 0, 0);
    }

    private void dismiss() {
        // The picker dialog is a separate window, so it must be closed explicitly or it would stay
        // on screen after the popup goes away.
        if (categoryDialog != null && categoryDialog.isShowing()) {
            categoryDialog.dismiss();
        }
        hideSoftKeyboard();
        popupWindow.dismiss();
    }

    private void showSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        // Hides using the focused view's window token when something has focus, otherwise the
        // popup root's token.
        View focus = popupView.findFocus();
        if (focus != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        } else {
            imm.hideSoftInputFromWindow(popupView.getWindowToken(), 0);
        }
    }

    private void loadCategories() {
        Map<String, String> map = new HashMap<>();
        // Uses the shopuid of the first shop in the cached shop data; the same id is sent again on
        // submit.
        map.put("shop_id", "" + UserUtils.getInstance().getShopDataBean().getData().get(0).getShopuid());
        OkHttpUtil.postFormAsync(POSApiSerview.POS_URL + "Supermarket/paidOutCategories", map, context,
                new OkHttpUtil.OkHttpCallback() {
                    @Override
                    public void onSuccess(String result) {
                        context.runOnUiThread(() -> {
                            try {
                                JSONObject json = new JSONObject(result);
                                // A non-success status or a null data field is treated as a
                                // failure, showing the server's msg or the local fallback text,
                                // and leaves the current list untouched.
                                if (!ApiMessageUtils.isPosApiSuccess(json) || json.isNull("data")) {
                                    String msg = json.optString("msg", context.getString(R.string.paid_out_load_failed));
                                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                                    return;
                                }
                                categories.clear();
                                // The data value is re-serialised from org.json and parsed with
                                // Gson to walk the array; an element that is not an object throws
                                // and lands in the catch below.
                                JsonArray array = JsonParser.parseString(json.get("data").toString()).getAsJsonArray();
                                for (JsonElement el : array) {
                                    JsonObject o = el.getAsJsonObject();
                                    // A missing id defaults to 0 and entries with no or empty name
                                    // are skipped, so several kept items can share id 0.
                                    long id = 0;
                                    if (o.has("id")) {
                                        id = o.get("id").getAsLong();
                                    }
                                    String name = "";
                                    if (o.has("name")) {
                                        name = o.get("name").getAsString();
                                    }
                                    if (!TextUtils.isEmpty(name)) {
                                        categories.add(new CategoryItem(id, name));
                                    }
                                }
                                // If the server returns no usable entries, a single local item
                                // with id 0 is added so a category can still be submitted.
                                if (categories.isEmpty()) {
                                    categories.add(new CategoryItem(0, context.getString(R.string.paid_out_category_other)));
                                }
                                // Each successful load replaces any earlier choice with the first
                                // item in the list.
                                selectCategory(categories.get(0));
                            } catch (Exception e) {
                                Log.e("PaidOut", "parse categories failed", e);
                                Toast.makeText(context, R.string.paid_out_load_failed, Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                    @Override
                    public void onFailure(IOException e) {
                        context.runOnUiThread(() ->
                                Toast.makeText(context, R.string.paid_out_load_failed, Toast.LENGTH_LONG).show());
                    }
                });
    }

    private void showCategoryPicker() {
        if (categories.isEmpty()) {
            Toast.makeText(context, R.string.paid_out_load_failed, Toast.LENGTH_LONG).show();
            return;
        }
        String[] names = new String[categories.size()];
        int checked = 0;
        for (int i = 0; i < categories.size(); i++) {
            names[i] = categories.get(i).name;
            // Matching on both id and name is needed because ids can repeat (missing ids become
            // 0); with no match the dialog highlights row 0.
            if (selectedCategory != null && selectedCategory.id == categories.get(i).id
                    && TextUtils.equals(selectedCategory.name, categories.get(i).name)) {
                checked = i;
            }
        }
        // Closing a still-open picker before building a new one keeps categoryDialog pointing at
        // the only visible dialog.
        if (categoryDialog != null && categoryDialog.isShowing()) {
            categoryDialog.dismiss();
        }
        categoryDialog = new AlertDialog.Builder(context)
                .setTitle(R.string.paid_out_category)
                .setSingleChoiceItems(names, checked, (dialog, which) -> {
                    selectCategory(categories.get(which));
                    dialog.dismiss();
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
        categoryDialog.show();
    }

    private void selectCategory(CategoryItem item) {
        selectedCategory = item;
        categoryTv.setText(item != null ? item.name : "");
    }

    /**
     * Appends one keypad character while keeping the text a non-negative number with at most
     * moneyScale decimals. With scale 2, "." on "" gives "0.", a second "." is ignored, and "5" on
     * "12.34" is rejected because 5 - 2 - 1 = 2 digits already follow the point. A scale of 0 or
     * less disables the point entirely, and "-" is always ignored.
     */
    private void appendDigit(String digit) {
        String current = amountTv.getText() != null ? amountTv.getText().toString() : "";
        int moneyScale = CheckoutMoneyMath.moneyScale();
        if (".".equals(digit)) {
            if (moneyScale <= 0 || current.contains(".")) {
                return;
            }
            if (current.isEmpty()) {
                digit = "0.";
            }
        } else if ("-".equals(digit)) {
            return;
        } else if ("0".equals(digit) && "0".equals(current)) {
            return;
        }
        if (current.contains(".") && current.length() - current.indexOf('.') - 1 >= moneyScale
                && !".".equals(digit)) {
            return;
        }
        amountTv.setText(current + digit);
    }

    /**
     * Expects llkeyArea's child 0 to hold rows of digit buttons nested two levels deep and child 1
     * to hold function keys. Each button's tag is the character or command it sends. Any layout
     * mismatch (a cast failure or a missing view) is logged and leaves the keys unbound.
     */
    private void initKey() {
        try {
            LinearLayout llKeyArea = popupView.findViewById(R.id.llkeyArea);
            for (int parentID = 0; parentID < llKeyArea.getChildCount(); parentID++) {
                if (parentID == 0) {
                    LinearLayout llLvBtn0 = (LinearLayout) llKeyArea.getChildAt(0);
                    for (int lvBtnID = 0; lvBtnID < llLvBtn0.getChildCount(); lvBtnID++) {
                        LinearLayout llBtn1 = (LinearLayout) llLvBtn0.getChildAt(lvBtnID);
                        for (int btnID = 0; btnID < llBtn1.getChildCount(); btnID++) {
                            llBtn1.getChildAt(btnID).setOnClickListener(view -> {
                                Object obj = view.getTag();
                                if (obj != null) {
                                    hideSoftKeyboard();
                                    amountTv.requestFocus();
                                    appendDigit(obj.toString());
                                }
                            });
                        }
                    }
                }
                if (parentID == 1) {
                    LinearLayout llLvBtn1 = (LinearLayout) llKeyArea.getChildAt(1);
                    for (int lvBtnID = 0; lvBtnID < llLvBtn1.getChildCount(); lvBtnID++) {
                        llLvBtn1.getChildAt(lvBtnID).setOnClickListener(view -> {
                            Object obj = view.getTag();
                            if (obj == null) {
                                return;
                            }
                            String tag = obj.toString();
                            hideSoftKeyboard();
                            amountTv.requestFocus();
                            String current = amountTv.getText() != null ? amountTv.getText().toString() : "";
                            // Tag "c" clears the amount, "d" deletes the last character, and
                            // "submit" starts the request; other tags do nothing.
                            if ("c".equals(tag)) {
                                amountTv.setText("");
                            } else if ("d".equals(tag)) {
                                if (!current.isEmpty()) {
                                    amountTv.setText(current.substring(0, current.length() - 1));
                                }
                            } else if ("submit".equals(tag)) {
                                submit();
                            }
                        });
                    }
                }
            }
        } catch (Exception e) {
            Log.e("PaidOut", "initKey failed", e);
        }
    }

    /**
     * Validates the category and amount, then posts the paid-out record. The popup stays open on
     * any validation or server failure so the user can correct the form and retry.
     */
    private void submit() {
        if (submitting || Utilis.isFastClick()) {
            return;
        }
        if (selectedCategory == null) {
            Toast.makeText(context, R.string.paid_out_category_required, Toast.LENGTH_LONG).show();
            return;
        }
        String amountStr = amountTv.getText() != null ? amountTv.getText().toString().trim() : "";
        // A trailing point such as "12." is rejected before parsing, as are empty, zero and
        // negative values and any text Double cannot parse.
        if (TextUtils.isEmpty(amountStr) || amountStr.endsWith(".")) {
            Toast.makeText(context, R.string.paid_out_amount_required, Toast.LENGTH_LONG).show();
            return;
        }
        double amountValue;
        try {
            amountValue = Double.parseDouble(amountStr);
            if (amountValue <= 0) {
                Toast.makeText(context, R.string.paid_out_amount_required, Toast.LENGTH_LONG).show();
                return;
            }
            // The amount is re-formatted with Locale.US to two decimals so the sent and printed
            // value always uses "." (e.g. "5" becomes "5.00" and "12.3" becomes "12.30"), whatever
            // the keypad scale.
            amountStr = String.format(Locale.US, "%.2f", amountValue);
        } catch (Exception e) {
            Toast.makeText(context, R.string.paid_out_amount_required, Toast.LENGTH_LONG).show();
            return;
        }
        String remark = remarkEt.getText() != null ? remarkEt.getText().toString().trim() : "";
        submitting = true;
        Map<String, String> map = new HashMap<>();
        map.put("shop_id", "" + UserUtils.getInstance().getShopDataBean().getData().get(0).getShopuid());
        map.put("category_id", String.valueOf(selectedCategory.id));
        map.put("amount", amountStr);
        map.put("remark", remark);
        // The category name and amount are captured now so the slip and confirmation use the
        // submitted values even if the selection changes later.
        String categoryName = selectedCategory.name;
        final String finalAmount = amountStr;
        OkHttpUtil.postFormAsync(POSApiSerview.POS_URL + "Supermarket/paidOut", map, context,
                new OkHttpUtil.OkHttpCallback() {
                    @Override
                    public void onSuccess(String result) {
                        context.runOnUiThread(() -> {
                            submitting = false;
                            try {
                                JSONObject json = new JSONObject(result);
                                if (!ApiMessageUtils.isPosApiSuccess(json)) {
                                    String msg = json.optString("msg", context.getString(R.string.paid_out_failed));
                                    new DeleteShopPopupWindow(context, msg, true).show();
                                    return;
                                }
                                // The drawer is opened and the slip printed only after the server
                                // confirms success; a missing operator nickname is tolerated and
                                // printed as an empty string.
                                MyPrinterHelper.getInstance().asyncOpenMoneyBox(context);
                                String operator = "";
                                try {
                                    operator = UserUtils.getInstance().getLoginBase().getData().getUserinfo().getNickname();
                                } catch (Exception ignored) {
                                }
                                MyPrinterHelper.getInstance().asyncPrintPaidOut(context,
                                        categoryName, finalAmount, remark, operator);
                                // dismiss() runs before the confirmation popup is shown, so the
                                // confirmation is not left behind the closed form.
                                dismiss();
                                String tip = context.getString(R.string.paid_out_success_detail, categoryName, finalAmount);
                                new DeleteShopPopupWindow(context, tip).show();
                            } catch (Exception e) {
                                Log.e("PaidOut", "submit parse failed", e);
                                new DeleteShopPopupWindow(context, context.getString(R.string.paid_out_failed), true).show();
                            }
                        });
                    }

                    @Override
                    public void onFailure(IOException e) {
                        context.runOnUiThread(() -> {
                            submitting = false;
                            new DeleteShopPopupWindow(context, context.getString(R.string.paid_out_failed), true).show();
                        });
                    }
                });
    }

    /**
     * Holds a category's server id, sent as category_id, and the name shown in the picker and on
     * the slip.
     */
    private static class CategoryItem {
        long id;
        String name;

        CategoryItem(long id, String name) {
            this.id = id;
            this.name = name;
        }
    }
}
