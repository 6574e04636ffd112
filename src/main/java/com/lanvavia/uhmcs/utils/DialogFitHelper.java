/*
 * Keeps popup and dialog views within 96% of the screen width and 94% of its height by rewriting
 * fixed pixel sizes in their layout params. Each entry point reads the display metrics from the
 * view's context, derives the two pixel limits and hands them to clampViewSize, which only ever
 * shrinks a size. capCardHeightWithScroll adds a deferred measure pass: when the card's natural
 * height is above the limit, it pins the card to that limit and lets a scrolling child share the
 * remaining space by weight.
 */
package com.lanvavia.uhmcs.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * 弹窗与子页面最大占屏高度/宽度统一工具。
 */
public final class DialogFitHelper {

    /** 屏幕宽度占比 */
    private static final float MAX_WIDTH_RATIO = 0.96f;
    /** 屏幕高度占比（弹框保证上下有一点间隙） */
    private static final float MAX_HEIGHT_RATIO = 0.94f;

    private DialogFitHelper() {}

    /** clamp 根 View 自身与其直接子 View */
    public static void fitPopupRoot(View root) {
        if (root == null) return;
        DisplayMetrics dm = root.getContext().getResources().getDisplayMetrics();
        // Example: a 1080-pixel-wide screen gives round(1080 × 0.96) = 1037; Math.max keeps each
        // limit at least 1 even if the metrics report zero.
        int maxW = Math.max(1, Math.round(dm.widthPixels * MAX_WIDTH_RATIO));
        int maxH = Math.max(1, Math.round(dm.heightPixels * MAX_HEIGHT_RATIO));
        if (root instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) root;
            // Only direct children are clamped; deeper descendants keep their sizes.
            for (int i = 0; i < vg.getChildCount(); i++) {
                clampViewSize(vg.getChildAt(i), maxW, maxH);
            }
        }
        clampViewSize(root, maxW, maxH);
    }

    /** 给弹窗「卡片根」设置 max width/height */
    public static void fitDialogCard(View card) {
        if (card == null) return;
        DisplayMetrics dm = card.getContext().getResources().getDisplayMetrics();
        int maxW = Math.max(1, Math.round(dm.widthPixels * MAX_WIDTH_RATIO));
        int maxH = Math.max(1, Math.round(dm.heightPixels * MAX_HEIGHT_RATIO));
        clampViewSize(card, maxW, maxH);
    }

    /**
     * Returns the same width limit the fit methods apply, read from the context's current display
     * metrics.
     */
    public static int maxDialogWidthPx(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return Math.max(1, Math.round(dm.widthPixels * MAX_WIDTH_RATIO));
    }

    public static int maxDialogHeightPx(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return Math.max(1, Math.round(dm.heightPixels * MAX_HEIGHT_RATIO));
    }

    /**
     * 内容超过屏高上限时：卡片高度锚到上限，scrollContent 按权重占满剩余空间。
     */
    public static void capCardHeightWithScroll(View dialogCardRoot, View scrollContent) {
        if (dialogCardRoot == null || scrollContent == null) {
            return;
        }
        // The clamp only catches explicit pixel sizes; the posted measure below handles a
        // wrap-content card that grows past the limit.
        fitDialogCard(dialogCardRoot);
        final Context context = dialogCardRoot.getContext();
        final int maxH = maxDialogHeightPx(context);
        // Deferred to the view's message queue so getWidth() can reflect a finished layout; if it
        // is still 0, the maximum dialog width is used instead.
        dialogCardRoot.post(() -> {
            int w = dialogCardRoot.getWidth();
            if (w <= 0) {
                w = maxDialogWidthPx(context);
            }
            int widthSpec = View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY);
            // UNSPECIFIED lets the card report its full content height, so the comparison sees the
            // overflow instead of a height already bounded by its parent.
            int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            dialogCardRoot.measure(widthSpec, heightSpec);
            if (dialogCardRoot.getMeasuredHeight() > maxH) {
                ViewGroup.LayoutParams cardLp = dialogCardRoot.getLayoutParams();
                if (cardLp != null) {
                    cardLp.height = maxH;
                    dialogCardRoot.setLayoutParams(cardLp);
                }
                ViewGroup.LayoutParams scrollLp = scrollContent.getLayoutParams();
                // Height 0 with weight 1 makes the scrolling child take what the capped card
                // leaves after its other children; weight applies to height only when the parent
                // LinearLayout is vertical, and other params types are left as they are.
                if (scrollLp instanceof LinearLayout.LayoutParams) {
                    LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) scrollLp;
                    llp.height = 0;
                    llp.weight = 1f;
                    scrollContent.setLayoutParams(llp);
                }
            }
        });
    }

    /**
     * MATCH_PARENT and WRAP_CONTENT are negative, so they are never above the limits and pass
     * through unchanged. setLayoutParams runs only when a value was reduced, which avoids a
     * needless relayout request.
     */
    private static void clampViewSize(View v, int maxW, int maxH) {
        if (v == null) return;
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        if (lp == null) return;
        boolean changed = false;
        if (lp.width > maxW) {
            lp.width = maxW;
            changed = true;
        }
        if (lp.height > maxH) {
            lp.height = maxH;
            changed = true;
        }
        if (changed) {
            v.setLayoutParams(lp);
        }
    }
}
