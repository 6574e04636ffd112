/*
 * Manages the shop's payment accounts. The list loads on open, add and edit open
 * AddPaymentPopupWindow with loadPayments as its callback, and delete asks for confirmation first.
 * Both the list and the delete request go through post, which tells them apart by path and turns a
 * successful delete into a fresh list load.
 */
package com.lanvavia.uhmcs.popupwindow;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.lanvavia.uhmcs.R;
import com.lanvavia.uhmcs.adapter.PaymentListAdapter;
import com.lanvavia.uhmcs.bean.PaymentBean;

import java.util.HashMap;
import java.util.Map;

/**
 * 商户收款账户：列表、新增 / 编辑（popupwindow_add_payment）、确认后删除。
 */
public class PaymentListPopupWindow extends FullScreenPopupWindow {

    private final PaymentListAdapter adapter = new PaymentListAdapter();

    public PaymentListPopupWindow(Activity context) {
        super(context, R.layout.popupwindow_payment_list);
        View view = popupWindow.getContentView();
        RecyclerView rv = view.findViewById(R.id.recyclerView);
        rv.setLayoutManager(new LinearLayoutManager(context));
        rv.setAdapter(adapter);
        adapter.setOnItemChildClickListener((a, v, position) -> {
            PaymentBean.DataBean item = adapter.getItem(position);
            if (v.getId() == R.id.edit_btn) {
                // Editing passes the row item, while the add button below passes null to the same
                // form.
                new AddPaymentPopupWindow(context, item, this::loadPayments).show();
            } else if (v.getId() == R.id.delete_btn) {
                // Giving a listener shows the cancel button; the listener's message argument is
                // not needed, only the row's id is sent.
                new DeleteShopPopupWindow(context, context.getString(R.string.confirm_delete),
                        name -> post("Supermarket/deletePayment", idParams(item))).show();
            }
        });
        view.findViewById(R.id.add_payment_btn).setOnClickListener(v ->
                new AddPaymentPopupWindow(context, null, this::loadPayments).show());
        view.findViewById(R.id.guanbi_btn).setOnClickListener(v -> popupWindow.dismiss());
        loadPayments();
    }

    private Map<String, String> idParams(PaymentBean.DataBean item) {
        Map<String, String> map = new HashMap<>();
        map.put("id", String.valueOf(item.getId()));
        return map;
    }

    private void loadPayments() {
        post("Supermarket/paymentList", new HashMap<>());
    }

    /** 列表与删除都回到最新的列表：删除成功后再取一次。 */
    private void post(String path, Map<String, String> map) {
        DeleteShopPopupWindow.postShopForm(context, path, map, json -> {
            // Only a path ending in paymentList is parsed as PaymentBean; any other path is
            // treated like a delete and triggers a reload.
            if (path.endsWith("paymentList")) {
                adapter.setNewData(new Gson().fromJson(json.toString(), PaymentBean.class).getData());
            } else {
                loadPayments();
            }
        }, null);
    }
}
