/*
 * Stand-in for the dialogui library (not served here): only what the app calls, a loading dialog made
 * by DialogUIUtils.showLoading(...), shown with BuildBean.show() and closed with DialogUIUtils.dismiss(bean).
 */
package com.dou361.dialogui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dou361.dialogui.bean.BuildBean;

public class DialogUIUtils {

    /** A loading dialog: spinner beside (or above, when vertical) the message, on a white or dark card. */
    public static BuildBean showLoading(Context context, CharSequence msg, boolean isVertical, boolean cancelable,
            boolean outsideTouchable, boolean isWhiteBg) {
        float dp = context.getResources().getDisplayMetrics().density;
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(isVertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER);
        int pad = (int) (20 * dp);
        card.setPadding(pad, pad, pad, pad);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(isWhiteBg ? Color.WHITE : 0xCC000000);
        bg.setCornerRadius(8 * dp);
        card.setBackground(bg);
        card.addView(new ProgressBar(context));
        TextView text = new TextView(context);
        text.setText(msg);
        text.setTextColor(isWhiteBg ? Color.BLACK : Color.WHITE);
        text.setPadding(pad / 2, pad / 2, pad / 2, 0);
        card.addView(text);

        Dialog dialog = new Dialog(context);
        dialog.setContentView(card);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(outsideTouchable);
        return new BuildBean(dialog);
    }

    public static void dismiss(BuildBean bean) {
        if (bean != null && bean.dialog.isShowing()) {
            bean.dialog.dismiss();
        }
    }
}
