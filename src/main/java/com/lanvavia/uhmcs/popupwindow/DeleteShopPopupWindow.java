package com.lanvavia.uhmcs.popupwindow;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lanvavia.uhmcs.R;
import com.lanvavia.uhmcs.utils.DialogFitHelper;

/**
 * 提示 / 确认弹窗：只有提示时一个"确定"关闭；带监听时"取消"+"确定"，确定回调监听。
 */
public class DeleteShopPopupWindow {

    private final Activity context;
    private final PopupWindow popupWindow;

    public DeleteShopPopupWindow(Activity context, String msg) {
        this(context, msg, true);
    }

    /** onlyConfirm：只显示"确定"按钮 */
    public DeleteShopPopupWindow(Activity context, String msg, boolean onlyConfirm) {
        this(context, msg, null);
    }

    public DeleteShopPopupWindow(Activity context, String msg, PopupWindowOnClickListener.DeleteShopOnClickListener listener) {
        this.context = context;
        View popupView = LayoutInflater.from(context).inflate(R.layout.popupwindow_delete_shop, null);
        DialogFitHelper.fitPopupRoot(popupView);
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupView.setBackgroundColor(context.getColor(R.color.black60));
        ((TextView) popupView.findViewById(R.id.tv_message)).setText(msg);
        View cancel = popupView.findViewById(R.id.btn_cancel);
        cancel.setVisibility(listener != null ? View.VISIBLE : View.GONE);
        cancel.setOnClickListener(v -> popupWindow.dismiss());
        popupView.findViewById(R.id.btn_confirm).setOnClickListener(v -> {
            popupWindow.dismiss();
            if (listener != null) {
                listener.onClick(msg);
            }
        });
    }

    public void show() {
        if (context.isFinishing()) {
            return;
        }
        popupWindow.showAtLocation(context.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }
}
