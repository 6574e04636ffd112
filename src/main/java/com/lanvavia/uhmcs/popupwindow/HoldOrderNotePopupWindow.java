/*
 * Shows a full-screen dimmed popup with a note field and reports the outcome to a Listener: a
 * trimmed note, an empty note, or a cancellation. The constructor builds the popup and wires every
 * handler once. show() then attaches it to the activity's decor view and raises the keyboard.
 * Every exit path calls dismiss() first, which hides the keyboard and closes the window, and only
 * then calls the listener. Nothing clears the field, so text typed before a dismiss is still there
 * if the same instance is shown again.
 */
package com.lanvavia.uhmcs.popupwindow;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.lanvavia.uhmcs.R;
import com.lanvavia.uhmcs.utils.DialogFitHelper;

/**
 * 挂单备注：确定或回车提交备注，跳过提交空备注；取消/关闭/点击背景回调取消。
 */
public class HoldOrderNotePopupWindow {

    /**
     * The activity is used for inflation, for the input-method service and, in show(), as the
     * window the popup is anchored to.
     */
    private final Activity context;
    private final Listener listener;
    private PopupWindow popupWindow;
    private EditText etNote;

    public interface Listener {
        void onConfirm(String note);

        void onCancelled();
    }

    public HoldOrderNotePopupWindow(Activity context, Listener listener) {
        this.context = context;
        this.listener = listener;
        initPopup();
    }

    private void initPopup() {
        View contentView = LayoutInflater.from(context).inflate(R.layout.popupwindow_hold_order_note, null);
        DialogFitHelper.fitPopupRoot(contentView);
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        contentView.setBackgroundColor(context.getColor(R.color.black60));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        // This asks for the keyboard to appear when the popup window takes focus; show() also
        // requests it explicitly once the field is focused.
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        etNote = contentView.findViewById(R.id.et_hold_note);
        View holdNoteCard = contentView.findViewById(R.id.hold_note_card);
        // 拦截卡片区域点击，避免穿透到背景触发取消
        if (holdNoteCard != null) {
            holdNoteCard.setOnClickListener(v -> {
            });
        }

        // This shared confirm step backs the confirm button and both key handlers. Trimming turns
        // "  table 5 " into "table 5" and whitespace-only input into "", which the listener cannot
        // tell apart from a skip. Closing before notifying means the listener runs with the popup
        // already gone.
        final Runnable confirmWithNote = () -> {
            String note = "";
            if (etNote != null && etNote.getText() != null) {
                note = etNote.getText().toString().trim();
            }
            dismiss();
            if (listener != null) {
                listener.onConfirm(note);
            }
        };

        // 输入法「完成」(actionId 6)、回车键 (KEYCODE_ENTER) 或小键盘回车 (KEYCODE_NUMPAD_ENTER) 按下时提交备注
        if (etNote != null) {
            etNote.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    confirmWithNote.run();
                    return true;
                }
                // Some keyboards report Enter here with a key event instead of the done action.
                // Reacting only to ACTION_DOWN keeps the matching key-up from confirming a second
                // time.
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN) {
                    confirmWithNote.run();
                    return true;
                }
                return false;
            });
            // Hardware and numeric-keypad Enter presses may reach the field as raw key events
            // without any editor action, so they are handled here too.
            etNote.setOnKeyListener((v, keyCode, event) -> {
                if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)
                        && event.getAction() == KeyEvent.ACTION_DOWN) {
                    confirmWithNote.run();
                    return true;
                }
                return false;
            });
        }

        contentView.findViewById(R.id.btn_confirm).setOnClickListener(v -> confirmWithNote.run());

        // Skipping goes through onConfirm with "" rather than onCancelled, so the order is still
        // held, just without a note.
        contentView.findViewById(R.id.btn_skip_note).setOnClickListener(v -> {
            dismiss();
            if (listener != null) {
                listener.onConfirm("");
            }
        });

        // The cancel button, the close button and taps on all_view all lead to dismissal followed
        // by onCancelled.
        contentView.findViewById(R.id.btn_cancel).setOnClickListener(v -> cancel());
        contentView.findViewById(R.id.guanbi_btn).setOnClickListener(v -> cancel());
        contentView.findViewById(R.id.all_view).setOnClickListener(v -> cancel());
    }

    private void cancel() {
        dismiss();
        if (listener != null) {
            listener.onCancelled();
        }
    }

    /**
     * This is false before the first show and after any dismissal, which lets callers ignore keys
     * meant for this popup at those times.
     */
    public boolean isShowing() {
        return popupWindow != null && popupWindow.isShowing();
    }

    /**
     * 供外部在收到外接键盘回车时调用，提交当前输入的备注。
     */
    public void confirmFromExternalKey() {
        // The guard stops an Enter passed in by the host after the popup has closed from reporting
        // the note a second time.
        if (!isShowing()) {
            return;
        }
        if (etNote == null) {
            return;
        }
        String note = "";
        if (etNote.getText() != null) {
            note = etNote.getText().toString().trim();
        }
        dismiss();
        if (listener != null) {
            listener.onConfirm(note);
        }
    }

    public void show() {
        View parent = context.getWindow().getDecorView();
        // The popup is placed at the top-left of the activity's decor view with no gravity, and
        // its MATCH_PARENT size makes it cover the whole window.
        popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, 0, 0);
        if (etNote != null) {
            // Focus and the keyboard request are posted so they run after the popup window is
            // attached. Before that the field has no window to take focus in.
            etNote.post(() -> {
                etNote.requestFocus();
                InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.showSoftInput(etNote, InputMethodManager.SHOW_IMPLICIT);
                }
            });
        }
    }

    /**
     * The keyboard is hidden using the field's window token before the popup closes, while that
     * token still belongs to a live window.
     */
    private void dismiss() {
        if (etNote != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(etNote.getWindowToken(), 0);
            }
        }
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

}
