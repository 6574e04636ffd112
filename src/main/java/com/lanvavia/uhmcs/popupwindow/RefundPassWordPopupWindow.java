package com.lanvavia.uhmcs.popupwindow;

import android.app.Activity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.lanvavia.uhmcs.R;
import com.lanvavia.uhmcs.utils.DialogFitHelper;
import com.lanvavia.uhmcs.utils.ShopReceiptUtils;

/**
 * 退款密码：输入与门店退款密码一致时才关闭并把密码交给监听；不一致不退款。
 */
public class RefundPassWordPopupWindow {

    private final Activity context;
    private final PopupWindow popupWindow;

    public RefundPassWordPopupWindow(Activity context, PopupWindowOnClickListener.DiscountOnClickListener listener) {
        this.context = context;
        View view = LayoutInflater.from(context).inflate(R.layout.popupwindow_refund_password, null);
        DialogFitHelper.fitPopupRoot(view);
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        view.setBackgroundColor(context.getColor(R.color.black60));

        EditText passwordEt = view.findViewById(R.id.pay_password);
        view.findViewById(R.id.btn_quxiao).setOnClickListener(v -> popupWindow.dismiss());
        view.findViewById(R.id.btn_confirm).setOnClickListener(v -> {
            String password = passwordEt.getText().toString().trim();
            if (TextUtils.isEmpty(password)) {
                Toast.makeText(context, R.string.please_enter_refund_password, Toast.LENGTH_SHORT).show();
                return;
            }
            if (!password.equals(ShopReceiptUtils.getRefundPassword())) {
                passwordEt.setText("");
                Toast.makeText(context, R.string.Password_error, Toast.LENGTH_SHORT).show();
                return;
            }
            popupWindow.dismiss();
            if (listener != null) listener.onClick(password);
        });
    }

    public void show() {
        popupWindow.showAtLocation(context.getWindow().getDecorView(), Gravity.NO_GRAVITY, 0, 0);
    }
}
