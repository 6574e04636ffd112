/*
 * Shows the cashier's payment totals by payment method for the current shop and offers to print
 * them as a shift-handover slip. The constructor starts loading immediately, and the refresh
 * button repeats the same request. A successful reply is parsed into a RelieveShiftPrintBean that
 * fills the time-range label, one adapter row per payment type and a grand total. The same bean is
 * kept for the print button.
 */
package com.lanvavia.uhmcs.popupwindow;

import android.app.Activity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.lanvavia.uhmcs.R;
import com.lanvavia.uhmcs.bean.RelieveShiftPrintBean;
import com.lanvavia.uhmcs.http.OkHttpUtil;
import com.lanvavia.uhmcs.http.POSApiSerview;
import com.lanvavia.uhmcs.utils.ApiMessageUtils;
import com.lanvavia.uhmcs.utils.MyPrinterHelper;
import com.lanvavia.uhmcs.utils.UserUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/** 交班按支付方式合计 */
public class PayMethodSummaryPopupWindow {

    private final Activity context;
    private final PopupWindow popupWindow;
    private final TextView rangeTv;
    private final TextView totalTv;
    private final PayRowAdapter adapter;
    /**
     * Set on every successful reply and never cleared. A later failed refresh leaves the earlier
     * bean in place, and it stays null until a successful reply has been parsed.
     */
    private RelieveShiftPrintBean lastPrintBean;

