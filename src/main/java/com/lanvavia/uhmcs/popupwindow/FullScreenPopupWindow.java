/*
 * Base for popups that cover the whole Activity window with a dimmed backdrop. The constructor
 * inflates and fits the layout and wraps it in a focusable full-size PopupWindow for subclasses to
 * fill in, and show() places it over the decor view.
 */
package com.lanvavia.uhmcs.popupwindow;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.lanvavia.uhmcs.R;
import com.lanvavia.uhmcs.utils.DialogFitHelper;

/**
 * 铺满窗口、半透明底的弹窗：布局按窗口适配后放进 popupWindow，show() 盖在 Activity 上。
 */
public abstract class FullScreenPopupWindow {

    protected final Activity context;
    protected final PopupWindow popupWindow;

    protected FullScreenPopupWindow(Activity context, int layoutRes) {
        this.context = context;
        // The layout is inflated with no parent, so the PopupWindow's MATCH_PARENT size governs
        // the root.
        View view = LayoutInflater.from(context).inflate(layoutRes, null);
        DialogFitHelper.fitPopupRoot(view);
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        view.setBackgroundColor(context.getColor(R.color.black60));
    }

    public void show() {
        popupWindow.showAtLocation(context.getWindow().getDecorView(), Gravity.NO_GRAVITY, 0, 0);
    }
}
