package com.lanvavia.uhmcs.adapter;

import androidx.annotation.NonNull;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.lanvavia.uhmcs.R;
import com.lanvavia.uhmcs.bean.GrouponGoodsBean;
import com.lanvavia.uhmcs.utils.ProductExtrasHelper;

public class GuaDanShopAdapter extends BaseQuickAdapter<GrouponGoodsBean.GrouponGoodsModel, BaseViewHolder> {

    public GuaDanShopAdapter() {
        super(R.layout.item_guadan_shop);
    }

    @Override
    protected void convert(@NonNull BaseViewHolder helper, @NonNull GrouponGoodsBean.GrouponGoodsModel item) {
        helper.setText(R.id.shop_name, item.getTitle());
        helper.setText(R.id.shop_heji, item.getHeji().toString());
        // online_type must be non-null here. Weight goods show their price per unit and their weight
        // in grams; all other goods show their unit price with options and a quantity.
        if (!item.getOnline_type().equals("weight")){
            helper.setText(R.id.shop_pice, ProductExtrasHelper.effectiveUnitPrice(item).toString());
            helper.setText(R.id.shop_num, item.getShuliang()+"");
        }else {
            helper.setText(R.id.shop_pice, item.getPrice());
            helper.setText(R.id.shop_num, item.getGoods_weight() + "g");
        }
    }
}
