/*
 * Shows a full-screen modal popup over the activity that waits for a gateway payment, then
 * switches to a paid or failed result on the same window. The state field is the single switch:
 * show resets it to WAITING, showPaid and showFailed move it on, and applyState maps it to which
 * views are visible. The cancel and close buttons both go through handleCancel, which decides from
 * the state and from RetailDisplayManager whether a tap only closes the popup or also cancels the
 * payment. Call show first, because showPaid and showFailed only change the views and never
 * display the window.
 */
package com.lanvavia.uhmcs.popupwindow;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvavia.uhmcs.R;
import com.lanvavia.uhmcs.display.RetailDisplayManager;
import com.lanvavia.uhmcs.utils.DialogFitHelper;

/**
 * Gateway payment wait popup：等待支付。
 */
public class GatewayPayWaitPopupWindow {

    private final Activity context;
    private PopupWindow popupWindow;

    private ProgressBar progressBar;
    private TextView hintTv;
    private TextView statusTv;
    private TextView amountTv;
    private TextView titleTv;
    private TextView cancelBtn;
    private TextView closeBtn;

    /**
     * handleCancel reads this to tell a cancel during waiting apart from closing after a result.
     */
    private State state = State.WAITING;
    /**
     * Optional and may be null; it runs only for a cancel while waiting, when no checkout is
     * delivered and no gateway payment is active.
     */
    private Runnable onCancelListener;

    public enum State {
        WAITING, PAID, FAILED
    }

    public GatewayPayWaitPopupWindow(Activity context) {
        this.context = context;
        initPopup();
    }

    private void initPopup() {
        View view = LayoutInflater.from(context).inflate(R.layout.popupwindow_gateway_pay_wait, null);
        DialogFitHelper.fitPopupRoot(view);

        progressBar = view.findViewById(R.id.gateway_wait_progress);
        hintTv = view.findViewById(R.id.gateway_wait_hint_tv);
        statusTv = view.findViewById(R.id.gateway_wait_status_tv);
        amountTv = view.findViewById(R.id.gateway_wait_amount_tv);
        titleTv = view.findViewById(R.id.gateway_wait_title_tv);
        cancelBtn = view.findViewById(R.id.gateway_wait_cancel_btn);
        closeBtn = view.findViewById(R.id.gateway_wait_close_btn);

        // Both buttons share one handler, but applyState shows only cancel in WAITING and only
        // close in FAILED, so the state decides what a tap does.
        cancelBtn.setOnClickListener(v -> handleCancel());
        closeBtn.setOnClickListener(v -> handleCancel());

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // MATCH_PARENT on both axes with focusable true makes the popup cover the whole screen,
        // and with outside touch off, taps do not reach the activity underneath.
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(false);
        popupWindow.setFocusable(true);
        popupWindow.setClippingEnabled(false);
        // Elevation is in pixels, so density scales 8dp: at density 2.0 this is 16px.
        popupWindow.setElevation(dm.density * 8f);
    }

    public void setOnCancelListener(Runnable onCancelListener) {
        this.onCancelListener = onCancelListener;
    }

    public void show(String amountText) {
        show(context.getString(R.string.online_pay_dialog_title),
                context.getString(R.string.online_pay_dialog_hint), amountText);
    }

    /**
     * 终端等待确认，文案由调用方传入。
     */
    public void showTerminalWaiting(String title, String hint, String amountText) {
        show(title, hint, amountText);
    }

    /**
     * Each call resets the state to WAITING, so a second call after FAILED brings back the spinner
     * and cancel button. An empty title or hint keeps the text already on screen, which is the
     * layout's text on first show.
     */
    public void show(String title, String hint, String amountText) {
        state = State.WAITING;
        if (titleTv != null && !TextUtils.isEmpty(title)) {
            titleTv.setText(title);
        }
        if (hintTv != null && !TextUtils.isEmpty(hint)) {
            hintTv.setText(hint);
        }
        applyState();
        if (amountTv != null) {
            // isEmpty is true for both null and "", so a missing amount hides the line instead of
            // leaving an empty gap.
            amountTv.setText(TextUtils.isEmpty(amountText) ? "" : amountText);
            amountTv.setVisibility(TextUtils.isEmpty(amountText) ? View.GONE : View.VISIBLE);
        }
        // Because of this guard, a repeat call while open only refreshes the text and state in
        // place.
        if (!popupWindow.isShowing()) {
            popupWindow.showAtLocation(context.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        }
    }

    /**
     * No button is visible in PAID, so the caller must close the popup with dismiss().
     */
    public void showPaid() {
        state = State.PAID;
        applyState();
    }

    /**
     * applyState runs first and sets only the red colour for FAILED; the text is set here, and a
     * null or empty message falls back to the default failure string.
     */
    public void showFailed(String message) {
        state = State.FAILED;
        applyState();
        if (statusTv != null) {
            statusTv.setText(TextUtils.isEmpty(message)
                    ? context.getString(R.string.online_pay_dialog_failed) : message);
        }
    }

    public boolean isShowing() {
        return popupWindow != null && popupWindow.isShowing();
    }

    public void dismiss() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    /**
     * Every case sets all five views, so a change from any state to any other leaves no stale
     * visibility. PAID writes its own status text, while FAILED leaves the text to showFailed.
     */
    private void applyState() {
        switch (state) {
            case WAITING:
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                if (hintTv != null) {
                    hintTv.setVisibility(View.VISIBLE);
                }
                if (cancelBtn != null) {
                    cancelBtn.setVisibility(View.VISIBLE);
                }
                if (closeBtn != null) {
                    closeBtn.setVisibility(View.GONE);
                }
                if (statusTv != null) {
                    statusTv.setVisibility(View.GONE);
                }
                break;
            case PAID:
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                if (hintTv != null) {
                    hintTv.setVisibility(View.GONE);
                }
                if (cancelBtn != null) {
                    cancelBtn.setVisibility(View.GONE);
                }
                if (closeBtn != null) {
                    closeBtn.setVisibility(View.GONE);
                }
                if (statusTv != null) {
                    statusTv.setVisibility(View.VISIBLE);
                    statusTv.setText(context.getString(R.string.online_pay_dialog_paid));
                    statusTv.setTextColor(context.getColor(R.color.black));
                }
                break;
            case FAILED:
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                if (hintTv != null) {
                    hintTv.setVisibility(View.GONE);
                }
                if (cancelBtn != null) {
                    cancelBtn.setVisibility(View.GONE);
                }
                if (closeBtn != null) {
                    closeBtn.setVisibility(View.VISIBLE);
                }
                if (statusTv != null) {
                    statusTv.setVisibility(View.VISIBLE);
                    statusTv.setTextColor(context.getColor(R.color.mr_red_000));
                }
                break;
            default:
                break;
        }
    }

    private void handleCancel() {
        // Once a result is shown, a button tap only closes the popup.
        if (state == State.FAILED || state == State.PAID) {
            dismiss();
            return;
        }
        // After the checkout is delivered, cancelling only closes the popup and does not cancel
        // the payment.
        if (RetailDisplayManager.getInstance().isCheckoutDelivered()) {
            dismiss();
            return;
        }
        // The popup is dismissed first. After that, exactly one path runs: the gateway cancel when
        // a payment is active, otherwise the listener if one is set.
        dismiss();
        if (RetailDisplayManager.getInstance().hasActiveGatewayPayment()) {
            RetailDisplayManager.getInstance().cancelGatewayPayment();
        } else if (onCancelListener != null) {
            onCancelListener.run();
        }
    }
}
