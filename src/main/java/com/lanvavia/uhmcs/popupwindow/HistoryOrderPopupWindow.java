/*
 * Lists the shop's orders for a date range and lets each row reprint its receipt, refund or
 * inspect its payments, or view its goods. The range starts as today for both ends and is changed
 * through TimePopupWindow. Every change goes through loadOrders, which is also passed to the
 * payment popups as their refresh callback, so a completed refund reloads the list.
 */
package com.lanvavia.uhmcs.popupwindow;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanvavia.uhmcs.R;
import com.lanvavia.uhmcs.adapter.HistoryOrderAdapter;
import com.lanvavia.uhmcs.bean.CheckoutBean;
import com.lanvavia.uhmcs.bean.LastOrderBean;
import com.lanvavia.uhmcs.utils.DisplayDateUtils;
import com.lanvavia.uhmcs.utils.MyPrinterHelper;
import com.lanvavia.uhmcs.utils.NetsRefundFlow;
import com.lanvavia.uhmcs.utils.PosApiJsonUtils;
import com.lanvavia.uhmcs.utils.ReceiptCommandUtils;
import com.lanvavia.uhmcs.utils.YeahPayCloudRefundFlow;
import com.lanvavia.uhmcs.utils.YeahPayRefundFlow;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 历史账单：按日期范围取 Supermarket/orderList；行内可重打小票、查看支付信息（或直接发起该单唯一一笔终端支付的退款）、查看商品。
 */
public class HistoryOrderPopupWindow extends FullScreenPopupWindow {

    private final TextView starttimeTv;
    private final TextView endtimeTv;
    private final HistoryOrderAdapter adapter = new HistoryOrderAdapter();
    /**
     * Both dates are kept in the API format; the text views show them converted for display.
     */
    private String starttime;
    private String endtime;

    public HistoryOrderPopupWindow(Activity context) {
        super(context, R.layout.popupwindow_history_order);
        View view = popupWindow.getContentView();

        starttimeTv = view.findViewById(R.id.starttime_tv);
        endtimeTv = view.findViewById(R.id.endtime_tv);
        RecyclerView rv = view.findViewById(R.id.order_rv);
        rv.setLayoutManager(new LinearLayoutManager(context));
        rv.setAdapter(adapter);
        // Child clicks are routed by view id, so one listener serves the print, payment and goods
        // buttons of every row.
        adapter.setOnItemChildClickListener((a, v, position) -> onChildClick(v.getId(), adapter.getItem(position)));

        view.findViewById(R.id.guanbi_btn).setOnClickListener(v -> popupWindow.dismiss());
        // The time picker replaces both ends at once and reloads immediately.
        view.findViewById(R.id.time_btn).setOnClickListener(v -> new TimePopupWindow(context, (start, end) -> {
            starttime = start;
            endtime = end;
            loadOrders();
        }).show());

        starttime = DisplayDateUtils.todayApiDate();
        endtime = starttime;
        loadOrders();
    }

    private void onChildClick(int id, LastOrderBean order) {
        if (order == null) {
            return;
        }
        if (id == R.id.daying_tv) {
            reprint(order);
        } else if (id == R.id.zhifuxinxi_btn) {
            // 行上显示的终端退款动作（该单唯一一笔 NETS / YeahPay / 云支付）直接发起，其余打开支付信息
            LastOrderBean.PaymentlogBean single = NetsRefundFlow.findSingleRefundableNetsPayment(order);
            if (single == null) {
                single = YeahPayRefundFlow.findSingleRefundableYeahPayPayment(order);
            }
            if (single == null) {
                single = YeahPayCloudRefundFlow.findSingleRefundableCloudPayment(order);
            }
            if (single != null) {
                PaymentPopupWindow.refund(context, order, single, this::loadOrders);
            } else {
                new PaymentPopupWindow(context, order, this::loadOrders).show();
            }
        } else if (id == R.id.gouwuxinxi_tv && order.getXf_type() != 2) {
            // 复用的行上充值单也可能带着这个点击，充值单没有商品
            new OrderShopPopupWindow(context, order.getOrder_item()).show();
        }
    }

    private void loadOrders() {
        starttimeTv.setText(DisplayDateUtils.apiDateToDisplay(starttime));
        endtimeTv.setText(DisplayDateUtils.apiDateToDisplay(endtime));
        Map<String, String> map = new HashMap<>();
        map.put("starttime", starttime);
        map.put("endtime", endtime);
        // The request always asks for page 1 with strip 200, so this window never fetches a second
        // page of the range.
        map.put("page", "1");
        map.put("strip", "200");
        // A null onOther means a failed reply is shown in a message popup by postShopForm, and the
        // list keeps its previous rows.
        DeleteShopPopupWindow.postShopForm(context, "Supermarket/orderList", map, root -> {
            try {
                // Only the data list inside the reply envelope is converted to beans; a JSON error
                // is logged and leaves the list unchanged.
                List<LastOrderBean> orders = new Gson().fromJson(
                        PosApiJsonUtils.listFromEnvelope(root, "data").toString(),
                        new TypeToken<ArrayList<LastOrderBean>>() { }.getType());
                adapter.setNewData(orders);
            } catch (JSONException e) {
                Log.e("HistoryOrder", "parse order list failed", e);
            }
        }, null);
    }

    /** 按结账小票的格式重打这一单。 */
    private void reprint(LastOrderBean order) {
        // Copies the stored order's totals into a CheckoutBean and serialises its goods back to
        // JSON for the goodsjson field.
        CheckoutBean bean = new CheckoutBean();
        bean.setOrder_sn(order.getOrder_sn());
        bean.setPay_type(order.getPay_type());
        bean.setPay_time(String.valueOf(order.getPaytime()));
        bean.setPay_fee(order.getPay_fee());
        bean.setTotal_fee(order.getTotal_fee());
        bean.setTotal_amount(order.getTotal_amount());
        bean.setDiscount_fee(order.getDiscount_fee());
        bean.setCoupon_fee(order.getCoupon_fee());
        bean.setMember_phone(order.getPhone());
        bean.setQueue_no(order.getQueue_no());
        bean.setGoodsjson(new Gson().toJson(order.getOrder_item()));
        // Cash and change default to 0 for orders with no cash payment; if several cash logs exist
        // the loop keeps the last, e.g. cash 10 with change 2 followed by cash 20 with change 5
        // prints 20 and 5.
        String cash = "0";
        String change = "0";
        if (order.resolvedPaymentLogs() != null) {
            for (LastOrderBean.PaymentlogBean log : order.resolvedPaymentLogs()) {
                if ("cash".equalsIgnoreCase(log.getPay_type())) {
                    cash = log.getFace_amount();
                    change = log.getChange_amount();
                }
            }
        }
        byte[] data = ReceiptCommandUtils.getReceiptCommands(context, bean, order.getOrder_sn(),
                order.getPay_fee(), order.getDiscount_fee(), order.getCoupon_fee(), cash, change, "0");
        // Nothing is sent to the printer when the receipt builder returns null or an empty array.
        if (data != null && data.length > 0) {
            MyPrinterHelper.getInstance().printCommand(context, data);
        }
    }
}
