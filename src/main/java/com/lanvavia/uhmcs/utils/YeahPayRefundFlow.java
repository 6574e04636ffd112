/*
 * Drives a terminal refund from the order history. findSingleRefundableYeahPayPayment decides
 * whether an order qualifies, which means it has exactly one active YeahPay terminal payment.
 * startForPayment asks for a refund password, runs YeahPayPosService.refund on a background thread
 * and reports back on the UI thread. The password is not sent to the terminal; it is handed to
 * OnTerminalFinished.onSuccess after the terminal refund succeeds. isSingleYeahPayOrder and
 * historyRowActionLabel each repeat the same qualification check.
 */
package com.lanvavia.uhmcs.utils;

import android.app.Activity;
import android.text.TextUtils;

import com.dou361.dialogui.DialogUIUtils;
import com.dou361.dialogui.bean.BuildBean;
import com.lanvavia.uhmcs.R;
import com.lanvavia.uhmcs.bean.LastOrderBean;
import com.lanvavia.uhmcs.popupwindow.DeleteShopPopupWindow;
import com.lanvavia.uhmcs.popupwindow.PopupWindowOnClickListener;
import com.lanvavia.uhmcs.popupwindow.RefundPassWordPopupWindow;

import java.util.ArrayList;

/**
 * POS terminal refund ({@code TRADE.SCAN.REFUND}) from History Orders.
 */
public final class YeahPayRefundFlow {

    private YeahPayRefundFlow() {
    }

    /**
     * Both methods run on the UI thread. onFailed receives a message ready to show, and onSuccess
     * receives the password typed into the popup.
     */
    public interface OnTerminalFinished {
        void onSuccess(String password);

        void onFailed(String message);
    }

    public static void startForPayment(Activity activity,
            String requestedAmountYuan,
            String originalBizOrderId,
            OnTerminalFinished callback) {
        // This fails before any dialog appears; with a null callback the case shows nothing at
        // all.
        if (TextUtils.isEmpty(originalBizOrderId)) {
            if (callback != null) {
                callback.onFailed(activity.getString(R.string.yeahpay_refund_missing_biz_id));
            }
            return;
        }
        RefundPassWordPopupWindow popupWindow = new RefundPassWordPopupWindow(activity, new PopupWindowOnClickListener.DiscountOnClickListener() {
            @Override
            public void onClick(String password) {
                BuildBean loading = DialogUIUtils.showLoading(activity,
                        activity.getString(R.string.yeahpay_refund_processing),
                        true, true, false, false);
                loading.show();
                // The refund can block for up to the 180 s terminal timeout, so it runs off the UI
                // thread; dismissal and callbacks are posted back with runOnUiThread.
                new Thread(() -> {
                    YeahPayPosService.Result result = YeahPayPosService.refund(
                            activity,
                            requestedAmountYuan,
                            originalBizOrderId);
                    activity.runOnUiThread(() -> {
                        DialogUIUtils.dismiss(loading);
                        if (!result.success) {
                            // An empty terminal message is replaced by the generic payment-failed
                            // text before formatting. Without a callback the error appears in a
                            // popup, while a success with no callback does nothing.
                            String message = activity.getString(R.string.yeahpay_refund_failed_fmt,
                                    TextUtils.isEmpty(result.message)
                                            ? activity.getString(R.string.yeahpay_payment_failed)
                                            : result.message);
                            if (callback != null) {
                                callback.onFailed(message);
                            } else {
                                new DeleteShopPopupWindow(activity, message, true).show();
                            }
                            return;
                        }
                        if (callback != null) {
                            callback.onSuccess(password);
                        }
                    });
                }).start();
            }
        });
        popupWindow.show();
    }

    /**
     * The only active payment line of the order if it is a YeahPay terminal payment (a line built from the
     * order itself when it has no payment logs); null otherwise.
     */
    public static LastOrderBean.PaymentlogBean findSingleRefundableYeahPayPayment(LastOrderBean order) {
        if (order == null) {
            return null;
        }
        if (order.getRefund_type() == 2) {
            return null;
        }
        ArrayList<LastOrderBean.PaymentlogBean> logs = order.resolvedPaymentLogs();
        if (logs != null && !logs.isEmpty()) {
            LastOrderBean.PaymentlogBean yeahPayLine = null;
            int active = 0;
            // Null lines and lines with order_status 4 are skipped as inactive. Any active
            // non-terminal line, or a second terminal line, disqualifies the order. Example:
            // [terminal status 0, cash status 4] returns the terminal line, while [terminal,
            // terminal] returns null.
            for (LastOrderBean.PaymentlogBean log : logs) {
                if (log == null || log.getOrder_status() == 4) {
                    continue;
                }
                active++;
                if (!CheckoutPaymentSupport.isYeahPayTerminalType(log.getPay_type())) {
                    return null;
                }
                if (yeahPayLine != null) {
                    return null;
                }
                yeahPayLine = log;
            }
            if (yeahPayLine == null || active != 1) {
                return null;
            }
            // The line from the logs is returned itself rather than a copy, with order_sn filled
            // in from the order when it is empty.
            ensureOrderSn(yeahPayLine, order);
            return yeahPayLine;
        }
        // With no payment logs, the order qualifies if its own pay_type is a terminal type. A new
        // line is then built from its order_sn, pay_type, transaction_id and pay_fee, with
        // order_status 0 so that it counts as active.
        if (!CheckoutPaymentSupport.isYeahPayTerminalType(order.getPay_type())) {
            return null;
        }
        LastOrderBean.PaymentlogBean synthetic = new LastOrderBean.PaymentlogBean();
        synthetic.setOrder_sn(order.getOrder_sn());
        synthetic.setPay_type(order.getPay_type());
        synthetic.setTransaction_id(order.getTransaction_id());
        synthetic.setReceivedmoney(order.getPay_fee());
        synthetic.setOrder_status(0);
        return synthetic;
    }

    public static boolean isSingleYeahPayOrder(LastOrderBean order) {
        return findSingleRefundableYeahPayPayment(order) != null;
    }

    /**
     * Label shown in History Orders for YeahPay single-method refund, or null.
     */
    public static String historyRowActionLabel(Activity activity, LastOrderBean order) {
        if (findSingleRefundableYeahPayPayment(order) == null) {
            return null;
        }
        return activity.getString(R.string.yeahpay_btn_refund);
    }

    private static void ensureOrderSn(LastOrderBean.PaymentlogBean payment, LastOrderBean order) {
        if (payment == null) {
            return;
        }
        if (TextUtils.isEmpty(payment.getOrder_sn()) && order != null) {
            payment.setOrder_sn(order.getOrder_sn());
        }
    }
}
