/*
 * Builds the keyboard entirely in code. A vertical LinearLayout holds a title, three letter rows
 * (the last one framed by shift and backspace), a Done button and a hint; it is wrapped in a
 * ScrollView and FrameLayout and shown in a plain Dialog with a transparent, dimmed window. Key
 * taps go straight to the Callback; the dialog holds no text itself, so the caller applies each
 * character and backspace. Shift state lives in a one-element array shared by the shift handler
 * and every letter handler, and applyCaseMode relabels the letter keys from the base character
 * stored in each key's tag. Closing the dialog through Done or cancel does not notify the
 * callback.
 */
package com.lanvavia.uhmcs.util;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import com.lanvavia.uhmcs.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Centered dialog keyboard with letter keys a–z, shift, backspace and Done to dismiss.
 */
public final class AlphanumericKeyboardDialog {

    public interface Callback {
        void onCharacter(String text);

        void onBackspace();
    }

    private AlphanumericKeyboardDialog() {
    }

    public static void show(Activity activity, Callback callback) {
        // Nothing is shown without a live activity or a callback to receive keys.
        if (activity == null || activity.isFinishing() || callback == null) {
            return;
        }
        // A one-element array, because lambdas can only capture effectively final locals; it
        // starts lowercase on every show and is shared by all key handlers of this dialog.
        final boolean[] upper = {false};

        LinearLayout keyboard = new LinearLayout(activity);
        keyboard.setOrientation(LinearLayout.VERTICAL);

        keyboard.setBackgroundResource(R.drawable.login_card_bg);
        keyboard.setPadding(dp(activity, 16), dp(activity, 16), dp(activity, 16), dp(activity, 16));
        keyboard.setClipToPadding(false);
        keyboard.setClipChildren(false);
        
        android.util.DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // The width is the smaller of the dimen and 67.6% of the screen width, e.g. a 1280px
        // screen gives 865px, so a 720px dimen wins.
        int maxWidth = Math.min(activity.getResources().getDimensionPixelSize(R.dimen.login_alpha_dialog_max_width), (int)(dm.widthPixels * 0.676f));

        TextView title = new TextView(activity);
        title.setText(activity.getString(R.string.login_alpha_keyboard_title));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        title.setTextColor(0xFF0F172A);
        keyboard.addView(title);

        String[] latinRows = new String[]{
                "qwertyuiop",
                "asdfghjkl",
                "zxcvbnm"
        };
        // keySize becomes each key's fixed height and minimum height; keyGap is passed on as the
        // vertical padding inside each key, not spacing between keys.
        int keySize = dp(activity, 64);
        int keyGap = dp(activity, 6);
        List<AppCompatButton> letterKeys = new ArrayList<>();

        for (int r = 0; r < latinRows.length; r++) {
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setClipChildren(false);
            row.setClipToPadding(false);
            LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            rowLp.topMargin = dp(activity, 8);
            row.setLayoutParams(rowLp);

            // Only the bottom row gets shift before its letters and backspace after them. Both
            // have weight 1.2 against 1 for each letter, so with 7 letters the row splits 9.4
            // weight units and each action key is 1.2/9.4 of the width.
            if (r == 2) {
                AppCompatButton shift = buildActionKey(activity, keySize, keyGap, "⇧");
                shift.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26f);
                shift.setOnClickListener(v -> {
                    upper[0] = !upper[0];
                    applyCaseMode(letterKeys, shift, upper[0]);
                });
                row.addView(shift, flexParams(keySize, 1.2f));
            }

            // Each handler captures its own base letter, and the tag stores it as a Character for
            // applyCaseMode to read.
            for (char base : latinRows[r].toCharArray()) {
                AppCompatButton key = buildLetterKey(activity, keySize, keyGap, String.valueOf(base));
                key.setTag(base);
                key.setOnClickListener(v -> {
                    // The output is built from the base letter rather than the button label;
                    // Locale.ROOT maps a–z to A–Z whatever the device locale is.
                    String text = String.valueOf(base);
                    if (upper[0]) {
                        text = text.toUpperCase(Locale.ROOT);
                    }
                    callback.onCharacter(text);
                });
                letterKeys.add(key);
                row.addView(key, flexParams(keySize, 1f));
            }

            if (r == 2) {
                AppCompatButton bs = buildBackspaceKey(activity, keySize, keyGap);
                bs.setOnClickListener(v -> callback.onBackspace());
                row.addView(bs, flexParams(keySize, 1.2f));
            }

            keyboard.addView(row);
        }

