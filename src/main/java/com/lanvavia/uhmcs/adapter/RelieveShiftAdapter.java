/*
 * Shows shift handover records, one row per shift, with a sequence number, time, cashier, amount
 * collected, amount refunded and net receivable, plus a print button routed to the item-child
 * click listener. The collected and refunded amounts are summed from each record's payment JSON
 * and refund JSON.
 */
package com.lanvavia.uhmcs.adapter;

import android.text.TextUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.lanvavia.uhmcs.R;
import com.lanvavia.uhmcs.bean.RelieveShiftBean;
import com.lanvavia.uhmcs.bean.RelieveShiftPrintBean;
import com.lanvavia.uhmcs.utils.DisplayDateUtils;
import com.lanvavia.uhmcs.utils.GsonSandL;

import java.math.BigDecimal;
import java.util.List;

public class RelieveShiftAdapter extends BaseQuickAdapter<RelieveShiftBean, BaseViewHolder> {
    public RelieveShiftAdapter() {
        super(R.layout.item_relieve_shift);
    }

    @Override
    protected void convert(BaseViewHolder helper, RelieveShiftBean item) {
        // Numbering is 1-based, taken from the row's layout position.
        helper.setText(R.id.xuhao_tv,  (helper.getLayoutPosition()+1)+"");
        helper.setText(R.id.time_tv,  DisplayDateUtils.formatDateTime(item.getCreatetime()*1000L));
        helper.setText(R.id.shouyinyuan_tv,  item.getNickname());

        BigDecimal collected = new BigDecimal(0.00);
        // An empty JSON string leaves the sum at zero. Otherwise each entry's total is added with
        // BigDecimal; for example, totals of 100.50 and 20 give 120.50.
        if(!TextUtils.isEmpty(item.getPaymentjson())){
            List<RelieveShiftPrintBean.DataBean.TotalBean> totals = GsonSandL.getInstance().GsonStoL(item.getPaymentjson(), RelieveShiftPrintBean.DataBean.TotalBean.class);
            for (int i = 0; i < totals.size(); i++) {
                collected = collected.add(new BigDecimal(totals.get(i).getTotal()));
            }
        }
        BigDecimal refund = new BigDecimal(0.00);
        if(!TextUtils.isEmpty(item.getRefundjson())){
            List<RelieveShiftPrintBean.DataBean.RefundBean> refunds = GsonSandL.getInstance().GsonStoL(item.getRefundjson(), RelieveShiftPrintBean.DataBean.RefundBean.class);
            for (int i = 0; i < refunds.size(); i++) {
                refund = refund.add(new BigDecimal(refunds.get(i).getTotal()));
            }
        }
        helper.setText(R.id.shoukuan_tv,  collected.toString());
        helper.setText(R.id.tuikuan_tv,  refund.toString());
        // Net receivable is collected minus refunded, for example 120.50 - 10 = 110.50.
        helper.setText(R.id.yingshou_tv,  collected.subtract(refund).toString());
        helper.addOnClickListener(R.id.print_btn);
    }
}
