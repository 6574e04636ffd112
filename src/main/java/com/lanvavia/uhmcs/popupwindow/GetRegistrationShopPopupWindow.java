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
import com.lanvavia.uhmcs.adapter.GuaDanAdapter;
import com.lanvavia.uhmcs.adapter.GuaDanShopAdapter;
import com.lanvavia.uhmcs.bean.RegistrationShopBean;
import com.lanvavia.uhmcs.utils.DialogFitHelper;

import java.util.List;

/**
 * 取单：左边挂单列表，右边选中挂单的商品；"取单"把选中的挂单交给监听（全部挂单在一页）。
 */
public class GetRegistrationShopPopupWindow {

    private final Activity context;
    private final PopupWindow popupWindow;

    public GetRegistrationShopPopupWindow(Activity context, List<RegistrationShopBean> orders,
                                          PopupWindowOnClickListener.GetRegistrationShopOnClickListener listener) {
        this.context = context;
        View popupView = LayoutInflater.from(context).inflate(R.layout.popupwindow_get_registration_shop, null);
        DialogFitHelper.fitPopupRoot(popupView);
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupView.setBackgroundColor(context.getColor(R.color.black60));

        RecyclerView guadanRv = popupView.findViewById(R.id.guadan_rv);
        guadanRv.setLayoutManager(new LinearLayoutManager(context));
        GuaDanAdapter guaDanAdapter = new GuaDanAdapter();
        guadanRv.setAdapter(guaDanAdapter);
        RecyclerView shopRv = popupView.findViewById(R.id.guadan_shop_rv);
        shopRv.setLayoutManager(new LinearLayoutManager(context));
        GuaDanShopAdapter shopAdapter = new GuaDanShopAdapter();
        shopRv.setAdapter(shopAdapter);

        guaDanAdapter.setNewData(orders);
        shopAdapter.setNewData(orders.get(0).getGoods());
        guaDanAdapter.setOnItemClickListener((adapter, view, position) -> {
            guaDanAdapter.setIndex(position);
            shopAdapter.setNewData(orders.get(position).getGoods());
        });
        popupView.findViewById(R.id.guanbi_btn).setOnClickListener(v -> popupWindow.dismiss());
        popupView.findViewById(R.id.btn_confirm).setOnClickListener(v -> {
            popupWindow.dismiss();
            listener.onClick(guaDanAdapter.getIndex(), 1);
        });
    }

    public void show() {
        popupWindow.showAtLocation(context.getWindow().getDecorView(), Gravity.NO_GRAVITY, 0, 0);
    }
}
