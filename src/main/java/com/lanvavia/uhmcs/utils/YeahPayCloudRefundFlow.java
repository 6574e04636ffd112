/*
 * Runs a cloud refund for a past order. Once the password popup is confirmed, a loading dialog
 * shows while YeahPayCloudClient.refund runs on a new thread, and the result is posted back to the
 * UI thread for the callback; a failure with no callback is shown in a popup instead. The pay
 * type, defaulted by the shorter overload, decides whether the refund kind is "scan" or "card".
 * findSingleRefundableCloudPayment decides whether a history row qualifies, and
 * historyRowActionLabel turns that decision into a button label or null.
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
import com.lanvavia.uhmcs.popupwindow.PopupWindowOnClickListener;
import com.lanvavia.uhmcs.popupwindow.RefundPassWordPopupWindow;

import java.util.ArrayList;

/**
 * Cloud refund: password confirmation, then the refund request runs on a background thread.
 */
public final class YeahPayCloudRefundFlow {

    private YeahPayCloudRefundFlow() {}

    /**
     * Refund outcome; onSuccess receives the password typed into the popup, and onFailed may also
     * fire synchronously, before any popup, when the order id is empty.
     */
    public interface OnCloudFinished {
        void onSuccess(String password);
        void onFailed(String message);
    }

    public static void startForPayment(Activity activity, String amount,
                                       String originalBizOrderId, OnCloudFinished callback) {
        // Defaults payType to "yeahpay_cloud"; whether that counts as a QR type is decided by
        // CheckoutPaymentSupport.
        startForPayment(activity, amount, originalBizOrderId,
                "yeahpay_cloud", callback);
    }

    public static void startForPayment(Activity activity, String amount,
                                       String originalBizOrderId, String payType,
                                       OnCloudFinished callback) {
        // Without the original order id no refund can be addressed, so this fails before the popup
        // is shown; with a null callback it returns silently.
        if (TextUtils.isEmpty(originalBizOrderId)) {
            if (callback != null) {
                callback.onFailed(activity.getString(R.string.yeahpay_refund_missing_biz_id));
            }
            return;
        }
        // Computed once here so the background request sends "scan" for QR cloud pay types and
        // "card" for every other type.
        final String refundKind = CheckoutPaymentSupport.isYeahPayCloudQrType(payType)
                ? "scan" : "card";
        RefundPassWordPopupWindow popupWindow = new RefundPassWordPopupWindow(activity,
                new PopupWindowOnClickListener.DiscountOnClickListener() {
                    @Override
                    public void onClick(final String password) {
                        // The loading dialog is shown on the UI thread before the worker starts,
                        // and it is dismissed from runOnUiThread once refund returns, on success
                        // and failure alike.
                        final BuildBean bean = DialogUIUtils.showLoading(activity,
                                activity.getString(R.string.yeahpay_cloud_refund_processing),
                                true, true, false, false);
                        bean.show();
                        // refund blocks, so it runs off the UI thread; activity, callback and the
                        // password are captured and used again after it returns.
                        new Thread(() -> {
                            YeahPayCloudClient.Result result = YeahPayCloudClient.refund(
                                    amount, originalBizOrderId, refundKind);
                            activity.runOnUiThread(() -> {
                                DialogUIUtils.dismiss(bean);
                                if (!result.success) {
                                    // An empty server message falls back to the generic
                                    // payment-failed string, and that text is then wrapped in the
                                    // refund-failed format.
                                    String message = activity.getString(
                                            R.string.yeahpay_cloud_refund_failed_fmt,
                                            TextUtils.isEmpty(result.message)
                                                    ? activity.getString(R.string.yeahpay_cloud_payment_failed)
                                                    : result.message);
                                    if (callback != null) {
                                        callback.onFailed(message);
                                    } else {
                                        // With no callback the failure still reaches the user
                                        // through a popup, whereas a success with no callback has
                                        // no visible effect.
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

    /** Row-level cloud refund only when the order has exactly one refundable cloud payment. */
    public static PaymentlogBean findSingleRefundableCloudPayment(LastOrderBean bean) {
        // An order whose refund type is 2 never qualifies, whatever its payments are.
        if (bean == null || bean.getRefund_type() == 2) {
            return null;
        }
        ArrayList<PaymentlogBean> payments = bean.resolvedPaymentLogs();
        // An order with no payment log still qualifies when its own pay type is a cloud type; a
        // synthetic entry is then built from the order's number, pay type, transaction id and pay
        // fee, with status 0.
        if (payments == null || payments.isEmpty()) {
            if (CheckoutPaymentSupport.isYeahPayCloudType(bean.getPay_type())) {
                PaymentlogBean synthetic = new PaymentlogBean();
                synthetic.setOrder_sn(bean.getOrder_sn());
                synthetic.setPay_type(bean.getPay_type());
                synthetic.setTransaction_id(bean.getTransaction_id());
                synthetic.setReceivedmoney(bean.getPay_fee());
                synthetic.setOrder_status(0);
                return synthetic;
            }
            return null;
        }

        PaymentlogBean candidate = null;
        int refundable = 0;
        // Entries that are null or have status 4 are skipped; any other non-cloud entry, or a
        // second cloud one, rules out a row-level refund. Example: [cloud, status-4 cash] yields
        // the cloud entry, while [cloud, cash] yields null.
        for (PaymentlogBean item : payments) {
            if (item == null || item.getOrder_status() == 4) {
                continue;
            }
            refundable++;
            if (!CheckoutPaymentSupport.isYeahPayCloudType(item.getPay_type())) {
                return null;
            }
            if (candidate != null) {
                return null;
            }
            candidate = item;
        }
        if (candidate == null || refundable != 1) {
            return null;
        }
        // The returned log entry is changed in place so that it carries the order's number when
        // its own number is empty.
        ensureOrderSn(candidate, bean);
        return candidate;
    }

    /**
     * Null means the order has no single refundable cloud payment; otherwise the result is the
     * refund button label.
     */
    public static String historyRowActionLabel(Activity activity, LastOrderBean bean) {
        PaymentlogBean single = findSingleRefundableCloudPayment(bean);
        if (single == null) {
            return null;
        }
        return activity.getString(R.string.yeahpay_cloud_btn_refund);
    }

    private static void ensureOrderSn(PaymentlogBean payment, LastOrderBean bean) {
        if (payment != null && TextUtils.isEmpty(payment.getOrder_sn()) && bean != null) {
            payment.setOrder_sn(bean.getOrder_sn());
        }
    }
}
