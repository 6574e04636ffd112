/*
 * Shows the goods of one stored order in a list with a close button; the list is filled once at
 * construction from the given goods and never reloaded.
 */
package com.lanvavia.uhmcs.popupwindow;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvavia.uhmcs.R;
import com.lanvavia.uhmcs.adapter.OrderShopAdapter;
import com.lanvavia.uhmcs.bean.LastOrderBean;

import java.util.List;

/**
 * 历史订单的商品明细。
 */
public class OrderShopPopupWindow extends FullScreenPopupWindow {

    public OrderShopPopupWindow(Activity context, List<LastOrderBean.GoodsJsonBean> goods) {
        super(context, R.layout.popupwindow_order_shop);
        View view = popupWindow.getContentView();
        RecyclerView rv = view.findViewById(R.id.shop_rv);
        rv.setLayoutManager(new LinearLayoutManager(context));
        OrderShopAdapter adapter = new OrderShopAdapter();
        rv.setAdapter(adapter);
        adapter.setNewData(goods);
        // Closing only dismisses the popup; nothing is reported back to the caller.
        view.findViewById(R.id.guanbi_btn).setOnClickListener(v -> popupWindow.dismiss());
    }
}
