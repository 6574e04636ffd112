/*
 * Shows a full-screen form for one merchant payment account and posts it to the backend's
 * Supermarket/savePayment endpoint. When editing, the form is prefilled from the given account.
 * The submit handler builds a form map from the current shop id and the trimmed field texts, then
 * sends it asynchronously. The callback moves back to the UI thread before touching any view. A
 * success response closes the form and runs onSaved. Otherwise a message popup shows the localized
 * server msg, a generic failure text, or a network error text on I/O failure.
 */
package com.lanvavia.uhmcs.popupwindow;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.lanvavia.uhmcs.R;
import com.lanvavia.uhmcs.bean.PaymentBean;
import com.lanvavia.uhmcs.http.OkHttpUtil;
import com.lanvavia.uhmcs.http.POSApiSerview;
import com.lanvavia.uhmcs.utils.ApiMessageUtils;
import com.lanvavia.uhmcs.utils.UserUtils;

import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 新增或编辑一个商户收款账户（account 为 null 时新增），保存成功后关闭并回调 onSaved。
 */
public class AddPaymentPopupWindow extends FullScreenPopupWindow {

    public AddPaymentPopupWindow(Activity context, PaymentBean.DataBean account, Runnable onSaved) {
        super(context, R.layout.popupwindow_add_payment);
        View view = popupWindow.getContentView();
        EditText merchantEt = view.findViewById(R.id.wx_shanghuhao);
        EditText subMchEt = view.findViewById(R.id.wx_zhishanghuid);
        EditText tokenEt = view.findViewById(R.id.zfb_token);
        CheckBox defaultCb = view.findViewById(R.id.is_moren);
        if (account != null) {
            merchantEt.setText(account.getMerchant());
            subMchEt.setText(account.getSub_mch_id());
            tokenEt.setText(account.getApp_auth_token());
            // The checkbox is checked only when zh_default equals 1; any other value leaves it
            // unchecked, and on submit it is sent back as "1" or "0".
            defaultCb.setChecked(account.getZh_default() == 1);
        }
        view.findViewById(R.id.guanbi_btn).setOnClickListener(v -> popupWindow.dismiss());
        view.findViewById(R.id.btn_submit).setOnClickListener(v -> {
            Map<String, String> map = new HashMap<>();
            map.put("shop_id", UserUtils.getInstance().getCurrentShopUid());
            if (account != null) {
                // Only an edited account carries its id; a new account sends no id field at all.
                map.put("id", String.valueOf(account.getId()));
            }
            map.put("merchant", merchantEt.getText().toString().trim());
            map.put("sub_mch_id", subMchEt.getText().toString().trim());
            map.put("app_auth_token", tokenEt.getText().toString().trim());
            map.put("zh_default", defaultCb.isChecked() ? "1" : "0");
            OkHttpUtil.postFormAsync(POSApiSerview.POS_URL + "Supermarket/savePayment", map, context, new OkHttpUtil.OkHttpCallback() {
                @Override
                public void onSuccess(String result) {
                    context.runOnUiThread(() -> {
                        // Starts as the generic failure text, so a body that fails to parse, or
                        // anything else throwing inside the try, still shows a message in the
                        // popup below.
                        String msg = context.getString(R.string.operation_failed);
                        try {
                            JSONObject json = new JSONObject(result);
                            if (ApiMessageUtils.isPosApiSuccess(json)) {
                                // Dismiss runs before onSaved, so the caller reacts after the form
                                // is gone; the return skips the error popup.
                                popupWindow.dismiss();
                                onSaved.run();
                                return;
                            }
                            msg = ApiMessageUtils.localize(context, json.optString("msg"));
                        } catch (Exception ignored) {
                        }
                        new DeleteShopPopupWindow(context, msg, true).show();
                    });
                }

                @Override
                public void onFailure(IOException e) {
                    context.runOnUiThread(() -> new DeleteShopPopupWindow(context,
                            context.getString(R.string.network_error_retry), true).show());
                }
            });
        });
    }
}
