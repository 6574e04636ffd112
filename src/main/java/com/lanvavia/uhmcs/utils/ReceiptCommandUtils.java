/*
 * Builds the whole checkout receipt as one ESC/POS byte array in a fixed top-to-bottom order:
 * logo, shop header, queue number, order and cashier lines, goods table, totals, codes, footer and
 * cut. ReceiptPrintText.begin is called with the paper type before any write. Every write then
 * goes through cmd or text into the same ByteArrayOutputStream. The package-level helpers compute
 * goods, totals, row labels, names and code images, and the preview bitmap shares them so printed
 * and previewed receipts agree. Column layout counts display units from ReceiptPrintText.unitOf
 * rather than characters.
 */
package com.lanvavia.uhmcs.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.lanvavia.uhmcs.R;
import com.lanvavia.uhmcs.bean.CheckoutBean;
import com.lanvavia.uhmcs.bean.LoginBase;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 结账小票的 ESC/POS 指令：店铺信息、商品明细、合计与税额、支付、备注与致谢，
 * 按 {@link ReceiptConfigUtils} 的设置（预览中即预览值）排版，文字经 {@link ReceiptPrintText} 输出。
 */
public final class ReceiptCommandUtils {

    /**
     * ESC @ resets the printer to its power-on settings at the start of each receipt.
     */
    static final byte[] INIT = {0x1B, 0x40};
    /**
     * ESC a n sets alignment: 0 left, 1 centre.
     */
    static final byte[] LEFT = {0x1B, 0x61, 0x00};
    static final byte[] CENTER = {0x1B, 0x61, 0x01};
    /**
     * GS ! n sets character size: 0x00 normal, 0x01 double height, 0x11 double width and height.
     */
    static final byte[] SIZE_NORMAL = {0x1D, 0x21, 0x00};
    static final byte[] SIZE_TALL = {0x1D, 0x21, 0x01};
    static final byte[] SIZE_DOUBLE = {0x1D, 0x21, 0x11};
    /**
     * ESC M 1 selects the smaller font B.
     */
    static final byte[] FONT_B = {0x1B, 0x4D, 0x01};

    private ReceiptCommandUtils() {
    }

    /** 小票上的各项金额（按当前金额精度）。 */
    static final class Totals {
        /**
         * Sum of the goods pay_price values, scaled; the other amounts come from the passed
         * strings.
         */
        BigDecimal subtotal;
        BigDecimal discount;
        BigDecimal coupon;
        ShopReceiptUtils.TaxBreakdown tax;
        BigDecimal paid;
        BigDecimal cash;
        BigDecimal change;
        BigDecimal balance;
    }

