package com.lanvavia.uhmcs.popupwindow;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvavia.uhmcs.R;
import com.lanvavia.uhmcs.adapter.OrderShopAdapter;
import com.lanvavia.uhmcs.bean.LastOrderBean;
import com.lanvavia.uhmcs.utils.DialogFitHelper;

import java.util.List;

/**
 * 历史订单的商品明细。
 */
public class OrderShopPopupWindow {

    private final Activity context;
    private final PopupWindow popupWindow;

    public OrderShopPopupWindow(Activity context, List<LastOrderBean.GoodsJsonBean> goods) {
        this.context = context;
        View view = LayoutInflater.from(context).inflate(R.layout.popupwindow_order_shop, null);
        DialogFitHelper.fitPopupRoot(view);
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        view.setBackgroundColor(context.getColor(R.color.black60));
        RecyclerView rv = view.findViewById(R.id.shop_rv);
        rv.setLayoutManager(new LinearLayoutManager(context));
        OrderShopAdapter adapter = new OrderShopAdapter();
        rv.setAdapter(adapter);
        adapter.setNewData(goods);
        view.findViewById(R.id.guanbi_btn).setOnClickListener(v -> popupWindow.dismiss());
    }

    public void show() {
        popupWindow.showAtLocation(context.getWindow().getDecorView(), Gravity.NO_GRAVITY, 0, 0);
    }
}
