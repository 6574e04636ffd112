/*
 * Stand-in for XPopup's CenterPopupView (library not served here): shows the layout of
 * getImplLayoutId() centred in a dialog over a dimmed screen, with the members the app's popups
 * call.
 */
package com.lxj.xpopup.core;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.Window;
import android.widget.FrameLayout;

public abstract class CenterPopupView extends FrameLayout {

    private Dialog dialog;
    private Runnable afterDismiss;

    public CenterPopupView(Context context) {
        super(context);
    }

    protected abstract int getImplLayoutId();

    /** Called once the layout is inflated, before the popup shows. */
    protected void onCreate() {
    }

    /** Called once the popup is gone, whichever way it was closed. */
    protected void onDismiss() {
    }

    public CenterPopupView show() {
        LayoutInflater.from(getContext()).inflate(getImplLayoutId(), this, true);
        dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(this);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.setOnDismissListener(d -> {
            onDismiss();
            if (afterDismiss != null) {
                afterDismiss.run();
            }
        });
        onCreate();
        // The popup appears and disappears without the scale-and-fade animation that the library's
        // centre popups use.
        dialog.show();
        return this;
    }

    public void dismiss() {
        dismissWith(null);
    }

    /** Runs the task once the popup is gone. */
    public void dismissWith(Runnable afterDismiss) {
        this.afterDismiss = afterDismiss;
        dialog.dismiss();
    }
}
