/*
 * Binds order-history rows: cashier, order number, pay time, discount, payment, total due and
 * coupon values. Click listeners are registered for the print and payment-info buttons. The
 * payment-info button shows one of three states: refunded, an in-progress refund label from a
 * refund flow, or payment info, which reads "combined" for mixed payments.
 */
package com.lanvavia.uhmcs.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.lanvavia.uhmcs.R;
import com.lanvavia.uhmcs.bean.LastOrderBean;
import com.lanvavia.uhmcs.utils.CheckoutMoneyMath;
import com.lanvavia.uhmcs.utils.DisplayDateUtils;
import com.lanvavia.uhmcs.utils.NetsRefundFlow;
import com.lanvavia.uhmcs.utils.YeahPayCloudRefundFlow;
import com.lanvavia.uhmcs.utils.YeahPayRefundFlow;

import java.util.ArrayList;

public class HistoryOrderAdapter extends BaseQuickAdapter<LastOrderBean, BaseViewHolder> {
    public HistoryOrderAdapter() {
        super(R.layout.item_history_order);
    }

    @Override
    protected void convert(@NonNull BaseViewHolder helper, @NonNull LastOrderBean item) {
        helper.setText(R.id.shouyinyuan_tv, item.getCash_user_sn());
        String orderSn = item.getOrder_sn();
        String machineNumber = item.getMachineNumber();

        // A machine number containing "补单" adds that marker after the order number.
        if (!TextUtils.isEmpty(machineNumber) && machineNumber.contains("补单")) {
            orderSn = orderSn + " [补单]";
        }
        helper.setText(R.id.dingdanbianhao_tv, orderSn);

        // Pay time is stored in seconds and formatted in milliseconds; 60 becomes 60000.
        helper.setText(R.id.dingdanshijian_tv, DisplayDateUtils.formatDateTime(item.getPaytime() * 1000L));
        helper.setText(R.id.youhuijine_tv, item.getDiscount_fee() + "");
        helper.setText(R.id.zhifujine_tv, item.getPay_fee() + "");
        // The total due is derived from the total amount, coupon fee and total fee, not read from
        // one field.
        String totalDue = CheckoutMoneyMath.receiptTotalDue(
                item.getTotal_amount(), item.getCoupon_fee(), item.getTotal_fee());
        helper.setText(R.id.zonge_tv, totalDue);
        helper.setText(R.id.youhuiquan_tv, item.getCoupon_fee() + "");
        helper.addOnClickListener(R.id.daying_tv);
        helper.addOnClickListener(R.id.zhifuxinxi_btn);

        // Type 2 rows show the recharge label and a number, and get no click listener on that
        // label.
        if (item.getXf_type() == 2) {
            helper.setText(R.id.gouwuxinxi_tv, mContext.getString(R.string.member_recharge));
            helper.setText(R.id.huiyuanshoujihao_tv, !TextUtils.isEmpty(item.getNumber()) ? item.getNumber() : "");
        } else {
            helper.setText(R.id.huiyuanshoujihao_tv, !TextUtils.isEmpty(item.getPhone()) ? item.getPhone() : "");
            helper.setText(R.id.gouwuxinxi_tv, mContext.getString(R.string.check));
            helper.addOnClickListener(R.id.gouwuxinxi_tv);
        }

        if (item.getRefund_type() == 2) {
            helper.setText(R.id.zhifuxinxi_btn, mContext.getString(R.string.Refunded));
            helper.setTextColor(R.id.zhifuxinxi_btn, Color.RED);
        } else {
            String refundLabel = null;
            // Refund flow labels need an Activity context; with any other context this step is
            // skipped.
            if (mContext instanceof Activity) {
                String activeLabel = NetsRefundFlow.historyRowActionLabel((Activity) mContext, item);
                if (TextUtils.isEmpty(activeLabel)) {
                    // The flows are checked in order, and the first non-empty label wins.
                    activeLabel = YeahPayRefundFlow.historyRowActionLabel((Activity) mContext, item);
                }
                if (TextUtils.isEmpty(activeLabel)) {
                    activeLabel = YeahPayCloudRefundFlow.historyRowActionLabel((Activity) mContext, item);
                }
                refundLabel = activeLabel;
            }
            if (!TextUtils.isEmpty(refundLabel)) {
                helper.setText(R.id.zhifuxinxi_btn, refundLabel);
                helper.setTextColor(R.id.zhifuxinxi_btn, Color.parseColor("#C45C26"));
                // A refund label replaces the payment-info text, so the mixed-payment check below
                // is skipped.
                return;
            }

            String payType = item.getPay_type();
            boolean isMixedPayment = false;

            if (!TextUtils.isEmpty(payType)) {
                // A pay type such as "cash,card" or "cash card" counts as mixed.
                if (payType.contains(",") || payType.contains(" ")) {
                    isMixedPayment = true;
                }
            }

            ArrayList<LastOrderBean.PaymentlogBean> paymentLogs = item.resolvedPaymentLogs();
            // More than one payment log also counts as mixed, even when the pay type names a
            // single method.
            if (paymentLogs != null && paymentLogs.size() > 1) {
                isMixedPayment = true;
            }

            if (isMixedPayment) {
                helper.setText(R.id.zhifuxinxi_btn, mContext.getString(R.string.combined_payment_info));
                helper.setTextColor(R.id.zhifuxinxi_btn, Color.parseColor("#007AFF"));
            } else {
                helper.setText(R.id.zhifuxinxi_btn, mContext.getString(R.string.payment_info));
                helper.setTextColor(R.id.zhifuxinxi_btn, Color.BLACK);
            }
        }
    }
}
