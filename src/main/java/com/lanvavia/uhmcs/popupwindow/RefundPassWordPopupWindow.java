/*
 * Shows a full-screen prompt that checks the typed refund password against the shop's stored one.
 * Only a match closes the window and passes the password to the listener; cancel just dismisses.
 */
package com.lanvavia.uhmcs.popupwindow;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lanvavia.uhmcs.R;
import com.lanvavia.uhmcs.utils.ShopReceiptUtils;

/**
 * 退款密码：输入与门店退款密码一致时才关闭并把密码交给监听；不一致不退款。
 */
public class RefundPassWordPopupWindow extends FullScreenPopupWindow {

    public RefundPassWordPopupWindow(Activity context, PopupWindowOnClickListener.DiscountOnClickListener listener) {
        super(context, R.layout.popupwindow_refund_password);
        View view = popupWindow.getContentView();

        EditText passwordEt = view.findViewById(R.id.pay_password);
        view.findViewById(R.id.btn_quxiao).setOnClickListener(v -> popupWindow.dismiss());
        view.findViewById(R.id.btn_confirm).setOnClickListener(v -> {
            // Input is trimmed, so leading or trailing spaces never count toward the match.
            String password = passwordEt.getText().toString().trim();
            if (TextUtils.isEmpty(password)) {
                Toast.makeText(context, R.string.please_enter_refund_password, Toast.LENGTH_SHORT).show();
                return;
            }
            // A mismatch clears the field and keeps the window open for another try. equals also
            // returns false when no refund password is stored (null).
            if (!password.equals(ShopReceiptUtils.getRefundPassword())) {
                passwordEt.setText("");
                Toast.makeText(context, R.string.Password_error, Toast.LENGTH_SHORT).show();
                return;
            }
            popupWindow.dismiss();
            if (listener != null) listener.onClick(password);
        });
    }
}