    /**
     * @param paidAmount     实收金额（不大于 0 时取应付）
     * @param discountAmount 折扣
     * @param couponAmount   优惠券
     * @param cashTendered   现金实收
     * @param changeAmount   找零
     * @param balanceDue     尚欠
     */
    public static byte[] getReceiptCommands(Context context, CheckoutBean order, String orderSn,
                                            String paidAmount, String discountAmount, String couponAmount,
                                            String cashTendered, String changeAmount, String balanceDue) {
        if (context == null || order == null) {
            return null;
        }
        ReceiptConfigUtils cfg = ReceiptConfigUtils.getInstance(context);
        Context doc = LocaleContextUtils.wrapForReceipt(context);
        int paper = cfg.getPaperType() == 0 ? 0 : 1;
        ReceiptPrintText.begin(context, paper);
        List<JSONObject> goods = goods(order);
        Totals t = totals(goods, paidAmount, discountAmount, couponAmount, cashTendered, changeAmount, balanceDue);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            cmd(out, INIT);
            // Raster images are drawn at the full paper width in dots: 384 for 58 mm and 576 for
            // 80 mm.
            int dots = paper == 0 ? 384 : 576;
            if (cfg.showTopLogo()) {
                raster(out, logoOnPaper(context, cfg, dots));
            }
            cmd(out, CENTER);
            if (cfg.showShopName()) {
                // Name size 0 or less prints normal, 1 double height and anything else double
                // size; SIZE_NORMAL afterwards keeps it from spilling onto the lines below.
                cmd(out, cfg.getShopNameSize() <= 0 ? SIZE_NORMAL : cfg.getShopNameSize() == 1 ? SIZE_TALL : SIZE_DOUBLE);
                text(out, shopName(context, cfg) + "\n");
                cmd(out, SIZE_NORMAL);
            }
            boolean compact = cfg.isSmallInfoText();
            ReceiptFontUtils.applyHeaderFooterFont(out, context, compact);
            ReceiptFontUtils.applyHeaderFooterLineSpacing(out, compact, context);
            if (cfg.showPhone()) {
                String address = ShopReceiptUtils.getAddress();
                if (!TextUtils.isEmpty(address)) {
                    text(out, address + "\n");
                }
                String hotline = ShopReceiptUtils.getHotlineLine(doc);
                if (!TextUtils.isEmpty(hotline)) {
                    text(out, hotline + "\n");
                }
            }
            // Queue numbers of 0 or less are treated as none.
            if (order.getQueue_no() > 0) {
                cmd(out, SIZE_DOUBLE);
                text(out, doc.getString(R.string.receipt_queue_no, order.getQueue_no()) + "\n");
                cmd(out, SIZE_NORMAL);
            }
            cmd(out, LEFT);
            if (!TextUtils.isEmpty(orderSn)) {
                text(out, doc.getString(R.string.receipt_tax_invoice_no, orderSn) + "\n");
            }
            if (cfg.showCashier()) {
                text(out, doc.getString(R.string.receipt_cashier_label, cashierName(doc)) + "\n");
                text(out, doc.getString(R.string.receipt_checkout_time_label, timeText(order)) + "\n");
            }
            if (cfg.showMember()) {
                for (String line : memberLines(doc, order)) {
                    text(out, line + "\n");
                }
            }
            ReceiptFontUtils.restoreLineSpacing(out);

            ReceiptFontUtils.applyGoodsTableFont(out);
            bodyFont(out, cfg);
            int[] cols = ReceiptFontUtils.getGoodsColumnWidths(context, paper);
            // The dashed rules are as wide as the sum of the column widths, e.g. {16, 4, 6, 6}
            // gives 32 dashes.
            int tableWidth = 0;
            for (int c : cols) {
                tableWidth += c;
            }
            text(out, repeat('-', tableWidth) + "\n");
            text(out, columns(cols, doc.getString(R.string.receipt_col_goods_name), doc.getString(R.string.receipt_col_qty),
                    doc.getString(R.string.receipt_col_price), doc.getString(R.string.receipt_col_amount)) + "\n");
            for (JSONObject g : goods) {
                text(out, columns(cols, g.optString("title"), String.valueOf(g.optInt("goods_num")),
                        money(g.optString("goods_price")), money(g.optString("pay_price"))) + "\n");
                String spec = ProductExtrasHelper.formatSpecDisplay(g.optString("goods_sku_text"));
                if (!spec.isEmpty()) {
                    text(out, "  " + spec + "\n");
                }
            }
            text(out, repeat('-', tableWidth) + "\n");

            ReceiptFontUtils.applyEnglishPrinterFont(out, context);
            bodyFont(out, cfg);
            // Totals use the full line width rather than the column sum.
            int width = ReceiptFontUtils.getLineWidth(context, paper);
            for (String[] row : totalRows(doc, cfg, order, t)) {
                text(out, leftRight(row[0], row[1], width) + "\n");
            }
            // Undoes a double height set by bodyFont before the centred codes and footer.
            cmd(out, SIZE_NORMAL);

            cmd(out, CENTER);
            if (cfg.showBarcode()) {
                raster(out, codeOnPaper(orderSn, BarcodeFormat.CODE_128, dots));
            }
            if (cfg.showQrcode() && ShopReceiptUtils.hasQrcodeUrl()) {
                raster(out, codeOnPaper(ShopReceiptUtils.getQrcodeUrl(), BarcodeFormat.QR_CODE, dots));
            }
            ReceiptFontUtils.applyHeaderFooterFont(out, context, compact);
            ReceiptFontUtils.applyHeaderFooterLineSpacing(out, compact, context);
            if (cfg.showBottomText()) {
                String notes = ShopReceiptUtils.getNotes(doc);
                if (!TextUtils.isEmpty(notes)) {
                    text(out, notes + "\n");
                }
                // Unlike the notes, the thank-you line is written even when it is empty.
                text(out, ShopReceiptUtils.getThankYou(doc) + "\n");
            }
            ReceiptFontUtils.restoreLineSpacing(out);
            if (cfg.showBottomLogo()) {
                raster(out, logoOnPaper(context, cfg, dots));
            }
            cut(out, cfg);
        } catch (IOException e) {
            return null;
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- 与预览共用
    /** goodsjson 中的商品行。 */
    static List<JSONObject> goods(CheckoutBean order) {
        // A null or unparsable goodsjson leaves the list empty, and non-object entries are
        // skipped, so "[{...}, 5]" yields one row.
        List<JSONObject> list = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(order.getGoodsjson());
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o != null) {
                    list.add(o);
                }
            }
        } catch (Exception ignored) {
        }
        return list;
    }

    /** 小计为各行实付之和；扣除折扣与优惠券后按店铺税率拆出税额。 */
    static Totals totals(List<JSONObject> goods, String paid, String discount, String coupon,
                         String cash, String change, String balance) {
        Totals t = new Totals();
        BigDecimal sum = BigDecimal.ZERO;
        for (JSONObject g : goods) {
            sum = sum.add(CheckoutMoneyMath.money(g.optString("pay_price")));
        }
        t.subtotal = CheckoutMoneyMath.scaled(sum);
        t.discount = CheckoutMoneyMath.money(discount);
        t.coupon = CheckoutMoneyMath.money(coupon);
        // Example: pay_price 10.00 and 5.50 give a subtotal of 15.50; with discount 2 and coupon 1
        // the cart amount is 12.50, and a discount larger than the subtotal clamps it to 0 before
        // the tax split.
        BigDecimal cart = t.subtotal.subtract(t.discount).subtract(t.coupon);
        t.tax = ShopReceiptUtils.buildFromCartAmount(cart.signum() < 0 ? BigDecimal.ZERO : cart);
        BigDecimal p = CheckoutMoneyMath.money(paid);
        // A paid amount of zero or less falls back to the tax-inclusive gross from the breakdown.
        t.paid = p.signum() > 0 ? p : t.tax.gross;
        t.cash = CheckoutMoneyMath.money(cash);
        t.change = CheckoutMoneyMath.money(change);
        t.balance = CheckoutMoneyMath.money(balance);
        return t;
    }

    /** 合计区的 {标签, 金额} 行。 */
    static List<String[]> totalRows(Context doc, ReceiptConfigUtils cfg, CheckoutBean order, Totals t) {
        // Rows come in a fixed order. Discount and coupon print negative and appear only when
        // positive. Cash, change and balance rows appear only under the amount-paid setting and
        // when above zero.
        List<String[]> rows = new ArrayList<>();
        rows.add(new String[]{doc.getString(R.string.receipt_subtotal), CurrencyUtils.formatPrinterAmount(t.subtotal)});
        if (t.discount.signum() > 0) {
            rows.add(new String[]{doc.getString(R.string.receipt_discount_total), "-" + CurrencyUtils.formatPrinterAmount(t.discount)});
        }
        if (t.coupon.signum() > 0) {
            rows.add(new String[]{doc.getString(R.string.receipt_coupon), "-" + CurrencyUtils.formatPrinterAmount(t.coupon)});
        }
        // A zero tax rate drops the GST row even when it is enabled.
        if (cfg.showGst() && t.tax.rate.signum() > 0) {
            rows.add(new String[]{doc.getString(R.string.receipt_gst_line, ShopReceiptUtils.formatTaxPercent(t.tax.rate)),
                    CurrencyUtils.formatPrinterAmount(t.tax.tax)});
        }
        if (cfg.showTotalDue()) {
            rows.add(new String[]{doc.getString(R.string.receipt_total_due), CurrencyUtils.formatPrinterAmount(t.tax.gross)});
        }
        if (cfg.showAmountPaid()) {
            // The payment type label replaces the generic paid label unless it is empty.
            String payLabel = PayTypeLabelUtils.paymentLogLabel(doc, order.getPay_type(), null);
            rows.add(new String[]{TextUtils.isEmpty(payLabel) ? doc.getString(R.string.receipt_actual_paid) : payLabel,
                    CurrencyUtils.formatPrinterAmount(t.paid)});
            if (t.cash.signum() > 0) {
                rows.add(new String[]{doc.getString(R.string.receipt_cash_tender), CurrencyUtils.formatPrinterAmount(t.cash)});
            }
            if (t.change.signum() > 0) {
                rows.add(new String[]{doc.getString(R.string.receipt_change_label), CurrencyUtils.formatPrinterAmount(t.change)});
            }
            if (t.balance.signum() > 0) {
                rows.add(new String[]{doc.getString(R.string.receipt_balance_due), CurrencyUtils.formatPrinterAmount(t.balance)});
            }
        }
        return rows;
    }

    /** 自定义店名优先，否则为接口店名。 */
    static String shopName(Context context, ReceiptConfigUtils cfg) {
        // A custom name of only spaces counts as unset.
        String custom = cfg.getCustomShopName().trim();
        return custom.isEmpty() ? ReceiptConfigUtils.apiShopName(context) : custom;
    }

    static String cashierName(Context doc) {
        // Any exception along the login chain, such as a null link, or an empty nickname falls
        // back to the default admin label.
        try {
            LoginBase login = UserUtils.getInstance().getLoginBase();
            String name = login.getData().getUserinfo().getNickname();
            if (!TextUtils.isEmpty(name)) {
                return name;
            }
        } catch (Exception ignored) {
        }
        return doc.getString(R.string.receipt_default_admin);
    }

    static String timeText(CheckoutBean order) {
        return DisplayDateUtils.formatCheckoutTime(order.getPay_time(), DisplayDateUtils.formatDateTimeNow());
    }

    static List<String> memberLines(Context doc, CheckoutBean order) {
        List<String> lines = new ArrayList<>();
        if (!TextUtils.isEmpty(order.getMember_name())) {
            lines.add(doc.getString(R.string.receipt_member_name_label, order.getMember_name()));
        }
        if (!TextUtils.isEmpty(order.getMember_phone())) {
            lines.add(doc.getString(R.string.receipt_member_phone_label, order.getMember_phone()));
        }
        return lines;
    }

    /** 纸宽的白底位图，logo 按比例缩放后居中；没有 logo 时为 null。 */
    static Bitmap logoOnPaper(Context context, ReceiptConfigUtils cfg, int paperDots) {
        Bitmap logo = ShopLogoHelper.loadBitmap(context);
        if (logo == null || logo.getWidth() <= 0 || logo.getHeight() <= 0) {
            return null;
        }
        // Example: 576 dots at 50 percent gives a width of 288; a 200×100 logo then becomes
        // 288×144 and is drawn 144 dots from the left. Scales above 100 are capped at the paper
        // width.
        int w = Math.min(paperDots, paperDots * cfg.getLogoScalePercent() / 100);
        // Height keeps the logo's aspect ratio and is at least 1 for very flat logos.
        int h = Math.max(1, logo.getHeight() * w / logo.getWidth());
        Bitmap paper = Bitmap.createBitmap(paperDots, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(paper);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(Bitmap.createScaledBitmap(logo, w, h, true), (paperDots - w) / 2f, 0, null);
        return paper;
    }

    /** 条码（CODE 128）或二维码，居中画在纸宽的白底上；内容为空或编码失败时为 null。 */
    static Bitmap codeOnPaper(String content, BarcodeFormat format, int paperDots) {
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        try {
            boolean qr = format == BarcodeFormat.QR_CODE;
            // A QR code is requested square at half the paper width, and a barcode at three
            // quarters of it and 80 dots high; on 384 dots that is 192×192 or 288×80.
            int w = qr ? paperDots / 2 : paperDots * 3 / 4;
            BitMatrix matrix = new MultiFormatWriter().encode(content, format, w, qr ? w : 80);
            // Height follows the returned matrix, not the requested size.
            Bitmap paper = Bitmap.createBitmap(paperDots, matrix.getHeight(), Bitmap.Config.ARGB_8888);
            paper.eraseColor(Color.WHITE);
            // The encoder can return a matrix wider than requested; left is clamped to 0 and the
            // inner loop stops at the paper edge, so an oversized code is cut off on the right
            // rather than overflowing.
            int left = Math.max(0, (paperDots - matrix.getWidth()) / 2);
            for (int y = 0; y < matrix.getHeight(); y++) {
                for (int x = 0; x < matrix.getWidth() && left + x < paperDots; x++) {
                    if (matrix.get(x, y)) {
                        paper.setPixel(left + x, y, Color.BLACK);
                    }
                }
            }
            return paper;
        } catch (Exception e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- ESC/POS
    static void cmd(ByteArrayOutputStream out, byte[] c) throws IOException {
        ReceiptPrintText.writeCmd(out, c);
    }

    static void text(ByteArrayOutputStream out, String s) throws IOException {
        ReceiptPrintText.write(out, s);
    }

    private static void raster(ByteArrayOutputStream out, Bitmap paper) {
        if (paper != null) {
            byte[] raster = ImagePrinter.convertBitmapToEscPos(paper);
            // ByteArrayOutputStream.write with an offset does not throw IOException, so raster
            // needs no throws clause.
            out.write(raster, 0, raster.length);
            // The bitmap is recycled after writing, so callers pass a fresh one each time, as
            // logoOnPaper and codeOnPaper produce.
            paper.recycle();
        }
    }

    /** 字号：0 小（B 字体），2 大（倍高），其余正常。 */
    private static void bodyFont(ByteArrayOutputStream out, ReceiptConfigUtils cfg) throws IOException {
        // Size 1 sends nothing and keeps whatever font and size are already active.
        if (cfg.getFontSize() == 0) {
            cmd(out, FONT_B);
        } else if (cfg.getFontSize() == 2) {
            cmd(out, SIZE_TALL);
        }
    }

    /** 走纸后半切；切纸留白小时少走几行。 */
    static void cut(ByteArrayOutputStream out, ReceiptConfigUtils cfg) throws IOException {
        // ESC d n prints and feeds n lines, 2 with the small cut margin and 5 otherwise; GS V 1
        // then makes a partial cut.
        cmd(out, new byte[]{0x1B, 0x64, (byte) (cfg.isSmallCutMargin() ? 2 : 5)});
        cmd(out, new byte[]{0x1D, 0x56, 0x01});
    }

    static String money(String s) {
        // toPlainString keeps amounts out of exponent notation, e.g. 1E+1 prints as 10.
        return CheckoutMoneyMath.money(s).toPlainString();
    }

    /** 显示宽度（中文占 2）。 */
    static int units(String s) {
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            n += ReceiptPrintText.unitOf(s.charAt(i));
        }
        return n;
    }

    /** 截断或补空格到指定宽度；右对齐时空格补在左边。 */
    static String fit(String s, int width, boolean right) {
        StringBuilder sb = new StringBuilder();
        int used = 0;
        for (int i = 0; i < s.length(); i++) {
            int u = ReceiptPrintText.unitOf(s.charAt(i));
            // Stops at the first character that would overflow, so a wide character is never
            // split; "咖啡奶茶" at width 5 with 2-unit characters gives "咖啡" plus one space.
            if (used + u > width) {
                break;
            }
            sb.append(s.charAt(i));
            used += u;
        }
        String pad = repeat(' ', width - used);
        // used never exceeds width, so the pad length is never negative.
        return right ? pad + sb : sb + pad;
    }

    /** 商品表的一行：名称左对齐，其余右对齐；名称放不下时独占一行。 */
    static String columns(int[] cols, String name, String qty, String price, String amount) {
        String rest = fit(qty, cols[1], true) + fit(price, cols[2], true) + fit(amount, cols[3], true);
        // A name wider than its column prints in full on its own line, and the numbers follow on
        // the next line, indented by the name column width.
        if (units(name) > cols[0]) {
            return name + "\n" + repeat(' ', cols[0]) + rest;
        }
        return fit(name, cols[0], false) + rest;
    }

    /** 左标签右金额；放不下时金额另起一行靠右。 */
    static String leftRight(String left, String right, int width) {
        // Example: width 32 with "Subtotal" (8 units) and "12.50" (5) leaves a gap of 19 spaces; a
        // gap under 1 moves the amount to a right-aligned next line.
        int gap = width - units(left) - units(right);
        if (gap < 1) {
            return left + "\n" + fit(right, width, true);
        }
        return left + repeat(' ', gap) + right;
    }

    /**
     * Returns an empty string for zero or negative counts.
     */
    static String repeat(char c, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(c);
        }
        return sb.toString();
    }
}
