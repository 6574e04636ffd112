/*
 * Renders a beverage label as a white bitmap sized from the configured label width and height in
 * millimetres. generate inflates the label layout in the stored locale, fills or hides each text
 * line, and scales every font from one size-derived factor. It then lays out and draws the view
 * off-screen. Any failure returns null, which the print path treats as "skip this label".
 */
package com.lanvavia.uhmcs.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvavia.uhmcs.R;

/**
 * 饮品标签：与打印实际位图一致 — 按设置里的标签宽×高生成，正文随条幅整体缩放。
 */
public final class BeverageLabelBitmapGenerator {

    /**
     * Multiplied by the label size in millimetres to get dp. A 40 mm width at density 2.0 gives 40
     * × 8 × 2 = 640 px.
     */
    private static final float MM_TO_DP = 8f;

    private BeverageLabelBitmapGenerator() {
    }

    /**
     * Inflates and draws views, so callers run it on the UI thread, as the print helper does. A
     * queueNo of 0 or less hides the queue line, and an empty orderSn hides the order line.
     */
    public static Bitmap generate(Context context, int queueNo, String productName, String specText,
                                  String timeStr, String orderSn) {
        try {
            Context localized = LocaleContextUtils.wrap(context);
            View root = LayoutInflater.from(localized).inflate(R.layout.item_beverage_order_label, null);
            LinearLayout llRoot = root.findViewById(R.id.ll_beverage_label_root);
            TextView tvQueue = root.findViewById(R.id.tv_label_queue);
            TextView tvName = root.findViewById(R.id.tv_label_name);
            TextView tvSpecs = root.findViewById(R.id.tv_label_specs);
            TextView tvTime = root.findViewById(R.id.tv_label_time);
            TextView tvOrder = root.findViewById(R.id.tv_label_order_sn);

            if (queueNo > 0) {
                tvQueue.setText(localized.getString(R.string.label_beverage_queue_no, queueNo));
                tvQueue.setVisibility(View.VISIBLE);
            } else {
                tvQueue.setVisibility(View.GONE);
            }

            tvName.setText(TextUtils.isEmpty(productName) ? "" : productName);
            // The spec line is hidden when the formatted text is empty, not when the raw specText
            // is.
            String formattedSpec = ProductExtrasHelper.formatSpecDisplay(specText);
            if (TextUtils.isEmpty(formattedSpec)) {
                tvSpecs.setVisibility(View.GONE);
            } else {
                tvSpecs.setVisibility(View.VISIBLE);
                tvSpecs.setText(formattedSpec);
            }
            tvTime.setText(TextUtils.isEmpty(timeStr) ? "" : timeStr);
            if (!TextUtils.isEmpty(orderSn)) {
                tvOrder.setText(localized.getString(R.string.label_beverage_order_sn, orderSn));
                tvOrder.setVisibility(View.VISIBLE);
            } else {
                tvOrder.setVisibility(View.GONE);
            }

            int labelWidthMm = UserUtils.getInstance().getLabelWidth(localized);
            int labelHeightMm = UserUtils.getInstance().getLabelHeight(localized);
            // Sizes of zero or less fall back to 40 × 30 mm, the same defaults the print helper
            // passes to the printer, so the bitmap and the print size agree.
            if (labelWidthMm <= 0) {
                labelWidthMm = 40;
            }
            if (labelHeightMm <= 0) {
                labelHeightMm = 30;
            }

            applyLabelTextScale(tvQueue, 34f, labelWidthMm, labelHeightMm);
            applyLabelTextScale(tvName, 22f, labelWidthMm, labelHeightMm);
            applyLabelTextScale(tvSpecs, 19f, labelWidthMm, labelHeightMm);
            applyLabelTextScale(tvTime, 18f, labelWidthMm, labelHeightMm);
            applyLabelTextScale(tvOrder, 17f, labelWidthMm, labelHeightMm);

            float density = localized.getResources().getDisplayMetrics().density;
            int viewWidthPx = (int) (labelWidthMm * MM_TO_DP * density);
            int viewHeightPx = (int) (labelHeightMm * MM_TO_DP * density);

            // Layout params, an exact measure and an explicit layout are all needed because the
            // view is never attached to a window; without them it would draw at zero size.
            llRoot.setLayoutParams(new ViewGroup.LayoutParams(viewWidthPx, viewHeightPx));

            int widthSpec = View.MeasureSpec.makeMeasureSpec(viewWidthPx, View.MeasureSpec.EXACTLY);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(viewHeightPx, View.MeasureSpec.EXACTLY);
            llRoot.measure(widthSpec, heightSpec);
            llRoot.layout(0, 0, viewWidthPx, viewHeightPx);

            // The canvas is filled white first, so areas the layout leaves transparent print as
            // blank paper.
            Bitmap bitmap = Bitmap.createBitmap(viewWidthPx, viewHeightPx, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            llRoot.draw(canvas);
            return bitmap;
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The factor is the smaller of height/28 and width/36, but never below 1.15. For 40 × 30 mm:
     * min(1.071, 1.111) = 1.071, raised to 1.15, so 22 sp becomes 25.3 sp. For 60 × 40 mm:
     * min(1.429, 1.667) = 1.429, so 22 sp becomes about 31.4 sp.
     */
    private static void applyLabelTextScale(TextView textView, float baseSizeSp, int labelWidthMm, int labelHeightMm) {
        float scaleByHeight = labelHeightMm / 28f;
        float scaleByWidth = labelWidthMm / 36f;
        float scale = Math.max(1.15f, Math.min(scaleByHeight, scaleByWidth));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, baseSizeSp * scale);
    }
}
