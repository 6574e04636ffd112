/*
 * Lists the payments of one order and refunds a chosen one through the flow its pay type needs:
 * NETS terminal, YeahPay terminal, YeahPay cloud, or a refund password for all other types. Every
 * route ends in recordRefund, which posts the refund to the backend and runs onRefunded only on a
 * success reply. The static refund is also called directly from the order history for an order's
 * single terminal payment, bypassing this list.
 */
package com.lanvavia.uhmcs.popupwindow;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvavia.uhmcs.R;
import com.lanvavia.uhmcs.adapter.PaymentAdapter;
import com.lanvavia.uhmcs.bean.LastOrderBean;
import com.lanvavia.uhmcs.http.OkHttpUtil;
import com.lanvavia.uhmcs.http.POSApiSerview;
import com.lanvavia.uhmcs.utils.ApiMessageUtils;
import com.lanvavia.uhmcs.utils.CheckoutPaymentSupport;
import com.lanvavia.uhmcs.utils.NetsPosOperations;
import com.lanvavia.uhmcs.utils.NetsRefundFlow;
import com.lanvavia.uhmcs.utils.UserUtils;
import com.lanvavia.uhmcs.utils.YeahPayCloudRefundFlow;
import com.lanvavia.uhmcs.utils.YeahPayRefundFlow;

import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 一单的支付信息：每笔支付一行，行上按支付方式退款（NETS / YeahPay 走终端流程，其余凭退款密码），
 * 退款成功后连同退款金额记到后台。
 */
public class PaymentPopupWindow extends FullScreenPopupWindow {

    public PaymentPopupWindow(Activity context, LastOrderBean order, Runnable onRefunded) {
        super(context, R.layout.popupwindow_payment);
        View view = popupWindow.getContentView();
        RecyclerView rv = view.findViewById(R.id.payment_rv);
        rv.setLayoutManager(new LinearLayoutManager(context));
        PaymentAdapter adapter = new PaymentAdapter(context);
        rv.setAdapter(adapter);
        ArrayList<LastOrderBean.PaymentlogBean> logs = order.resolvedPaymentLogs();
        if (logs == null || logs.isEmpty()) {
            // 没有支付记录的单按整单一笔显示
            LastOrderBean.PaymentlogBean whole = new LastOrderBean.PaymentlogBean();
            // refund reads the pay type, the applied fee or received money, and the transaction id
            // from a row; the synthetic row supplies all but the applied fee, so its received
            // money becomes the refund amount.
            whole.setOrder_sn(order.getOrder_sn());
            whole.setPay_type(order.getPay_type());
            whole.setTransaction_id(order.getTransaction_id());
            whole.setReceivedmoney(order.getPay_fee());
            whole.setOrder_status(order.getRefund_type() == 2 ? 4 : 0);
            logs = new ArrayList<>();
            logs.add(whole);
        }
        adapter.setNewData(logs);
        // A recorded refund closes this list and then runs the caller's callback, such as the
        // history reload.
        adapter.setOnItemChildClickListener((a, v, position) -> refund(context, order, adapter.getItem(position), () -> {
            popupWindow.dismiss();
            onRefunded.run();
        }));
        view.findViewById(R.id.guanbi_btn).setOnClickListener(v -> popupWindow.dismiss());
    }