        // Done only dismisses the dialog (its listener is set after the dialog exists) and sends
        // nothing to the callback.
        AppCompatButton doneBtn = new AppCompatButton(activity);
        doneBtn.setText(activity.getString(R.string.login_alpha_keyboard_done));
        doneBtn.setAllCaps(false);
        doneBtn.setGravity(Gravity.CENTER);
        doneBtn.setTextColor(0xFF0F172A);
        doneBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f);
        doneBtn.setTypeface(doneBtn.getTypeface(), Typeface.BOLD);
        doneBtn.setBackgroundResource(R.drawable.login_button_bg);
        doneBtn.setStateListAnimator(null);
        LinearLayout.LayoutParams doneLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 52));
        doneLp.topMargin = dp(activity, 12);
        doneBtn.setLayoutParams(doneLp);
        keyboard.addView(doneBtn);

        TextView hint = new TextView(activity);
        hint.setText(activity.getString(R.string.login_alpha_keyboard_hint));
        hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        hint.setTextColor(0xFF888888);
        hint.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams hintLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        hintLp.topMargin = dp(activity, 8);
        hint.setLayoutParams(hintLp);
        keyboard.addView(hint);

        // The ScrollView lets the fixed-width keyboard scroll when it is taller than the window,
        // and the FrameLayout centers it horizontally inside the full-width window.
        ScrollView scroll = new ScrollView(activity);
        scroll.setClipToPadding(false);
        scroll.addView(keyboard, new ViewGroup.LayoutParams(
                maxWidth,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        FrameLayout wrapper = new FrameLayout(activity);
        FrameLayout.LayoutParams scrollLp = new FrameLayout.LayoutParams(
                maxWidth,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL);
        wrapper.addView(scroll, scrollLp);

        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(wrapper);
        // The back key can close the dialog, with the same silent effect as Done.
        dialog.setCancelable(true);

        doneBtn.setOnClickListener(v -> dialog.dismiss());

        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The window spans the full width with a transparent background, so only the
            // keyboard's own card background is visible.
            window.setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams attrs = window.getAttributes();
            // Dims the activity behind to 55%; the FLAG_DIM_BEHIND flag is what makes dimAmount
            // take effect.
            attrs.dimAmount = 0.55f;
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setAttributes(attrs);
        }
        dialog.show();
    }

    /**
     * Keys without a Character tag are skipped. While upper case is on, shift shows the pressed
     * background and bold text.
     */
    private static void applyCaseMode(List<AppCompatButton> letterKeys, AppCompatButton shift, boolean uppercase) {
        for (AppCompatButton key : letterKeys) {
            Object tag = key.getTag();
            if (!(tag instanceof Character)) {
                continue;
            }
            char base = (Character) tag;
            String label = String.valueOf(base);
            if (uppercase) {
                label = label.toUpperCase(Locale.ROOT);
            }
            key.setText(label);
        }
        if (shift != null) {
            shift.setBackgroundResource(uppercase ? R.drawable.login_key_pressed : R.drawable.login_key_selector);
            shift.setTypeface(shift.getTypeface(), uppercase ? Typeface.BOLD : Typeface.NORMAL);
        }
    }

    private static LinearLayout.LayoutParams flexParams(int keySize, float weight) {
        // Zero width with a weight lets LinearLayout share the row width by weight, while the
        // height is fixed at keySize.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, keySize, weight);
        // These margins are raw pixels and are not scaled by density.
        lp.setMargins(4, 4, 4, 4);
        return lp;
    }

    private static AppCompatButton buildLetterKey(Activity activity, int keySize, int keyPadding, String text) {
        AppCompatButton b = new AppCompatButton(activity);
        styleKeyButton(b, keySize, keyPadding);
        b.setText(text);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f);
        return b;
    }

    private static AppCompatButton buildActionKey(Activity activity, int keySize, int keyPadding, String text) {
        // Uses the same styling as a letter key at 18sp; the caller raises shift to 26sp
        // afterwards.
        AppCompatButton b = buildLetterKey(activity, keySize, keyPadding, text);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
        return b;
    }

    private static AppCompatButton buildBackspaceKey(Activity activity, int keySize, int keyPadding) {
        AppCompatButton b = buildLetterKey(activity, keySize, keyPadding, "⌫");
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28f);
        return b;
    }

    private static void styleKeyButton(AppCompatButton b, int keySize, int keyPadding) {
        b.setAllCaps(false);
        b.setGravity(Gravity.CENTER);
        b.setMinHeight(keySize);
        b.setMinimumHeight(keySize);
        b.setPadding(0, keyPadding, 0, keyPadding);
        b.setIncludeFontPadding(true);
        b.setBackgroundResource(R.drawable.login_key_selector);
        // Both tint lists are cleared so the selector drawable is shown without a theme tint.
        b.setBackgroundTintList(null);
        b.setSupportBackgroundTintList(null);
        b.setTextColor(0xFF0F172A);
        b.setStateListAnimator(null);
    }

    private static int dp(Activity activity, int dp) {
        // Converts dp to pixels with rounding, e.g. 16dp at density 2.625 gives 42px.
        return Math.round(dp * activity.getResources().getDisplayMetrics().density);
    }
}
