/*
 * Shows a dimmed full-screen popup with an on-screen keypad for typing a price, and turns a valid
 * price into a temporary product. The constructor inflates the layout, wires the keys through
 * initKey and puts the next temporary title in the hint. show refreshes that hint and attaches the
 * window to the activity's decor view. The submit key runs submit, which checks the text, has
 * TempProductHelper build the product, passes it to the listener and closes the window.
 */
package com.lanvavia.uhmcs.popupwindow;

import android.app.Activity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lanvavia.uhmcs.R;
import com.lanvavia.uhmcs.bean.GrouponGoodsBean;
import com.lanvavia.uhmcs.utils.DialogFitHelper;
import com.lanvavia.uhmcs.utils.TempProductHelper;
import com.lanvavia.uhmcs.utils.Utilis;
import com.lanvavia.uhmcs.view.CustomInputTextView;

public class AddTempProductPopupWindow {

    private final Activity context;
    private final View popupView;
    private final PopupWindow popupWindow;
    private final CustomInputTextView shop_pice_et;
    private final TextView hint_tv;
    private final PopupWindowOnClickListener.AddNoCodeOnClickListener listener;

    public AddTempProductPopupWindow(Activity context, PopupWindowOnClickListener.AddNoCodeOnClickListener listener) {
        this.context = context;
        this.listener = listener;
        popupView = LayoutInflater.from(context).inflate(R.layout.popupwindow_add_no_code, null);

        DialogFitHelper.fitPopupRoot(popupView);
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupView.setBackgroundColor(context.getColor(R.color.black60));
        popupWindow.setOutsideTouchable(true);

        // Posted so it runs after the first layout pass, when popupView has a measured width and
        // height; before that both read 0.
        popupView.post(() -> {
            DisplayMetrics dm = new DisplayMetrics();
            context.getWindowManager().getDefaultDisplay().getMetrics(dm);
            int x = (dm.widthPixels - popupView.getWidth()) / 2;
            int y = (dm.heightPixels - popupView.getHeight()) / 2;
            popupWindow.update(x, y, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        });

        popupView.findViewById(R.id.guanbi_btn).setOnClickListener(v -> popupWindow.dismiss());
        shop_pice_et = popupView.findViewById(R.id.shop_pice_et);
        hint_tv = popupView.findViewById(R.id.hint_tv);
        refreshHint();
        // Focus is requested 100 ms later rather than during construction.
        shop_pice_et.postDelayed(() -> shop_pice_et.requestFocus(), 100);

        initKey();
        popupView.findViewById(R.id.all_view).setOnClickListener(v -> popupWindow.dismiss());
    }

    /**
     * The hint is the temp_product string, two spaces, then whatever
     * TempProductHelper.peekNextTitle returns.
     */
    private void refreshHint() {
        String nextNum = TempProductHelper.peekNextTitle(context);
        hint_tv.setText(context.getString(R.string.temp_product) + "  " + nextNum);
    }

    public void show() {
        // Re-read on every show, so a reused window does not keep the title it got at
        // construction.
        refreshHint();
        View rootView = context.getWindow().getDecorView();
        popupWindow.showAtLocation(rootView, Gravity.NO_GRAVITY, 0, 0);
    }

    /**
     * Expects llkeyArea child 0 to be a LinearLayout of row LinearLayouts holding digit keys, and
     * child 1 a LinearLayout of command keys; each key's tag is its value. Any other shape throws
     * ClassCastException, which is logged and leaves later keys unbound.
     */
    private void initKey() {
        try {
            LinearLayout keyArea = popupView.findViewById(R.id.llkeyArea);
            for (int i = 0; i < keyArea.getChildCount(); i++) {
                if (i == 0) {
                    LinearLayout ll = (LinearLayout) keyArea.getChildAt(0);
                    for (int j = 0; j < ll.getChildCount(); j++) {
                        LinearLayout lx = (LinearLayout) ll.getChildAt(j);
                        for (int k = 0; k < lx.getChildCount(); k++) {
                            View view = lx.getChildAt(k);
                            // Appends the tag, e.g. "12" plus a key tagged "5" gives "125"; the
                            // format is not checked until submit.
                            view.setOnClickListener(v -> shop_pice_et.setText(shop_pice_et.getText().toString() + v.getTag().toString()));
                        }
                    }
                }
                if (i == 1) {
                    LinearLayout ll = (LinearLayout) keyArea.getChildAt(1);
                    for (int j = 0; j < ll.getChildCount(); j++) {
                        View lx = ll.getChildAt(j);
                        lx.setOnClickListener(v -> {
                            String keyVal = v.getTag().toString();
                            // "c" clears, "d" drops the last character (nothing on empty text),
                            // "submit" submits; any other tag does nothing.
                            if ("c".equals(keyVal)) {
                                shop_pice_et.setText("");
                            } else if ("d".equals(keyVal)) {
                                String text = shop_pice_et.getText().toString();
                                if (!text.isEmpty()) {
                                    shop_pice_et.setText(text.substring(0, text.length() - 1));
                                }
                            } else if ("submit".equals(keyVal)) {
                                submit();
                            }
                        });
                    }
                }
            }
        } catch (Exception e) {
            Log.i("AddTempProduct", e.getMessage() + "");
        }
    }
    /**
     * Digits, then optionally one dot and more digits: "12", "12." and "12.50" pass; ".5" and
     * "1,5" fail.
     */
    private boolean isValidNumber(String value) {
        if (TextUtils.isEmpty(value)) return false;
        if (!value.matches("^\\d+(\\.\\d*)?$")) return false;
        int dotCount = value.length() - value.replace(".", "").length();
        return dotCount <= 1;
    }

    private void submit() {
        if (Utilis.isFastClick()) return;
        String price = shop_pice_et.getText().toString().trim();
        if (TextUtils.isEmpty(price)) {
            new DeleteShopPopupWindow(context, context.getString(R.string.Enter_item_price)).show();
            return;
        }
        if (!isValidNumber(price)) {
            new DeleteShopPopupWindow(context, context.getString(R.string.Please_input_in_correct_price_format)).show();
            return;
        }
        // Dropping the dot first makes "0." become "0" and be rejected below, and stores "12." as
        // "12".
        if (price.endsWith(".")) price = price.substring(0, price.length() - 1);
        // All-zero prices such as "000" or "0.00" get the empty-price message; "0.50" does not
        // match and is accepted.
        if (TextUtils.isEmpty(price) || "0".equals(price) || price.matches("^0+(\\.0*)?$")) {
            new DeleteShopPopupWindow(context, context.getString(R.string.Enter_item_price)).show();
            return;
        }
        // The product reaches the listener before dismissal; with a null listener the window just
        // closes.
        GrouponGoodsBean.GrouponGoodsModel temp = TempProductHelper.create(context, price);
        if (listener != null) {
            listener.onClick(temp);
        }
        popupWindow.dismiss();
    }
}
