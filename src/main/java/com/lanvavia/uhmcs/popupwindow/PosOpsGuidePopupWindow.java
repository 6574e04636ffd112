/*
 * A centered XPopup dialog inflates the ops guide layout and binds its OK button once the dialog
 * is created.
 */
package com.lanvavia.uhmcs.popupwindow;

import android.content.Context;
import android.view.View;

import com.lxj.xpopup.core.CenterPopupView;
import com.lanvavia.uhmcs.R;
import com.lanvavia.uhmcs.utils.UserUtils;

/**
 * First-time POS tips. The OK button marks the guide as seen and closes it.
 */
public class PosOpsGuidePopupWindow extends CenterPopupView {

    public PosOpsGuidePopupWindow(Context context) {
        super(context);
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.popupwindow_pos_ops_guide;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        View ok = findViewById(R.id.btn_ok);
        ok.setOnClickListener(v -> {
            // The seen flag is saved before dismissing, using the popup's own context.
            UserUtils.getInstance().setPosOpsGuideSeen(getContext());
            dismiss();
        });
    }
}
