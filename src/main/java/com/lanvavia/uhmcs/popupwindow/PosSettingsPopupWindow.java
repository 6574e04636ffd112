package com.lanvavia.uhmcs.popupwindow;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanvavia.uhmcs.R;
import com.lanvavia.uhmcs.bean.LastOrderBean;
import com.lanvavia.uhmcs.http.OkHttpUtil;
import com.lanvavia.uhmcs.http.POSApiSerview;
import com.lanvavia.uhmcs.utils.ApiMessageUtils;
import com.lanvavia.uhmcs.utils.DisplayDateUtils;
import com.lanvavia.uhmcs.utils.NestedDimPopup;
import com.lanvavia.uhmcs.utils.NetsPosOperations;
import com.lanvavia.uhmcs.utils.NetsPosService;
import com.lanvavia.uhmcs.utils.NetsRefundFlow;
import com.lanvavia.uhmcs.utils.PosApiJsonUtils;
import com.lanvavia.uhmcs.utils.UserUtils;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * POS 终端设置：NETS 页签（ECR 地址、端口、模拟模式；冲正/退款、按 STAN 作废、最近成交、手工补单）与 YeahPay 页签。
 */
public class PosSettingsPopupWindow {

    private PosSettingsPopupWindow() {
    }

    public static void show(Activity activity) {
        NestedDimPopup.show(activity, R.layout.dialog_pos_settings, (contentView, popupWindow) -> {
            View tabNets = contentView.findViewById(R.id.tab_nets);
            View tabYeahPay = contentView.findViewById(R.id.tab_yeahpay);
            View.OnClickListener tabs = v -> {
                tabNets.setSelected(v == tabNets);
                tabYeahPay.setSelected(v == tabYeahPay);
                contentView.findViewById(R.id.panel_nets).setVisibility(v == tabNets ? View.VISIBLE : View.GONE);
                contentView.findViewById(R.id.panel_yeahpay).setVisibility(v == tabYeahPay ? View.VISIBLE : View.GONE);
            };
            tabNets.setOnClickListener(tabs);
            tabYeahPay.setOnClickListener(tabs);
            tabs.onClick(tabNets);
            contentView.findViewById(R.id.btn_close).setOnClickListener(v -> NestedDimPopup.dismiss(popupWindow));
            bindNets(activity, contentView);
        });
    }

    private static void bindNets(Activity activity, View view) {
        UserUtils user = UserUtils.getInstance();
        EditText etIp = view.findViewById(R.id.et_pos_ip);
        EditText etPort = view.findViewById(R.id.et_pos_port);
        CheckBox cbMock = view.findViewById(R.id.cb_ecr_mock);
        TextView tvStatus = view.findViewById(R.id.tv_pos_status_text);
        etIp.setText(user.getEcrIp());
        etPort.setText(user.getEcrPort() > 0 ? String.valueOf(user.getEcrPort()) : "");
        cbMock.setChecked(user.isEcrMockMode());
        showNetsStatus(activity, tvStatus);
        view.findViewById(R.id.btn_pos_save).setOnClickListener(v -> {
            String port = etPort.getText().toString().trim();
            // 端口不是 1-5 位数字时存 0，即"未配置"
            user.setEcrConfig(activity, etIp.getText().toString().trim(),
                    port.matches("\\d{1,5}") ? Integer.parseInt(port) : 0, cbMock.isChecked());
            showNetsStatus(activity, tvStatus);
        });

        view.findViewById(R.id.nets_void_btn).setOnClickListener(v ->
                NetsRefundFlow.startTerminalMenu(activity, new NetsRefundFlow.OnEcrFinished() {
                    @Override
                    public void onSuccess(NetsPosOperations.ReversalRequest request, String password) {
                        showResult(activity, activity.getString(
                                request.type == NetsPosOperations.ReversalType.NETSCC_VOID ? R.string.nets_cc_void_success
                                        : request.type == NetsPosOperations.ReversalType.NETSCC_REFUND
                                        ? R.string.nets_cc_refund_success : R.string.nets_void_success));
                    }

                    @Override
                    public void onFailed(String message) {
                        showResult(activity, message);
                    }
                }));
        view.findViewById(R.id.btn_q_void).setOnClickListener(v -> NetsVoidInputPopupWindow.show(activity, "", stan -> {
            PopupWindow loading = NestedDimPopup.showLoading(activity, activity.getString(R.string.nets_void_processing));
            new NetsPosService().voidByStan(activity, stan, null, (success, message, response) -> {
                NestedDimPopup.dismiss(loading);
                showResult(activity, message);
            });
        }));
        view.findViewById(R.id.nets_last_order_btn).setOnClickListener(v -> queryLastApproved(activity));
        view.findViewById(R.id.nets_manual_order_btn).setOnClickListener(v -> NetsManualOrderPopupWindow.show(activity, null));
    }

