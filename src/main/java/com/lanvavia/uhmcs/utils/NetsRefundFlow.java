/*
 * Connects the NETS reversal screens in a fixed order. A reversal popup produces a
 * ReversalRequest, and a password popup collects text. A loading dialog then stays up while
 * NetsPosService runs the reversal, and the outcome is reported through OnEcrFinished. The same
 * class inspects a LastOrderBean to find an order with exactly one active NETS terminal payment.
 * That result decides whether a history row offers a void or refund action and which label the
 * action shows.
 */
package com.lanvavia.uhmcs.utils;

import android.app.Activity;
import android.text.TextUtils;

import com.dou361.dialogui.DialogUIUtils;
import com.dou361.dialogui.bean.BuildBean;
import com.lanvavia.uhmcs.R;
import com.lanvavia.uhmcs.bean.LastOrderBean;
import com.lanvavia.uhmcs.bean.LastOrderBean.PaymentlogBean;
import com.lanvavia.uhmcs.popupwindow.DeleteShopPopupWindow;
import com.lanvavia.uhmcs.popupwindow.NetsReversalPopupWindow;
import com.lanvavia.uhmcs.popupwindow.PopupWindowOnClickListener;
import com.lanvavia.uhmcs.popupwindow.RefundPassWordPopupWindow;

import java.util.ArrayList;

/**
 * Password-gated NETS void/refund launchers.
 */
public final class NetsRefundFlow {
    /**
     * Only static helpers, so no instances.
     */
    private NetsRefundFlow() {
    }

    /**
     * onSuccess receives the typed password unchanged; nothing in this class checks it, it is only
     * passed along.
     */
    public interface OnEcrFinished {
        void onSuccess(NetsPosOperations.ReversalRequest request, String password);

        void onFailed(String message);
    }

    /** Reversal chosen from the terminal menu, then password, then ECR. */
    public static void startTerminalMenu(Activity activity, OnEcrFinished onFinished) {
        NetsReversalPopupWindow.showTerminalMenu(activity, request ->
                promptPasswordThenEcr(activity, request, onFinished));
    }

    /** NETS void/refund for a recorded order payment. */
    public static void startForPayment(Activity activity, String orderSn, String payType,
            String recordedTransactionId, String paidYuan, OnEcrFinished onFinished) {
        NetsReversalPopupWindow.showForPayment(activity, payType,
                recordedTransactionId, paidYuan, "", request ->
                        promptPasswordThenEcr(activity, request, onFinished));
    }

    /**
     * Each confirmation creates a new NetsPosService, so each reversal gets its own worker thread
     * and socket manager. Without onFinished, failures appear in a DeleteShopPopupWindow and
     * success shows nothing.
     */
    private static void promptPasswordThenEcr(Activity activity,
            NetsPosOperations.ReversalRequest request, OnEcrFinished onFinished) {
        RefundPassWordPopupWindow passwordWindow = new RefundPassWordPopupWindow(
                activity, new PopupWindowOnClickListener.DiscountOnClickListener() {
            @Override
            public void onClick(String inputText) {
                // The loading dialog is dismissed first inside the UI-thread callback, on both the
                // success and the failure path.
                BuildBean loading = DialogUIUtils.showLoading(activity,
                        loadingMessage(activity, request.type), true, true, false, false);
                loading.show();
                NetsPosService service = new NetsPosService();
                service.performReversal(activity, request, (success, message, response) -> {
                    DialogUIUtils.dismiss(loading);
                    if (!success) {
                        // The service's message is wrapped in nets_reversal_failed_fmt again. ECR
                        // failures may therefore read as nested failure texts.
                        String msg = activity.getString(R.string.nets_reversal_failed_fmt, message);
                        if (onFinished != null) {
                            onFinished.onFailed(msg);
                        } else {
                            new DeleteShopPopupWindow(activity, msg, true).show();
                        }
                        return;
                    }
                    if (onFinished != null) {
                        onFinished.onSuccess(request, inputText);
                    }
                });
            }
        });
        passwordWindow.show();
    }

    private static String loadingMessage(Activity activity, NetsPosOperations.ReversalType type) {
        if (type == NetsPosOperations.ReversalType.NETSCC_REFUND) {
            return activity.getString(R.string.nets_cc_refund_processing);
        }
        if (type == NetsPosOperations.ReversalType.NETSCC_VOID) {
            return activity.getString(R.string.nets_cc_void_processing);
        }
        return activity.getString(R.string.nets_void_processing);
    }

    /**
     * The order's only active payment when it is of a NETS terminal type, or null.
     */
    public static PaymentlogBean findSingleRefundableNetsPayment(LastOrderBean bean) {
        if (bean == null || bean.getRefund_type() == 2) {
            return null;
        }
        ArrayList<PaymentlogBean> logs = bean.resolvedPaymentLogs();
        // Orders with no payment logs can still qualify: a synthetic row is built from the
        // order-level pay_type, transaction_id and pay_fee, with status 0.
        if (logs == null || logs.isEmpty()) {
            if (!CheckoutPaymentSupport.isNetsTerminalType(bean.getPay_type())) {
                return null;
            }
            PaymentlogBean synthetic = new PaymentlogBean();
            synthetic.setOrder_sn(bean.getOrder_sn());
            synthetic.setPay_type(bean.getPay_type());
            synthetic.setTransaction_id(bean.getTransaction_id());
            synthetic.setReceivedmoney(bean.getPay_fee());
            synthetic.setOrder_status(0);
            return synthetic;
        }
        PaymentlogBean single = null;
        int activeCount = 0;
        // Null rows and rows with status 4 are skipped and not counted. The first active non-NETS
        // row, or a second active row, ends the search with null. For example, [NETS active, cash
        // status 4] returns the NETS row, while [NETS active, NETS active] returns null.
        for (PaymentlogBean log : logs) {
            if (log == null || log.getOrder_status() == 4) {
                continue;
            }
            activeCount++;
            if (!CheckoutPaymentSupport.isNetsTerminalType(log.getPay_type())) {
                return null;
            }
            if (single != null) {
                return null;
            }
            single = log;
        }
        if (single != null && activeCount == 1) {
            // Card and refund flows need an order number, so a row missing one inherits it from
            // the parent order.
            ensureOrderSn(single, bean);
            return single;
        }
        return null;
    }

    public static boolean isSingleNetsOrder(LastOrderBean bean) {
        return findSingleRefundableNetsPayment(bean) != null;
    }

    /** Label for history row action button, or null when no NETS void/refund applies. */
    public static String historyRowActionLabel(Activity activity, LastOrderBean bean) {
        // The label is picked by checking for NETSCC first, then NETSQR; any other NETS terminal
        // type gets the NETSP void label.
        PaymentlogBean pay = findSingleRefundableNetsPayment(bean);
        if (pay == null) {
            return null;
        }
        String type = pay.getPay_type();
        if (NetsPosOperations.isNetsccType(type)) {
            return activity.getString(R.string.nets_btn_cc_reversal);
        }
        if (NetsPosOperations.isNetsqrType(type)) {
            return activity.getString(R.string.nets_btn_qr_void);
        }
        return activity.getString(R.string.nets_btn_netsp_void);
    }

    private static void ensureOrderSn(PaymentlogBean payment, LastOrderBean bean) {
        if (payment != null && TextUtils.isEmpty(payment.getOrder_sn()) && bean != null) {
            payment.setOrder_sn(bean.getOrder_sn());
        }
    }
}
