/*
 * Renders each payment log entry of an order as a row with a payment label, transaction number,
 * amount, change and a refund-style action button. convert lowercases the pay type once and passes
 * it to the label, button, amount and change logic. The button text depends on which terminal or
 * channel took the payment. Taps go to the adapter's item-child click listener for the host to
 * handle. An optional order-level cash change, fixed at construction, is the last fallback for the
 * change column.
 */
package com.lanvavia.uhmcs.adapter;

import android.content.Context;
import android.text.TextUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.lanvavia.uhmcs.R;
import com.lanvavia.uhmcs.bean.LastOrderBean;
import com.lanvavia.uhmcs.utils.CheckoutMoneyMath;
import com.lanvavia.uhmcs.utils.CheckoutPaymentSupport;
import com.lanvavia.uhmcs.utils.NetsPosOperations;
import com.lanvavia.uhmcs.utils.PayTypeLabelUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class PaymentAdapter extends BaseQuickAdapter<LastOrderBean.PaymentlogBean, BaseViewHolder> {
    private final Context context;
    /**
     * Used only when a cash entry has no positive change of its own and its tendered amount does
     * not exceed the applied amount; it is null when the one-argument constructor is used.
     */
    private final String orderCashChange;

    public PaymentAdapter(Context context) {
        this(context, null);
    }

    public PaymentAdapter(Context context, String orderCashChange) {
        super(R.layout.item_payment);
        this.context = context;
        this.orderCashChange = orderCashChange;
    }

    @Override
    protected void convert(BaseViewHolder helper, LastOrderBean.PaymentlogBean item) {
        // A null pay type becomes an empty string, so the type checks and equalsIgnoreCase calls
        // below always receive a non-null value.
        String payType = item.getPay_type() != null
                ? item.getPay_type().toLowerCase()
                : "";

        String paymentName = PayTypeLabelUtils.paymentLogLabel(
                context, payType, item.getPay_display_name());

        helper.setText(R.id.zhifuleixing_tv, paymentName);

        helper.setText(
                R.id.liushuihao_tv,
                TextUtils.isEmpty(item.getTransaction_id()) ? "" : item.getTransaction_id()
        );

        // Status 4 marks an entry that is already refunded. The button stays visible as a disabled
        // label, and its click listener is removed so no refund action can fire for it again.
        if (item.getOrder_status() == 4) {

            helper.setVisible(R.id.tuikuan_btn, true);
            helper.setText(R.id.tuikuan_btn, context.getString(R.string.Refunded));
            helper.getView(R.id.tuikuan_btn).setOnClickListener(null);
            helper.getView(R.id.tuikuan_btn).setEnabled(false);
            helper.getView(R.id.tuikuan_btn).setAlpha(1f);

        } else {

            // The first matching type, in this order, picks the button text. Every branch
            // re-enables the button and resets its alpha because a recycled row may last have
            // shown a refunded entry.
            if (NetsPosOperations.isNetsccType(payType)) {
                helper.setVisible(R.id.tuikuan_btn, true);
                helper.getView(R.id.tuikuan_btn).setEnabled(true);
                helper.getView(R.id.tuikuan_btn).setAlpha(1f);
                helper.addOnClickListener(R.id.tuikuan_btn);
                helper.setText(R.id.tuikuan_btn, context.getString(R.string.nets_btn_cc_reversal));
            } else if (NetsPosOperations.isNetsqrType(payType)) {
                helper.setVisible(R.id.tuikuan_btn, true);
                helper.getView(R.id.tuikuan_btn).setEnabled(true);
                helper.getView(R.id.tuikuan_btn).setAlpha(1f);
                helper.addOnClickListener(R.id.tuikuan_btn);
                helper.setText(R.id.tuikuan_btn, context.getString(R.string.nets_btn_qr_void));
            } else if (CheckoutPaymentSupport.isNetsTerminalType(payType)) {
                helper.setVisible(R.id.tuikuan_btn, true);
                helper.getView(R.id.tuikuan_btn).setEnabled(true);
                helper.getView(R.id.tuikuan_btn).setAlpha(1f);
                helper.addOnClickListener(R.id.tuikuan_btn);
                helper.setText(R.id.tuikuan_btn, context.getString(R.string.nets_btn_netsp_void));
            } else if (CheckoutPaymentSupport.isYeahPayTerminalType(payType)) {
                helper.setVisible(R.id.tuikuan_btn, true);
                helper.getView(R.id.tuikuan_btn).setEnabled(true);
                helper.getView(R.id.tuikuan_btn).setAlpha(1f);
                helper.addOnClickListener(R.id.tuikuan_btn);
                helper.setText(R.id.tuikuan_btn, context.getString(R.string.yeahpay_btn_refund));
            } else if (CheckoutPaymentSupport.isYeahPayCloudType(payType)) {
                helper.setVisible(R.id.tuikuan_btn, true);
                helper.getView(R.id.tuikuan_btn).setEnabled(true);
                helper.getView(R.id.tuikuan_btn).setAlpha(1f);
                helper.addOnClickListener(R.id.tuikuan_btn);
                helper.setText(R.id.tuikuan_btn, context.getString(R.string.yeahpay_cloud_btn_refund));
            } else {
                helper.setVisible(R.id.tuikuan_btn, true);
                helper.getView(R.id.tuikuan_btn).setEnabled(true);
                helper.getView(R.id.tuikuan_btn).setAlpha(1f);
                helper.addOnClickListener(R.id.tuikuan_btn);
                helper.setText(R.id.tuikuan_btn, context.getString(R.string.refund));
            }
        }

        // The fee actually applied wins over the amount received. For example, a cash entry with
        // applied fee 43.20 and received 50.00 uses 43.20 as the applied amount for both the
        // amount column and the change column.
        String appliedMoney = !TextUtils.isEmpty(item.getApplied_fee())
                ? item.getApplied_fee()
                : item.getReceivedmoney();
        String jiageStr = CheckoutMoneyMath.receiptLineDisplayAmount(
                payType,
                appliedMoney,
                item.getFace_amount()
        );
        helper.setText(R.id.jiage_tv, !TextUtils.isEmpty(jiageStr) ? jiageStr : "");
        helper.setText(R.id.zhaoling_tv, resolveChangeDisplay(payType, item, appliedMoney));

    }

    /**
     * Change column text is "-" for voucher-type and non-cash payments. For cash, it is the saved
     * change if positive; otherwise face amount minus applied amount when the tender was larger;
     * otherwise the order-level change if positive; otherwise "0.00".
     */
    private String resolveChangeDisplay(String payType, LastOrderBean.PaymentlogBean bean, String appliedMoney) {
        if (CheckoutPaymentSupport.isExactVoucherPayType(payType)) {
            return "-";
        }
        if (!"cash".equalsIgnoreCase(payType)) {
            return "-";
        }
        BigDecimal saved = CheckoutMoneyMath.money(bean.getChange_amount());
        if (saved.compareTo(BigDecimal.ZERO) > 0) {
            return saved.toPlainString();
        }
        // Example: a face amount of 50.00 and an applied amount of 43.20 give 6.80, rounded
        // half-up to two places.
        if (CheckoutMoneyMath.cashTenderExceedsApplied(bean.getFace_amount(), appliedMoney)) {
            BigDecimal faceMoney = CheckoutMoneyMath.money(bean.getFace_amount());
            BigDecimal applied = CheckoutMoneyMath.money(appliedMoney);
            return faceMoney.subtract(applied).setScale(2, RoundingMode.HALF_UP).toPlainString();
        }
        BigDecimal orderChange = CheckoutMoneyMath.money(orderCashChange);
        if (orderChange.compareTo(BigDecimal.ZERO) > 0) {
            return orderChange.toPlainString();
        }
        return "0.00";
    }
}
