/*
 * Shows one configured merchant payment account per row, with its merchant number, sub-merchant
 * id, authorization token and default flag, and routes the edit and delete buttons to item-child
 * clicks.
 */
package com.lanvavia.uhmcs.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.lanvavia.uhmcs.R;
import com.lanvavia.uhmcs.bean.PaymentBean;

public class PaymentListAdapter extends BaseQuickAdapter<PaymentBean.DataBean, BaseViewHolder> {
    public PaymentListAdapter() {
        super(R.layout.item_payment_list);
    }

    @Override
    protected void convert(BaseViewHolder helper, PaymentBean.DataBean item) {
        helper.setText(R.id.wx_shanghuhao,  item.getMerchant());
        helper.setText(R.id.wx_app_id,  item.getSub_mch_id());
        helper.setText(R.id.zfb_token,  item.getApp_auth_token());
        // Only a value of 1 counts as default; any other value shows the localized "no".
        helper.setText(R.id.is_moren,  item.getZh_default()==1? mContext.getString(R.string.yes):mContext.getString(R.string.answer_no));
        helper.addOnClickListener(R.id.edit_btn);
        helper.addOnClickListener(R.id.delete_btn);
    }
}
