/*
 * Binds one ordered goods line into an item_order_shop row: the title, optional spec text, unit
 * price, quantity, discount and paid amount, with the paid amount filling both the pay-price cell
 * and the total cell.
 */
package com.lanvavia.uhmcs.adapter;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.lanvavia.uhmcs.R;
import com.lanvavia.uhmcs.bean.LastOrderBean;
import com.lanvavia.uhmcs.utils.ProductExtrasHelper;

public class OrderShopAdapter extends BaseQuickAdapter<LastOrderBean.GoodsJsonBean, BaseViewHolder> {

    public OrderShopAdapter() {
        super(R.layout.item_order_shop);
    }

    @Override
    protected void convert(BaseViewHolder helper, LastOrderBean.GoodsJsonBean item) {
        helper.setText(R.id.shop_name,  item.getTitle());
        TextView shopSpecTv = helper.getView(R.id.shop_spec);
        // Rows are recycled, so the spec view's visibility is set on both branches; a line without
        // SKU text hides the view instead of leaving an empty gap.
        if (!TextUtils.isEmpty(item.getGoods_sku_text())) {
            shopSpecTv.setVisibility(View.VISIBLE);
            shopSpecTv.setText(ProductExtrasHelper.formatSpecDisplay(item.getGoods_sku_text()));
        } else {
            shopSpecTv.setVisibility(View.GONE);
        }
        helper.setText(R.id.shop_pice,  item.getGoods_price());
        // The quantity is appended to "" so setText receives it as text rather than treating the
        // number as a string resource id.
        helper.setText(R.id.shop_num,  item.getGoods_num()+"");
        helper.setText(R.id.shop_discounted_price,  item.getDiscounted_price());
        helper.setText(R.id.shop_pay_price,  item.getPay_price());
        helper.setText(R.id.shop_all_price,  item.getPay_price());

    }
}
