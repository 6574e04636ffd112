/*
 * Fits a product card title into at most two lines in its TextView by shrinking the text size,
 * then the line spacing, and leaving any remaining overflow to the end ellipsis. apply works out
 * the usable width, defers through post while the view is unmeasured, and skips refitting when the
 * title and width match the key kept in the view tag. fit runs the size search and fits measures
 * each candidate with an uncapped StaticLayout. One tag slot holds either the PENDING marker or
 * the title|width key, so the two states replace each other.
 */
package com.lanvavia.uhmcs.utils;

import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvavia.uhmcs.R;

/**
 * 商品卡标题自适应：最大 2 行，字号/行距在框内缩小，仍放不下再省略号。
 */
public final class GoodsCardTitleHelper {
    public static final float TITLE_SP_DEFAULT = 18f;
    public static final float TITLE_SP_MIN = 12f;
    public static final float LINE_MULT_DEFAULT = 1.05f;
    public static final float LINE_MULT_MIN = 0.82f;
    /**
     * Marker kept in the view tag while a deferred retry is queued; its own object cannot equal
     * any title|width key string.
     */
    private static final Object PENDING = new Object();

    private GoodsCardTitleHelper() {}

    public static void apply(@Nullable TextView tv, @Nullable CharSequence rawTitle) {
        if (tv == null) return;
        CharSequence title = rawTitle != null ? rawTitle : "";
        tv.setMaxLines(2);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        int width = tv.getWidth() - tv.getPaddingLeft() - tv.getPaddingRight();
        // Before measurement, a fixed layout width is used instead.
        if (width <= 0 && tv.getLayoutParams() != null && tv.getLayoutParams().width > 0) {
            width = tv.getLayoutParams().width - tv.getPaddingLeft() - tv.getPaddingRight();
        }
        if (width <= 0) {
            // 尚未测量出宽度：先显示文字，布局后再重新适配
            tv.setText(title);
            // Only one retry is queued while the marker is set, so repeated binds before layout do
            // not stack posts.
            if (tv.getTag(R.id.tag_goods_title_fit_key) != PENDING) {
                tv.setTag(R.id.tag_goods_title_fit_key, PENDING);
                tv.post(() -> {
                    // Clearing the marker first lets the retry queue again if the view is still
                    // unmeasured. The retry fits the text set last, as a later bind may have
                    // replaced the title.
                    if (PENDING.equals(tv.getTag(R.id.tag_goods_title_fit_key))) {
                        tv.setTag(R.id.tag_goods_title_fit_key, null);
                    }
                    apply(tv, tv.getText());
                });
            }
            return;
        }
        // 标题与宽度未变时跳过重新适配
        String key = title.toString() + "|" + width;
        // Example: "Apple" at 300px gives key "Apple|300"; a rebind with the same title and width
        // only restores the text, keeping the fitted size and spacing.
        if (!key.equals(tv.getTag(R.id.tag_goods_title_fit_key))) {
            tv.setText(title);
            fit(tv, title, width);
            tv.setTag(R.id.tag_goods_title_fit_key, key);
        } else if (!title.equals(tv.getText())) {
            tv.setText(title);
        }
    }

    static void fit(@NonNull TextView tv, @NonNull CharSequence full, int width) {
        int boxH = tv.getHeight() - tv.getPaddingTop() - tv.getPaddingBottom();
        if (boxH <= 0 && tv.getLayoutParams() != null && tv.getLayoutParams().height > 0) {
            boxH = tv.getLayoutParams().height - tv.getPaddingTop() - tv.getPaddingBottom();
        }
        // An unknown height disables the height check, leaving only the two-line limit.
        if (boxH <= 0) boxH = Integer.MAX_VALUE;

        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, TITLE_SP_DEFAULT);
        tv.setLineSpacing(0f, LINE_MULT_DEFAULT);
        // When the default size and spacing fit, the search is skipped.
        if (fits(tv, full, width, boxH, TITLE_SP_DEFAULT, LINE_MULT_DEFAULT)) {
            return;
        }

        // 二分查找能放下的最大字号
        float lo = TITLE_SP_MIN;
        float hi = TITLE_SP_DEFAULT;
        // hi is known not to fit; lo starts at the 12sp floor unchecked and rises with each
        // fitting midpoint. The gap of 6 halves to 3, 1.5, 0.75 and 0.375, so four probes.
        while (hi - lo > 0.5f) {
            float mid = (lo + hi) * 0.5f;
            if (fits(tv, full, width, boxH, mid, LINE_MULT_DEFAULT)) {
                lo = mid;
            } else {
                hi = mid;
            }
        }
        // fits left the view at the last probed size, which may be a failing one, so the chosen
        // size is reapplied.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, lo);
        tv.setLineSpacing(0f, LINE_MULT_DEFAULT);
        // lo can still overflow when even 12sp does not fit.
        if (fits(tv, full, width, boxH, lo, LINE_MULT_DEFAULT)) {
            return;
        }
        // 仍放不下时逐步压缩行距
        float mult = LINE_MULT_DEFAULT;
        while (mult > LINE_MULT_MIN) {
            // Spacing steps down by 0.04 from 1.05 (1.01, 0.97 … about 0.81), about six tries; if
            // none fits, the last spacing stays and maxLines with the end ellipsis clips the text.
            mult -= 0.04f;
            tv.setLineSpacing(0f, mult);
            if (fits(tv, full, width, boxH, lo, mult)) {
                return;
            }
        }
    }

    private static boolean fits(@NonNull TextView tv, @NonNull CharSequence text,
                                int width, int boxH, float sp, float lineMult) {
        // Setting size and spacing on the view first makes tv.getPaint() measure at the candidate
        // size; the view keeps these values afterwards.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        tv.setLineSpacing(0f, lineMult);
        StaticLayout sl = buildLayout(text, tv.getPaint(), width, lineMult, tv.getIncludeFontPadding());
        // More than two lines fails even though the view could ellipsize, since the goal is to
        // show the whole title.
        return sl.getLineCount() <= 2 && sl.getHeight() <= boxH;
    }

    /**
     * The view's include-padding flag is passed so the measured height matches the view's own line
     * layout.
     */
    @NonNull
    private static StaticLayout buildLayout(@NonNull CharSequence text, @NonNull TextPaint paint,
                                            int width, float lineMult, boolean includeFontPad) {
        // Lays out the whole title with no line cap, so a title needing more than two lines is
        // counted as such.
        return StaticLayout.Builder.obtain(text, 0, text.length(), paint, width)
                .setAlignment(Layout.Alignment.ALIGN_CENTER)
                .setLineSpacing(0f, lineMult)
                .setIncludePad(includeFontPad)
                .build();
    }
}
