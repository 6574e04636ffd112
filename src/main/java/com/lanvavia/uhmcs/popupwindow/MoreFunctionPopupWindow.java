/*
 * Shows the more-functions menu as a nested dimmed popup and reports the tapped entry as its
 * position, closing the menu first.
 */
package com.lanvavia.uhmcs.popupwindow;

import android.app.Activity;

import com.lanvavia.uhmcs.R;
import com.lanvavia.uhmcs.utils.NestedDimPopup;

/**
 * 更多功能菜单：点击一项后关闭菜单，并把该项的位置交给监听方。
 */
public class MoreFunctionPopupWindow {

    /**
     * These constants equal indexes into ITEMS, so adding an entry means adding its id to ITEMS at
     * the matching position.
     */
    public static final int LANGUAGE = 0;
    public static final int DISPLAY_SCALE = 1;
    public static final int APP_UPDATE = 2;
    public static final int RECEIPT_PRINTER = 3;
    public static final int LABEL_PRINTER = 4;
    public static final int RECEIPT_TEMPLATE = 5;
    public static final int CASH_DRAWER = 6;

    /** Entry ids, in the order of the positions above. */
    private static final int[] ITEMS = {R.id.yuyangshezhi_btn, R.id.display_scale_btn, R.id.btnAppUpdate,
            R.id.zhangdandayingji_btn, R.id.bianqiandayingji_btn, R.id.xiaopiaoyangshi_btn, R.id.qianxiangshezhi_btn};

    private MoreFunctionPopupWindow() {
    }

    public static void show(Activity activity, PopupWindowOnClickListener.MorefunctionOnClickListener listener) {
        NestedDimPopup.show(activity, R.layout.popupwindow_more_function, (contentView, popupWindow) -> {
            for (int i = 0; i < ITEMS.length; i++) {
                // A per-iteration copy of i is needed because the lambda may only capture an
                // effectively final variable.
                int position = i;
                contentView.findViewById(ITEMS[i]).setOnClickListener(v -> {
                    NestedDimPopup.dismiss(popupWindow);
                    listener.onClick(position);
                });
            }
        });
    }
}
