/*
 * A focusable TextView that builds its text from key events instead of an input method: printable
 * characters are appended, delete removes the last one, and Enter and Escape/Function become
 * listener callbacks. Every setText, including its own, passes through the TextWatcher, so the
 * text-change listener hears each keystroke.
 */
package com.lanvavia.uhmcs.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.TextView;

/**
 * 不弹软键盘的输入框：文字来自弹窗自带数字键盘或硬件键盘/扫码枪（获得焦点时）。
 * 回车 = 输入完成，Esc/Fn = 功能键，退格删最后一个字符；每次文字变化都回调。
 */
public class CustomInputTextView extends TextView {

    public interface OnInputCompleteListener {
        void onInputComplete(String code);
    }

    public interface OnTextChangeListener {
        void onTextChange(String text);
    }

    public interface OnFnListener {
        void onFn();
    }

    private OnInputCompleteListener onInputCompleteListener;
    private OnTextChangeListener onTextChangeListener;
    private OnFnListener onFnListener;

    public CustomInputTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
        // Focusable in touch mode so that tapping the view gives it focus and hardware key events
        // reach onKeyDown.
        setFocusableInTouchMode(true);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Fires after every text change, whether it comes from this view's key handling or
                // from an outside setText call.
                if (onTextChangeListener != null) {
                    onTextChangeListener.onTextChange(s.toString());
                }
            }
        });
    }

    public void setOnInputCompleteListener(OnInputCompleteListener listener) {
        onInputCompleteListener = listener;
    }

    public void setOnTextChangeListener(OnTextChangeListener listener) {
        onTextChangeListener = listener;
    }

    public void setOnFnListener(OnFnListener listener) {
        onFnListener = listener;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        String text = getText().toString();
        if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
            if (onInputCompleteListener != null) {
                // The text is passed on but not cleared; the listener clears it if needed.
                onInputCompleteListener.onInputComplete(text);
            }
            // Consumed even without a listener, so Enter never reaches the parent view.
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_ESCAPE || keyCode == KeyEvent.KEYCODE_FUNCTION) {
            if (onFnListener != null) {
                onFnListener.onFn();
            }
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            // On empty text the key is still consumed and nothing happens.
            if (!text.isEmpty()) {
                setText(text.substring(0, text.length() - 1));
            }
            return true;
        }
        int ch = event.getUnicodeChar();
        // Only characters above the space are appended; space, control characters and keys with no
        // character (getUnicodeChar returns 0) go to the default handling. For example a scanner's
        // '5' gives 53 and is appended.
        if (ch > ' ') {
            setText(text + (char) ch);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