    /** 按支付方式退这一笔；成功后记到后台，再回调 onRefunded。 */
    public static void refund(Activity context, LastOrderBean order, LastOrderBean.PaymentlogBean payment, Runnable onRefunded) {
        // The pay type is lower-cased, with null treated as empty, before the type checks and
        // before it is sent to the backend.
        String payType = payment.getPay_type() == null ? "" : payment.getPay_type().toLowerCase();
        // The applied fee wins when set, e.g. applied 5.00 and received 10.00 refunds 5.00; with
        // no applied fee the received amount is used.
        String amount = !TextUtils.isEmpty(payment.getApplied_fee()) ? payment.getApplied_fee() : payment.getReceivedmoney();
        String transactionId = payment.getTransaction_id();
        // record holds the type, id and amount worked out above; the NETS route builds its own
        // record call because its amount may differ.
        Runnable record = () -> recordRefund(context, order.getOrder_sn(), payType, transactionId, amount, onRefunded);
        // Any of the three NETS checks sends the payment to the ECR refund flow.
        if (NetsPosOperations.isNetsccType(payType) || NetsPosOperations.isNetsqrType(payType)
                || CheckoutPaymentSupport.isNetsTerminalType(payType)) {
            NetsRefundFlow.startForPayment(context, order.getOrder_sn(), payType, transactionId, amount,
                    new NetsRefundFlow.OnEcrFinished() {
                        @Override
                        public void onSuccess(NetsPosOperations.ReversalRequest request, String password) {
                            // 卡退款按请求的金额记，撤销按整笔
                            recordRefund(context, order.getOrder_sn(), payType, transactionId,
                                    request.type == NetsPosOperations.ReversalType.NETSCC_REFUND ? request.amountYuan : amount, onRefunded);
                        }

                        @Override
                        public void onFailed(String message) {
                            // A failed terminal flow only shows its message; nothing is recorded.
                            new DeleteShopPopupWindow(context, message, true).show();
                        }
                    });
        } else if (CheckoutPaymentSupport.isYeahPayTerminalType(payType)) {
            // Terminal flows are keyed by the transaction id, or by the order number when that is
            // empty, via bizOrderId.
            YeahPayRefundFlow.startForPayment(context, amount, bizOrderId(order, transactionId),
                    new YeahPayRefundFlow.OnTerminalFinished() {
                        @Override
                        public void onSuccess(String password) {
                            record.run();
                        }

                        @Override
                        public void onFailed(String message) {
                            new DeleteShopPopupWindow(context, message, true).show();
                        }
                    });
        } else if (CheckoutPaymentSupport.isYeahPayCloudType(payType)) {
            YeahPayCloudRefundFlow.startForPayment(context, amount, bizOrderId(order, transactionId), payType,
                    new YeahPayCloudRefundFlow.OnCloudFinished() {
                        @Override
                        public void onSuccess(String password) {
                            record.run();
                        }

                        @Override
                        public void onFailed(String message) {
                            new DeleteShopPopupWindow(context, message, true).show();
                        }
                    });
        } else {
            // Other types need the refund password to be entered; the password itself is not sent
            // with the record.
            new RefundPassWordPopupWindow(context, password -> record.run()).show();
        }
    }

    private static String bizOrderId(LastOrderBean order, String transactionId) {
        return TextUtils.isEmpty(transactionId) ? order.getOrder_sn() : transactionId;
    }

    private static void recordRefund(Activity context, String orderSn, String payType, String transactionId, String amount,
                                     Runnable onRefunded) {
        Map<String, String> map = new HashMap<>();
        // shop_id is added here directly because this request does not go through postShopForm,
        // which lets its messages be specific to refunds.
        map.put("shop_id", UserUtils.getInstance().getCurrentShopUid());
        map.put("order_sn", orderSn);
        map.put("pay_type", payType);
        map.put("transaction_id", transactionId);
        map.put("refund_amount", amount);
        OkHttpUtil.postFormAsync(POSApiSerview.POS_URL + "Supermarket/refundOrder", map, context, new OkHttpUtil.OkHttpCallback() {
            @Override
            public void onSuccess(String result) {
                context.runOnUiThread(() -> {
                    String msg;
                    try {
                        JSONObject json = new JSONObject(result);
                        msg = ApiMessageUtils.localize(context, json.optString("msg"));
                        // Success shows the server message as a toast and runs onRefunded; any
                        // other reply shows the message in a popup instead.
                        if (ApiMessageUtils.isPosApiSuccess(json)) {
                            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                            onRefunded.run();
                            return;
                        }
                    } catch (Exception e) {
                        // An unparseable reply falls through to the popup with the generic
                        // refund-failed text.
                        msg = context.getString(R.string.Refund_failed);
                    }
                    new DeleteShopPopupWindow(context, msg, true).show();
                });
            }

            @Override
            public void onFailure(IOException e) {
                context.runOnUiThread(() -> new DeleteShopPopupWindow(context,
                        context.getString(R.string.refund_network_error), true).show());
            }
        });
    }
}