    private static void showNetsStatus(Activity activity, TextView tvStatus) {
        UserUtils user = UserUtils.getInstance();
        tvStatus.setText(user.isEcrMockMode() ? R.string.nets_ecr_mock_enabled
                : TextUtils.isEmpty(user.getEcrIp()) || user.getEcrPort() <= 0 ? R.string.nets_ecr_not_configured
                : R.string.nets_ready);
    }

    private static void showResult(Activity activity, String message) {
        new DeleteShopPopupWindow(activity, message, true).show();
    }

    /** FC 56, then the last 7 days of orders, so that a transaction that already has its order is not supplemented again. */
    private static void queryLastApproved(Activity activity) {
        PopupWindow loading = NestedDimPopup.showLoading(activity, activity.getString(R.string.nets_last_order_querying));
        new NetsPosService().getLastApproved(activity, (success, message, txn, response) -> {
            if (!success) {
                NestedDimPopup.dismiss(loading);
                showResult(activity, message);
                return;
            }
            Map<String, String> form = new HashMap<>();
            try {
                form.put("shop_id", UserUtils.getInstance().getShopDataBean().getData().get(0).getShopuid());
            } catch (Exception ignored) {
            }
            Calendar from = Calendar.getInstance();
            from.add(Calendar.DATE, -7);
            form.put("starttime", DisplayDateUtils.apiDateFormat().format(from.getTime()));
            form.put("endtime", DisplayDateUtils.todayApiDate());
            form.put("page", "1");
            form.put("strip", "200");
            OkHttpUtil.postFormAsync(POSApiSerview.POS_URL + "Supermarket/orderList", form, new OkHttpUtil.OkHttpCallback() {
                @Override
                public void onSuccess(String responseData) {
                    List<LastOrderBean> orders = parseOrders(responseData);
                    activity.runOnUiThread(() -> {
                        NestedDimPopup.dismiss(loading);
                        if (orders == null) {
                            showResult(activity, activity.getString(R.string.network_error_retry));
                            return;
                        }
                        NetsLastOrderPopupWindow.show(activity, txn,
                                NetsLastOrderPopupWindow.findMatchingOrderSn(orders, txn), null);
                    });
                }

                @Override
                public void onFailure(IOException e) {
                    activity.runOnUiThread(() -> {
                        NestedDimPopup.dismiss(loading);
                        showResult(activity, activity.getString(R.string.network_error_retry));
                    });
                }
            });
        });
    }

    /** The orders of a successful orderList reply, else null. */
    private static List<LastOrderBean> parseOrders(String body) {
        try {
            JSONObject root = new JSONObject(body);
            if (!ApiMessageUtils.isPosApiSuccess(root)) {
                return null;
            }
            return new Gson().fromJson(PosApiJsonUtils.listFromEnvelope(root, "data").toString(),
                    new TypeToken<List<LastOrderBean>>() {
                    }.getType());
        } catch (Exception e) {
            return null;
        }
    }
}
