/*
 * Builds full-screen PopupWindows over an Activity's decor view. Each one is a dimmed FrameLayout
 * that absorbs clicks and holds a centred card. The card is either inflated from a layout and
 * capped to DialogFitHelper limits, or built in code as a spinner above a message. show first
 * clears focus and hides the keyboard, then hands the card and window to an optional Binder before
 * the popup appears, so listeners are in place at display time. Both builders return null when the
 * Activity is finishing, and dismiss ignores null or already hidden windows.
 */
package com.lanvavia.uhmcs.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvavia.uhmcs.R;

/**
 * 用 {@link PopupWindow} 在 Activity 窗口上叠一层半透明遮罩，并在其中居中显示内容。
 */
public final class NestedDimPopup {

    /**
     * Called once per show, after the window is configured and before it is displayed; it receives
     * the inflated card, not the dim root.
     */
    public interface Binder {
        void onBind(View contentView, PopupWindow popupWindow);
    }

    private NestedDimPopup() {
    }

    @Nullable
    public static PopupWindow show(@NonNull Activity activity, @LayoutRes int layoutRes, @Nullable Binder binder) {
        // Checked before any view is built; callers must handle the null return.
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        View decor = activity.getWindow() != null ? activity.getWindow().getDecorView() : null;
        // Focus is cleared in the Activity window so its keyboard does not stay open beneath the
        // popup.
        clearFocusAndHideIme(decor);
        FrameLayout root = new FrameLayout(activity);
        root.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        root.setBackgroundColor(activity.getColor(R.color.black60));
        // A clickable root consumes taps on the dim area, so they never reach the Activity;
        // outside touches are also disabled below.
        root.setClickable(true);
        root.setFocusable(true);
        root.setFocusableInTouchMode(true);

        // Inflating against root without attaching lets the layout's own width and height become
        // LayoutParams that can be read below.
        View card = LayoutInflater.from(activity).inflate(layoutRes, root, false);
        DialogFitHelper.fitDialogCard(card);
        // Falls back to WRAP_CONTENT when the card has no LayoutParams.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                card.getLayoutParams() != null ? card.getLayoutParams().width : FrameLayout.LayoutParams.WRAP_CONTENT,
                card.getLayoutParams() != null ? card.getLayoutParams().height : FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        if (card.getLayoutParams() != null) {
            lp.width = card.getLayoutParams().width;
            lp.height = card.getLayoutParams().height;
        }
        int maxW = DialogFitHelper.maxDialogWidthPx(activity);
        int maxH = DialogFitHelper.maxDialogHeightPx(activity);
        // Only positive pixel sizes can exceed the caps, because MATCH_PARENT (-1) and
        // WRAP_CONTENT (-2) pass unchanged; for example, a 1200px width with maxW 900 becomes 900.
        if (lp.width > maxW) {
            lp.width = maxW;
        }
        if (lp.height > maxH) {
            lp.height = maxH;
        }
        root.addView(card, lp);

        PopupWindow popupWindow = new PopupWindow(root, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, true);
        // The background is fully transparent, so only the root's dim colour is visible.
        popupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
        popupWindow.setOutsideTouchable(false);
        popupWindow.setFocusable(true);
        // With clipping disabled, the window may extend beyond the screen bounds instead of being
        // clipped to them.
        popupWindow.setClippingEnabled(false);
        // Fields in the card may raise the keyboard, and ADJUST_NOTHING keeps the card from being
        // resized or panned when it does.
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        if (binder != null) {
            binder.onBind(card, popupWindow);
        }
        // With NO_GRAVITY at 0,0 the anchor only supplies a window token; the decor view is
        // preferred and the content view is the fallback.
        View anchor = activity.getWindow() != null
                ? activity.getWindow().getDecorView()
                : activity.findViewById(android.R.id.content);
        popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, 0, 0);
        return popupWindow;
    }

    @Nullable
    public static PopupWindow showLoading(@NonNull Activity activity, @Nullable String message) {
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        FrameLayout root = new FrameLayout(activity);
        root.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        root.setBackgroundColor(activity.getColor(R.color.black60));
        root.setClickable(true);
        FrameLayout card = new FrameLayout(activity);
        card.setBackgroundResource(R.drawable.white_bg);
        // 24dp converted to pixels, e.g. density 2.75 gives 66px; the same value is reused as the
        // gap above the text.
        int pad = Math.round(24f * activity.getResources().getDisplayMetrics().density);
        card.setPadding(pad, pad, pad, pad);
        ProgressBar spinner = new ProgressBar(activity);
        TextView text = new TextView(activity);
        // A null message shows empty text but keeps the top padding.
        text.setText(message != null ? message : "");
        text.setTextColor(activity.getColor(R.color.black));
        text.setTextSize(16);
        text.setPadding(0, pad, 0, 0);
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        column.addView(spinner);
        column.addView(text);
        card.addView(column);
        FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        root.addView(card, cardParams);
        PopupWindow popupWindow = new PopupWindow(root, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
        popupWindow.setOutsideTouchable(false);
        // Unlike show, this popup is not focusable, so key events stay with the Activity while the
        // clickable root still blocks touches.
        popupWindow.setFocusable(false);
        popupWindow.setClippingEnabled(false);
        View anchor = activity.getWindow() != null
                ? activity.getWindow().getDecorView()
                : activity.findViewById(android.R.id.content);
        popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, 0, 0);
        return popupWindow;
    }

    /**
     * Null or non-showing windows are a no-op, so repeated calls are harmless.
     */
    public static void dismiss(@Nullable PopupWindow popupWindow) {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    public static void clearFocusAndHideIme(@Nullable View anyViewInWindow) {
        if (anyViewInWindow == null) {
            return;
        }
        // Given the decor view, this searches the whole window's hierarchy.
        View focused = anyViewInWindow.findFocus();
        if (focused != null) {
            focused.clearFocus();
        }
        InputMethodManager imm = (InputMethodManager) anyViewInWindow.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Uses the view's window token, so only a keyboard attached to that window is hidden.
            imm.hideSoftInputFromWindow(anyViewInWindow.getWindowToken(), 0);
        }
    }
}
