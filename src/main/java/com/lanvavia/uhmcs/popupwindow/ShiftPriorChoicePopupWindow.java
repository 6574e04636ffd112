/*
 * Shows a full-screen, dimmed popup with a message and lets the user pick "separate" or "combine"
 * through a callback. The constructor stores its arguments and builds the whole popup right away,
 * so show() can be called as soon as the object exists. Once the root view is laid out, a posted
 * task re-positions the popup from the screen and view sizes. Each of the four buttons dismisses
 * the popup, and only the two choice buttons notify the listener.
 */
package com.lanvavia.uhmcs.popupwindow;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lanvavia.uhmcs.R;
import com.lanvavia.uhmcs.utils.DialogFitHelper;

/**
 * 换班提示弹窗：用户选择「拆开」或「组合」。
 */
public class ShiftPriorChoicePopupWindow {

    public interface OnChoiceListener {
        void onSeparate();
        void onCombine();
    }

    private final Activity context;
    private final String message;
    private final OnChoiceListener listener;
    private PopupWindow popupWindow;

    public ShiftPriorChoicePopupWindow(Activity activity, String message, OnChoiceListener listener) {
        this.context = activity;
        this.message = message;
        this.listener = listener;
        initPopup();
    }

    private void initPopup() {
        View view = LayoutInflater.from(context).inflate(R.layout.popupwindow_shift_prior_choice, null);
        DialogFitHelper.fitPopupRoot(view);
        // The popup is focusable and fills the screen, and the inflated root covers it with a
        // semi-transparent backdrop.
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setOutsideTouchable(false);
        view.setBackgroundColor(context.getColor(R.color.black60));
        // center the popup on screen once it has been laid out
        view.post(() -> {
            DisplayMetrics dm = new DisplayMetrics();
            context.getWindowManager().getDefaultDisplay().getMetrics(dm);
            // Example: a 1080-pixel-wide screen and a 900-pixel-wide view give x = (1080 - 900) /
            // 2 = 90.
            int x = (dm.widthPixels - view.getWidth()) / 2;
            int y = (dm.heightPixels - view.getHeight()) / 2;
            popupWindow.update(x, y, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        });

        TextView hintTv = view.findViewById(R.id.hint_tv);
        hintTv.setText(message);

        view.findViewById(R.id.btn_separate).setOnClickListener(v -> {
            // The popup is dismissed before the callback runs, and a null listener means the click
            // only closes it.
            popupWindow.dismiss();
            if (listener != null) listener.onSeparate();
        });
        view.findViewById(R.id.btn_combine).setOnClickListener(v -> {
            popupWindow.dismiss();
            if (listener != null) listener.onCombine();
        });
        // Cancel and close share this listener, so neither one reaches the listener.
        View.OnClickListener closeListener = v -> popupWindow.dismiss();
        view.findViewById(R.id.btn_cancel).setOnClickListener(closeListener);
        view.findViewById(R.id.guanbi_btn).setOnClickListener(closeListener);
    }

    public void show() {
        // This guard stops a second call from showing the popup again while it is still visible.
        if (popupWindow.isShowing()) return;
        View anchor = context.getWindow().getDecorView();
        popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, 0, 0);
    }
}
