/*
 * Lists RegistrationShopBean rows, each showing a 1-based sequence number, a time, a total and an
 * optional note. The row whose layout position equals index is highlighted with a bordered
 * background and has its line view hidden. setIndex changes the selection and rebinds every row.
 */
package com.lanvavia.uhmcs.adapter;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.lanvavia.uhmcs.R;
import com.lanvavia.uhmcs.bean.RegistrationShopBean;

public class GuaDanAdapter extends BaseQuickAdapter<RegistrationShopBean, BaseViewHolder> {

    private int index = 0;

    public int getIndex() {
        return index;
    }

    public void setIndex(int i) {
        index = i;
        notifyDataSetChanged();
    }

    public GuaDanAdapter() {
        super(R.layout.item_guadan);
    }

    @Override
    protected void convert(@NonNull BaseViewHolder helper, @NonNull RegistrationShopBean item) {
        // Layout position 0 shows "1".
        helper.setText(R.id.xuhao, (helper.getLayoutPosition()+1) + "");
        helper.setText(R.id.guadan_time, item.getTime());
        helper.setText(R.id.guadan_jine,item.getTotal_price().toString());

        // 显示挂单备注（无备注时隐藏，避免旧行复用残留）
        TextView noteView = helper.getView(R.id.guadan_note);
        String note = item.getCustomer_note();
        if (!TextUtils.isEmpty(note)) {
            noteView.setVisibility(View.VISIBLE);
            noteView.setText(note);
        } else {
            noteView.setVisibility(View.GONE);
            noteView.setText("");
        }

        // Compared against the layout position, so index counts rows as laid out.
        if (helper.getLayoutPosition() == index) {
            helper.setBackgroundRes(R.id.all_view, R.drawable.blue_line2);
            helper.setGone(R.id.line_view, false);
        } else {
            helper.getView(R.id.all_view).setBackgroundColor(Color.TRANSPARENT);
            helper.setVisible(R.id.line_view, true);
        }

    }
}
