/*
 * Builds a message popup with a confirm button and, when a listener is given, a cancel button;
 * confirm dismisses and then hands the shown message to the listener. The static postShopForm
 * helper posts a shop-scoped form to the POS API and reuses this popup to report server messages
 * and network failures. Other popups in the package route their list and delete calls through it,
 * so they share its reply handling.
 */
package com.lanvavia.uhmcs.popupwindow;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.lanvavia.uhmcs.R;
import com.lanvavia.uhmcs.http.OkHttpUtil;
import com.lanvavia.uhmcs.http.POSApiSerview;
import com.lanvavia.uhmcs.utils.ApiMessageUtils;
import com.lanvavia.uhmcs.utils.UserUtils;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;
import java.util.function.Consumer;

/**
 * 提示 / 确认弹窗：只有提示时一个"确定"关闭；带监听时"取消"+"确定"，确定回调监听。
 */
public class DeleteShopPopupWindow extends FullScreenPopupWindow {

    public DeleteShopPopupWindow(Activity context, String msg) {
        this(context, msg, true);
    }

    /** onlyConfirm：只显示"确定"按钮 */
    public DeleteShopPopupWindow(Activity context, String msg, boolean onlyConfirm) {
        // Passing a null listener makes the cancel button GONE, so every popup built through this
        // form shows the confirm button alone.
        this(context, msg, null);
    }

    public DeleteShopPopupWindow(Activity context, String msg, PopupWindowOnClickListener.DeleteShopOnClickListener listener) {
        super(context, R.layout.popupwindow_delete_shop);
        View popupView = popupWindow.getContentView();
        ((TextView) popupView.findViewById(R.id.tv_message)).setText(msg);
        View cancel = popupView.findViewById(R.id.btn_cancel);
        cancel.setVisibility(listener != null ? View.VISIBLE : View.GONE);
        cancel.setOnClickListener(v -> popupWindow.dismiss());
        popupView.findViewById(R.id.btn_confirm).setOnClickListener(v -> {
            // The popup is dismissed before the listener runs, so it is closed even if the
            // listener throws.
            popupWindow.dismiss();
            if (listener != null) {
                listener.onClick(msg);
            }
        });
    }

    @Override
    public void show() {
        // A finishing Activity has no usable window to attach to, so the popup is simply not
        // shown.
        if (context.isFinishing()) {
            return;
        }
        popupWindow.showAtLocation(context.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    /**
     * 提交本店（加上 shop_id）的表单，在 UI 线程处理答复：成功的交给 onSuccess，其余交给 onOther，
     * onOther 为 null 时在本弹窗显示后台消息；网络失败时提示重试。
     */
    static void postShopForm(Activity context, String path, Map<String, String> map,
                             Consumer<JSONObject> onSuccess, Consumer<JSONObject> onOther) {
        // Writes into the caller's map and replaces any shop_id it already held, so the map is
        // changed after the call.
        map.put("shop_id", UserUtils.getInstance().getCurrentShopUid());
        OkHttpUtil.postFormAsync(POSApiSerview.POS_URL + path, map, context, new OkHttpUtil.OkHttpCallback() {
            @Override
            public void onSuccess(String result) {
                context.runOnUiThread(() -> {
                    // Exceptions thrown by onSuccess or onOther are inside this try as well, so a
                    // failing callback is only logged under the request path.
                    try {
                        JSONObject json = new JSONObject(result);
                        if (ApiMessageUtils.isPosApiSuccess(json)) {
                            onSuccess.accept(json);
                        } else if (onOther != null) {
                            onOther.accept(json);
                        } else {
                            new DeleteShopPopupWindow(context, ApiMessageUtils.localize(context, json.optString("msg")), true).show();
                        }
                    } catch (Exception e) {
                        Log.e("ShopForm", path + " reply parse failed", e);
                    }
                });
            }

            @Override
            public void onFailure(IOException e) {
                context.runOnUiThread(() -> new DeleteShopPopupWindow(context,
                        context.getString(R.string.network_error_retry), true).show());
            }
        });
    }
}
