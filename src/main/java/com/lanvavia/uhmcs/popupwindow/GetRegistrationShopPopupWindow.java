/*
 * Shows held orders in a left list and the goods of the selected one in a right list, keeping the
 * two in step through the left adapter's selected index. Confirm dismisses the popup and reports
 * that index to the listener.
 */
package com.lanvavia.uhmcs.popupwindow;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvavia.uhmcs.R;
import com.lanvavia.uhmcs.adapter.GuaDanAdapter;
import com.lanvavia.uhmcs.adapter.GuaDanShopAdapter;
import com.lanvavia.uhmcs.bean.RegistrationShopBean;

import java.util.List;

/**
 * 取单：左边挂单列表，右边选中挂单的商品；"取单"把选中的挂单交给监听（全部挂单在一页）。
 */
public class GetRegistrationShopPopupWindow extends FullScreenPopupWindow {

    public GetRegistrationShopPopupWindow(Activity context, List<RegistrationShopBean> orders,
                                          PopupWindowOnClickListener.GetRegistrationShopOnClickListener listener) {
        super(context, R.layout.popupwindow_get_registration_shop);
        View popupView = popupWindow.getContentView();

        RecyclerView guadanRv = popupView.findViewById(R.id.guadan_rv);
        guadanRv.setLayoutManager(new LinearLayoutManager(context));
        GuaDanAdapter guaDanAdapter = new GuaDanAdapter();
        guadanRv.setAdapter(guaDanAdapter);
        RecyclerView shopRv = popupView.findViewById(R.id.guadan_shop_rv);
        shopRv.setLayoutManager(new LinearLayoutManager(context));
        GuaDanShopAdapter shopAdapter = new GuaDanShopAdapter();
        shopRv.setAdapter(shopAdapter);

        // orders must hold at least one entry: the first order's goods are shown before any click,
        // and get(0) throws on an empty list.
        guaDanAdapter.setNewData(orders);
        shopAdapter.setNewData(orders.get(0).getGoods());
        guaDanAdapter.setOnItemClickListener((adapter, view, position) -> {
            // Confirm reports this adapter index, so it is set on every click; with no click it
            // keeps whatever value GuaDanAdapter starts with.
            guaDanAdapter.setIndex(position);
            shopAdapter.setNewData(orders.get(position).getGoods());
        });
        popupView.findViewById(R.id.guanbi_btn).setOnClickListener(v -> popupWindow.dismiss());
        popupView.findViewById(R.id.btn_confirm).setOnClickListener(v -> {
            popupWindow.dismiss();
            listener.onClick(guaDanAdapter.getIndex(), 1);
        });
    }
}
