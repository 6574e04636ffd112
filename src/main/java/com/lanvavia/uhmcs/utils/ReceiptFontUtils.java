/*
 * Checks whether the configured receipt language is "en" or "es" and, if so, restyles on-screen
 * receipt views and emits ESC/POS commands for the smaller printer font and its wider line widths.
 * Every language-dependent helper goes through isLatinScript, so a single language lookup drives
 * both the view styling and the printed byte stream.
 */
package com.lanvavia.uhmcs.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ReceiptFontUtils {

    /**
     * Multiplies the current pixel size, so 24px text becomes 14.88px; styling the same view again
     * shrinks it further, to about 9.23px.
     */
    private static final float ENGLISH_SIZE_SCALE = 0.62f;
    private static final float ENGLISH_LETTER_SPACING = -0.05f;

    private ReceiptFontUtils() {
    }

    public static boolean isEnglish(Context context) {
        return isLatinScript(context);
    }

    public static boolean isLatinScript(Context context) {
        String language = ReceiptConfigUtils.getInstance(context).resolveReceiptLanguageCode(context);
        return "en".equalsIgnoreCase(language)
                || "es".equalsIgnoreCase(language);
    }

    /**
     * Does nothing for non-Latin languages or a null view; otherwise walks the whole view tree.
     */
    public static void applyEnglishStyle(View view, Context context) {
        if (!isLatinScript(context) || view == null) {
            return;
        }
        applyEnglishStyleRecursive(view);
    }

    private static void applyEnglishStyleRecursive(View view) {
        // Any TextView subclass is styled and not descended into; other ViewGroups are walked
        // depth-first.
        if (view instanceof TextView) {
            applyEnglishTextStyle((TextView) view);
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyEnglishStyleRecursive(group.getChildAt(i));
            }
        }
    }

    private static void applyEnglishTextStyle(TextView textView) {
        float currentSize = textView.getTextSize();
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, currentSize * ENGLISH_SIZE_SCALE);
        textView.setIncludeFontPadding(false);
        // Boldness is read before the typeface is replaced, so bold labels stay bold in monospace.
        boolean bold = textView.getTypeface() != null && textView.getTypeface().isBold();
        textView.setTypeface(Typeface.MONOSPACE, bold ? Typeface.BOLD : Typeface.NORMAL);
        textView.setLetterSpacing(ENGLISH_LETTER_SPACING);
    }

    /**
     * Characters per line: format 0 selects the smaller width and any other value the larger one;
     * Latin receipts fit more characters because they print in the narrower font B.
     */
    public static int getLineWidth(Context context, int format) {
        if (isLatinScript(context)) {
            return format == 0 ? 42 : 64;
        }
        return format == 0 ? 32 : 48;
    }

    public static int[] getGoodsColumnWidths(Context context, int format) {
        // Widths are the same for every language and sum to 32 and 48, matching the non-Latin line
        // widths.
        return format == 0 ? new int[]{14, 4, 7, 7} : new int[]{24, 6, 9, 9};
    }

    public static void applyGoodsTableFont(ByteArrayOutputStream baos) throws IOException {
        // ESC M 0 selects ESC/POS font A.
        baos.write(new byte[]{0x1b, 0x4d, 0x00});
    }

    public static int[] getGoodsColumnLayoutWeights(Context context, int format) {
        return getGoodsColumnWidths(context, format);
    }

    public static void applyEnglishPrinterFont(ByteArrayOutputStream baos, Context context) throws IOException {
        if (!isLatinScript(context)) {
            return;
        }
        // ESC M 1 selects the smaller font B.
        baos.write(new byte[]{0x1b, 0x4d, 0x01});
    }

    public static void applyHeaderFooterFont(ByteArrayOutputStream baos, Context context, boolean compactEnglishHeaderFooter)
            throws IOException {
        if (!compactEnglishHeaderFooter || !isLatinScript(context)) {
            applyGoodsTableFont(baos);
            return;
        }
        baos.write(new byte[]{0x1b, 0x4d, 0x01});
    }

    public static int getHeaderFooterWidth(Context context, int format, boolean compactEnglishHeaderFooter) {
        // Mirrors applyHeaderFooterFont so the width matches the font chosen there: compact Latin
        // gives 42 or 64, every other case 32 or 48.
        if (!compactEnglishHeaderFooter || !isLatinScript(context)) {
            return format == 0 ? 32 : 48;
        }
        return getLineWidth(context, format);
    }

    public static void applyHeaderFooterLineSpacing(ByteArrayOutputStream baos, boolean compactEnglishHeaderFooter,
                                                    Context context) throws IOException {
        // Without compact mode, line spacing goes back to the default instead of being tightened.
        if (!compactEnglishHeaderFooter) {
            restoreLineSpacing(baos);
            return;
        }
        // ESC 3 n: set line spacing to n dots
        baos.write(new byte[]{0x1b, 0x33, (byte) (isLatinScript(context) ? 20 : 26)});
    }

    public static void restoreLineSpacing(ByteArrayOutputStream baos) throws IOException {
        // ESC 2 restores the printer's default line spacing, undoing an earlier ESC 3.
        baos.write(new byte[]{0x1b, 0x32});
    }
}
