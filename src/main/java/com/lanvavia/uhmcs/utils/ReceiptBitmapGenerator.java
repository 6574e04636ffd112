/*
 * Renders a receipt preview as a bitmap by inflating item_receipt_template and filling it with the
 * same helpers ReceiptCommandUtils uses for the printed commands, so both show the same shop data,
 * goods, totals, codes and logos. Each optional view is hidden through bindText or bindImage when
 * its setting is off or its value is empty. Goods and total rows are added as weighted
 * LinearLayout rows. The finished tree is measured at the paper width, laid out and drawn onto a
 * white bitmap. A null context or order, or any exception while building, returns null.
 */
package com.lanvavia.uhmcs.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.lanvavia.uhmcs.R;
import com.lanvavia.uhmcs.bean.CheckoutBean;

import org.json.JSONObject;

import java.util.List;

/**
 * 小票预览图：用 item_receipt_template 按当前（预览中）设置排出与打印相同的内容，
 * 以打印点数为宽（58mm 为 384，80mm 为 576）绘成位图。
 */
public final class ReceiptBitmapGenerator {

    private ReceiptBitmapGenerator() {
    }

    public static Bitmap generateReceiptBitmap(Context context, CheckoutBean order, String orderSn) {
        if (context == null || order == null) {
            return null;
        }
        try {
            ReceiptConfigUtils cfg = ReceiptConfigUtils.getInstance(context);
            Context doc = LocaleContextUtils.wrapForReceipt(context);
            // Paper type 0 is 58 mm; every other value is treated as 80 mm.
            int paper = cfg.getPaperType() == 0 ? 0 : 1;
            int widthPx = paper == 0 ? 384 : 576;
            View root = LayoutInflater.from(doc).inflate(R.layout.item_receipt_template, null);
            // Sizes are in pixels, which equal printer dots here: font size 0 gives 18, 2 gives 28
            // and anything else 22.
            float body = cfg.getFontSize() == 0 ? 18f : cfg.getFontSize() == 2 ? 28f : 22f;
            float info = cfg.isSmallInfoText() ? 18f : 22f;

            bindImage(root.findViewById(R.id.iv_top_logo), cfg.showTopLogo()
                    ? ReceiptCommandUtils.logoOnPaper(context, cfg, widthPx) : null);
            TextView shop = root.findViewById(R.id.tv_shop_name);
            shop.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    cfg.getShopNameSize() <= 0 ? 22f : cfg.getShopNameSize() == 1 ? 32f : 44f);
            bindText(shop, cfg.showShopName() ? ReceiptCommandUtils.shopName(context, cfg) : null, -1);
            // The address is also shown under the phone setting, matching the printed header.
            bindText(root.findViewById(R.id.tv_shop_address), cfg.showPhone() ? ShopReceiptUtils.getAddress() : null, info);
            bindText(root.findViewById(R.id.tv_shop_phone), cfg.showPhone() ? ShopReceiptUtils.getHotlineLine(doc) : null, info);
            bindText(root.findViewById(R.id.tv_queue_no), order.getQueue_no() > 0
                    ? doc.getString(R.string.receipt_queue_no, order.getQueue_no()) : null, 44f);
            bindText(root.findViewById(R.id.tv_order_sn), TextUtils.isEmpty(orderSn)
                    ? null : doc.getString(R.string.receipt_tax_invoice_no, orderSn), info);
            bindText(root.findViewById(R.id.tv_cashier_info), cfg.showCashier()
                    ? doc.getString(R.string.receipt_cashier_label, ReceiptCommandUtils.cashierName(doc)) + "\n"
                    + doc.getString(R.string.receipt_checkout_time_label, ReceiptCommandUtils.timeText(order)) : null, info);
            List<String> member = ReceiptCommandUtils.memberLines(doc, order);
            bindText(root.findViewById(R.id.tv_member_info), cfg.showMember() && !member.isEmpty()
                    ? TextUtils.join("\n", member) : null, info);

            // The four header cells read weights 0 to 3, so the weight array needs at least four
            // entries.
            int[] weights = ReceiptFontUtils.getGoodsColumnLayoutWeights(context, paper);
            LinearLayout header = root.findViewById(R.id.ll_goods_header);
            int[] headerIds = {R.id.tv_goods_header_name, R.id.tv_goods_header_qty,
                    R.id.tv_goods_header_price, R.id.tv_goods_header_amount};
            for (int i = 0; i < headerIds.length; i++) {
                TextView tv = header.findViewById(headerIds[i]);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, body);
                tv.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weights[i]));
            }
            LinearLayout goodsBox = root.findViewById(R.id.ll_goods_container);
            List<JSONObject> goods = ReceiptCommandUtils.goods(order);
            for (JSONObject g : goods) {
                goodsBox.addView(row(doc, weights, body, g.optString("title"), String.valueOf(g.optInt("goods_num")),
                        ReceiptCommandUtils.money(g.optString("goods_price")), ReceiptCommandUtils.money(g.optString("pay_price"))));
                String spec = ProductExtrasHelper.formatSpecDisplay(g.optString("goods_sku_text"));
                if (!spec.isEmpty()) {
                    // A spec line spans the full width at 85 percent of the body size, e.g. 18.7
                    // px for a 22 px body.
                    goodsBox.addView(row(doc, new int[]{1}, body * 0.85f, "  " + spec));
                }
            }

            // Balance is passed as "0", so the balance-due row never appears in the preview, while
            // the printed path takes it as an argument.
            ReceiptCommandUtils.Totals t = ReceiptCommandUtils.totals(goods, order.getPay_fee(), order.getDiscount_fee(),
                    order.getCoupon_fee(), order.getCash_price(), order.getCash_change(), "0");
            LinearLayout summary = root.findViewById(R.id.ll_summary);
            for (String[] r : ReceiptCommandUtils.totalRows(doc, cfg, order, t)) {
                summary.addView(row(doc, new int[]{1, 1}, body, r[0], r[1]));
            }

            // An empty order number gives no barcode and hides the view.
            bindImage(root.findViewById(R.id.iv_barcode), cfg.showBarcode()
                    ? ReceiptCommandUtils.codeOnPaper(orderSn, BarcodeFormat.CODE_128, widthPx) : null);
            bindImage(root.findViewById(R.id.iv_qrcode), cfg.showQrcode() && ShopReceiptUtils.hasQrcodeUrl()
                    ? ReceiptCommandUtils.codeOnPaper(ShopReceiptUtils.getQrcodeUrl(), BarcodeFormat.QR_CODE, widthPx) : null);
            bindText(root.findViewById(R.id.tv_bottom_text), cfg.showBottomText() ? ShopReceiptUtils.getNotes(doc) : null, info);
            bindText(root.findViewById(R.id.tv_thank_you), cfg.showBottomText() ? ShopReceiptUtils.getThankYou(doc) : null, info);
            bindImage(root.findViewById(R.id.iv_bottom_logo), cfg.showBottomLogo()
                    ? ReceiptCommandUtils.logoOnPaper(context, cfg, widthPx) : null);

            // Both style passes run after every row is added, so they reach the dynamic rows too.
            ReceiptFontUtils.applyEnglishStyle(root, context);
            ReceiptPrintText.stylePreview(root);
            // Width is fixed to the paper dots and height is left unspecified, so the measured
            // height is whatever the content needs.
            root.measure(View.MeasureSpec.makeMeasureSpec(widthPx, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            // At least 1 because Bitmap.createBitmap rejects a zero height.
            int height = Math.max(1, root.getMeasuredHeight());
            root.layout(0, 0, widthPx, height);
            Bitmap bitmap = Bitmap.createBitmap(widthPx, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // A new ARGB_8888 bitmap is transparent, so it is filled white before the views draw.
            canvas.drawColor(Color.WHITE);
            root.draw(canvas);
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }

    /** 文字为空时隐藏；sizePx 为负时不改字号。 */
    private static void bindText(TextView tv, String text, float sizePx) {
        if (TextUtils.isEmpty(text)) {
            tv.setVisibility(View.GONE);
            return;
        }
        tv.setText(text);
        // Zero is skipped as well, not only negatives.
        if (sizePx > 0) {
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx);
        }
    }

    /** 没有图时隐藏。 */
    private static void bindImage(ImageView iv, Bitmap bitmap) {
        if (bitmap == null) {
            iv.setVisibility(View.GONE);
        } else {
            iv.setImageBitmap(bitmap);
        }
    }

    /** 按权重分列的一行；第一列左对齐，其余右对齐。 */
    private static LinearLayout row(Context ctx, int[] weights, float sizePx, String... cells) {
        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // cells must not outnumber weights; the single-weight and two-weight rows above pass one
        // and two cells.
        for (int i = 0; i < cells.length; i++) {
            TextView tv = new TextView(ctx);
            tv.setText(cells[i]);
            tv.setTextColor(Color.BLACK);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx);
            tv.setGravity(i == 0 ? Gravity.START : Gravity.END);
            // Width 0 with a weight splits the row width in proportion, e.g. weights {1, 1} give
            // two equal halves.
            row.addView(tv, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weights[i]));
        }
        return row;
    }
}