    public PayMethodSummaryPopupWindow(Activity act) {
        this.context = act;
        View view = LayoutInflater.from(act).inflate(R.layout.popupwindow_pay_method_summary, null);
        com.lanvavia.uhmcs.utils.DialogFitHelper.fitPopupRoot(view);
        popupWindow = new PopupWindow(view,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        view.setBackgroundColor(act.getColor(R.color.black60));
        // Outside touches are allowed to dismiss here, unlike the full-screen backdrop click
        // handled below, which also dismisses.
        popupWindow.setOutsideTouchable(true);

        rangeTv = view.findViewById(R.id.range_tv);
        totalTv = view.findViewById(R.id.total_tv);
        RecyclerView rv = view.findViewById(R.id.pay_list_rv);
        rv.setLayoutManager(new LinearLayoutManager(act));
        adapter = new PayRowAdapter();
        rv.setAdapter(adapter);

        view.findViewById(R.id.all_view).setOnClickListener(v -> popupWindow.dismiss());
        // A no-op listener makes the card clickable, so taps on the card are consumed there
        // instead of reaching the backdrop and closing the popup.
        view.findViewById(R.id.summary_card).setOnClickListener(x -> { });

        view.findViewById(R.id.close_btn).setOnClickListener(x -> popupWindow.dismiss());
        view.findViewById(R.id.refresh_btn).setOnClickListener(x -> loadSummary());
        view.findViewById(R.id.print_btn).setOnClickListener(x -> {
            // Printing is ignored until a successful response has produced a bean.
            if (lastPrintBean != null) {
                MyPrinterHelper.getInstance().asyncPrintRelieveShift(act, lastPrintBean);
            }
        });

        rangeTv.setText(act.getString(R.string.pay_method_summary_loading));
        loadSummary();
    }

    public void show() {
        View parentView = context.getWindow().getDecorView();
        popupWindow.showAtLocation(parentView, Gravity.NO_GRAVITY, 0, 0);
    }

    private void loadSummary() {
        Map<String, String> map = new HashMap<>();
        // The request identifies the shop by the first cached shop's shopuid plus a fixed
        // machine_number field.
        map.put("shop_id", "" + UserUtils.getInstance().getShopDataBean().getData().get(0).getShopuid());
        map.put("machine_number", "001");

        OkHttpUtil.postFormAsync(POSApiSerview.POS_URL + "Supermarket/shiftDaySummary", map,
                context, new OkHttpUtil.OkHttpCallback() {
                    @Override
                    public void onSuccess(String result) {
                        context.runOnUiThread(() -> {
                            try {
                                JSONObject json = new JSONObject(result);
                                // On a non-success status the localized server message replaces
                                // the range text and the rows are cleared; the total label keeps
                                // its previous text.
                                if (!ApiMessageUtils.isPosApiSuccess(json)) {
                                    String msg = ApiMessageUtils.localize(context, json.optString("msg"));
                                    rangeTv.setText(msg);
                                    adapter.setNewData(new ArrayList<>());
                                    return;
                                }
                                com.google.gson.Gson gson = new com.google.gson.Gson();
                                // The whole response string, not only its data field, is mapped
                                // onto the bean, and it is stored before the null-data check
                                // below.
                                lastPrintBean = gson.fromJson(result, RelieveShiftPrintBean.class);
                                RelieveShiftPrintBean.DataBean data = lastPrintBean.getData();
                                if (data == null) {
                                    rangeTv.setText(context.getString(R.string.pay_method_summary_empty));
                                    return;
                                }
                                // Login and end times are converted to strings for
                                // formatCheckoutTime, with "" as its fallback argument.
                                long start = data.getLogintime();
                                long end = data.getEndtime();
                                rangeTv.setText(context.getString(R.string.pay_method_summary_range,
                                        com.lanvavia.uhmcs.utils.DisplayDateUtils.formatCheckoutTime(String.valueOf(start), ""),
                                        com.lanvavia.uhmcs.utils.DisplayDateUtils.formatCheckoutTime(String.valueOf(end), "")));

                                List<PayRow> rows = new ArrayList<>();
                                // BigDecimal keeps the sum exact, so "10.50" + "2.25" totals 12.75
                                // without binary floating-point error.
                                BigDecimal sum = BigDecimal.ZERO;
                                if (data.getTotal() != null) {
                                    for (RelieveShiftPrintBean.DataBean.TotalBean t : data.getTotal()) {
                                        // Null entries and entries with an empty total produce no
                                        // row and add nothing to the sum.
                                        if (t == null || TextUtils.isEmpty(t.getTotal())) {
                                            continue;
                                        }
                                        PayRow row = new PayRow();
                                        row.label = com.lanvavia.uhmcs.utils.PayTypeLabelUtils.paymentLogLabel(
                                                context, t.getPay_type(), null);
                                        row.amount = t.getTotal();
                                        rows.add(row);
                                        // A total that BigDecimal cannot parse still gets a row,
                                        // but is left out of the sum, so the grand total can be
                                        // less than the visible rows suggest.
                                        try {
                                            sum = sum.add(new BigDecimal(t.getTotal()));
                                        } catch (Throwable ignored) {
                                        }
                                    }
                                }
                                adapter.setNewData(rows);
                                totalTv.setText(context.getString(R.string.pay_method_summary_total,
                                        com.lanvavia.uhmcs.utils.CurrencyUtils.format(sum)));
                            } catch (Exception e) {
                                android.util.Log.e("PayMethodSummary", "parse failed", e);
                                rangeTv.setText(context.getString(R.string.pay_method_summary_empty));
                            }
                        });
                    }

                    @Override
                    public void onFailure(IOException e) {
                        context.runOnUiThread(() -> rangeTv.setText(context.getString(R.string.pay_method_summary_failed)));
                    }
                });
    }

    /**
     * One displayed line: a payment-type label and the raw amount string from the server.
     */
    private static class PayRow {
        String label;
        String amount;
    }

    /**
     * Binds each PayRow into item_pay_method_summary_row, formatting the amount through
     * CurrencyUtils when the row is drawn rather than when it is stored.
     */
    private static class PayRowAdapter extends BaseQuickAdapter<PayRow, BaseViewHolder> {
        PayRowAdapter() {
            super(R.layout.item_pay_method_summary_row, new ArrayList<>());
        }

        @Override
        protected void convert(BaseViewHolder helper, PayRow item) {
            helper.setText(R.id.pay_label_tv, item.label);
            helper.setText(R.id.pay_amount_tv, com.lanvavia.uhmcs.utils.CurrencyUtils.format(item.amount));
        }
    }
}
