/*
 * Drives a secondary-screen Presentation through three mutually exclusive views: the banner
 * carousel, the payment panel and the outcome panel. Each show method makes its own view visible
 * and hides the other two. onCreate binds every view and must run before any other public method.
 * The cart list is shared by reference with the caller. showPayment totals that list and notifies
 * OrderLineAdapter, which reads the same list, so the rows and the footer sums come from one
 * snapshot. The QR image is encoded locally with ZXing rather than loaded.
 */
package com.lanvavia.uhmcs.view;

import android.app.Presentation;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lanvavia.uhmcs.R;
import com.lanvavia.uhmcs.bean.GrouponGoodsBean;
import com.lanvavia.uhmcs.display.RetailDisplayManager;
import com.lanvavia.uhmcs.display.RetailDisplayStrings;
import com.lanvavia.uhmcs.utils.CurrencyUtils;

import java.math.BigDecimal;
import java.util.List;

/**
 * 副屏（顾客显示屏）：空闲时轮播店铺广告图，网关支付时显示订单、金额和付款二维码，之后显示支付结果。
 */
public class MyPresentation extends Presentation {

    /**
     * Time each banner stays on screen before the flipper moves on, in milliseconds.
     */
    private static final int BANNER_FLIP_MS = 5000;
    /**
     * Side of the square QR bitmap in pixels. Both the encode request and the pixel loops in
     * qrBitmap use it, so the bitmap is always this size.
     */
    private static final int QR_SIZE_PX = 400;

    /**
     * Holds one ImageView per banner URL. loadBanners rebuilds it each time it is called.
     */
    private ViewFlipper convenientBanner;
    private View paymentPanel;
    private ImageView paymentQrIv;
    private TextView paymentStatusTv;
    private TextView paymentAmountTv;
    private TextView paymentMethodTv;
    private TextView orderTitleTv;
    private TextView itemCountTv;
    private TextView grandTotalTv;
    private TextView pendingTv;
    private View outcomePanel;
    private ImageView outcomeIconIv;
    private TextView outcomeTitleTv;
    private TextView outcomeSubtitleTv;
    private TextView outcomeAmountTv;

    /** 收银端的购物车（同一个列表），付款页按它列出订单行。 */
    private final List<GrouponGoodsBean.GrouponGoodsModel> cart;
    /**
     * Reads cart directly and keeps no copy, so it only shows changes to the list after
     * notifyDataSetChanged, which showPayment calls.
     */
    private final OrderLineAdapter orderAdapter = new OrderLineAdapter();

    /**
     * The list is stored as given. Whatever the caller adds or removes later shows up on the next
     * showPayment.
     */
    public MyPresentation(Context outerContext, Display display, List<GrouponGoodsBean.GrouponGoodsModel> cart) {
        super(outerContext, display);
        this.cart = cart;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.presentation_view);
        convenientBanner = findViewById(R.id.convenientBanner);
        paymentPanel = findViewById(R.id.payment_panel);
        paymentQrIv = findViewById(R.id.payment_qr_iv);
        paymentStatusTv = findViewById(R.id.payment_status_tv);
        paymentAmountTv = findViewById(R.id.payment_amount_tv);
        paymentMethodTv = findViewById(R.id.payment_method_tv);
        orderTitleTv = findViewById(R.id.presentation_order_title_tv);
        itemCountTv = findViewById(R.id.yingfu_tv);
        grandTotalTv = findViewById(R.id.shifu_tv);
        pendingTv = findViewById(R.id.daizhifu_tv);
        // Kept as a local because only the adapter is touched after setup.
        RecyclerView orderRv = findViewById(R.id.order_rv);
        orderRv.setLayoutManager(new LinearLayoutManager(getContext()));
        orderRv.setAdapter(orderAdapter);
        outcomePanel = findViewById(R.id.outcome_panel);
        outcomeIconIv = findViewById(R.id.outcome_icon_iv);
        outcomeTitleTv = findViewById(R.id.outcome_title_tv);
        outcomeSubtitleTv = findViewById(R.id.outcome_subtitle_tv);
        outcomeAmountTv = findViewById(R.id.outcome_amount_tv);
        ((TextView) findViewById(R.id.payment_scan_hint_tv)).setText(RetailDisplayStrings.SCAN_HINT);
        ((TextView) findViewById(R.id.header_product_name_tv)).setText(RetailDisplayStrings.PRODUCT_NAME);
        ((TextView) findViewById(R.id.header_qty_tv)).setText(RetailDisplayStrings.QTY);
        ((TextView) findViewById(R.id.header_total_tv)).setText(RetailDisplayStrings.TOTAL);
        ((TextView) findViewById(R.id.footer_total_items_label_tv)).setText(RetailDisplayStrings.TOTAL_ITEMS);
        ((TextView) findViewById(R.id.footer_grand_total_label_tv)).setText(RetailDisplayStrings.GRAND_TOTAL);
        ((TextView) findViewById(R.id.footer_pending_label_tv)).setText(RetailDisplayStrings.PENDING_PAYMENT);
        // Setting the interval does not start flipping; only loadBanners starts it, and only when
        // there are at least two images.
        convenientBanner.setFlipInterval(BANNER_FLIP_MS);
        // Starts in the idle state so the payment and outcome panels are hidden whatever the
        // layout declares.
        showIdle();
    }

    /** 广告图；空列表时只留底色。 */
    public void loadBanners(List<String> imageUrls) {
        // Stops the flipper before clearing its children so an earlier carousel does not keep
        // running. With zero or one new image it stays stopped.
        convenientBanner.stopFlipping();
        convenientBanner.removeAllViews();
        for (String url : imageUrls) {
            ImageView iv = new ImageView(getContext());
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            convenientBanner.addView(iv);
            // Glide loads asynchronously, so each child is added empty and its image appears
            // later.
            Glide.with(getContext()).load(url).into(iv);
        }
        // Flipping starts only when there are two or more images: a single URL is shown still,
        // while three URLs cycle every 5000 ms.
        if (imageUrls.size() > 1) {
            convenientBanner.startFlipping();
        }
    }

    /** 空闲页：广告轮播。 */
    public void showIdle() {
        // Only visibility changes here. Flipping keeps whatever state loadBanners left it in.
        paymentPanel.setVisibility(View.GONE);
        outcomePanel.setVisibility(View.GONE);
        convenientBanner.setVisibility(View.VISIBLE);
    }

    /** 付款页：订单行与合计、本次应付金额、支付方式和二维码。 */
    public void showPayment(String title, String totalToPayText, String payTypeLabel, String qrContent) {
        orderTitleTv.setText(title);
        // The totals are rebuilt from the cart on every call. For example, lines of quantity 2 at
        // 5.00 and quantity 1 at 3.50 give 3 items and a total of 8.50.
        int items = 0;
        BigDecimal total = BigDecimal.ZERO;
        for (GrouponGoodsBean.GrouponGoodsModel line : cart) {
            items += line.getShuliang();
            total = total.add(line.getHeji());
        }
        // Notifying the adapter here keeps the rows in step with the totals just computed from the
        // same list.
        orderAdapter.notifyDataSetChanged();
        itemCountTv.setText(String.valueOf(items));
        grandTotalTv.setText(CurrencyUtils.format(total));
        // totalToPayText is shown as passed, in both places. It is not derived from or checked
        // against the grand total above.
        pendingTv.setText(totalToPayText);
        paymentAmountTv.setText(totalToPayText);
        paymentMethodTv.setText(payTypeLabel);
        // Resets the status on each payment so a status from an earlier payment never carries
        // over.
        paymentStatusTv.setText(RetailDisplayStrings.WAITING);
        // qrBitmap returns null for empty content or when encoding fails, and a null bitmap leaves
        // the QR view without an image.
        paymentQrIv.setImageBitmap(qrBitmap(qrContent));
        convenientBanner.setVisibility(View.GONE);
        outcomePanel.setVisibility(View.GONE);
        paymentPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Changes the text only and does not switch views, so the status is seen only while the
     * payment panel is shown.
     */
    public void updatePaymentStatus(String englishStatus) {
        paymentStatusTv.setText(englishStatus);
    }

    /** 支付结果页：成功 / 取消 / 失败。 */
    public void showOutcome(RetailDisplayManager.OutcomeKind kind, String amountText) {
        // Every kind other than SUCCESS and CANCEL falls through to the failed texts.
        switch (kind) {
            case SUCCESS:
                outcomeTitleTv.setText(RetailDisplayStrings.PAID_TITLE);
                outcomeSubtitleTv.setText(RetailDisplayStrings.PAID_SUB);
                break;
            case CANCEL:
                outcomeTitleTv.setText(RetailDisplayStrings.CANCEL_TITLE);
                outcomeSubtitleTv.setText(RetailDisplayStrings.CANCEL_SUB);
                break;
            default:
                outcomeTitleTv.setText(RetailDisplayStrings.FAILED_TITLE);
                outcomeSubtitleTv.setText(RetailDisplayStrings.FAILED_SUB);
                break;
        }
        // The icon is shown only for SUCCESS and hidden for every other kind.
        outcomeIconIv.setVisibility(kind == RetailDisplayManager.OutcomeKind.SUCCESS ? View.VISIBLE : View.GONE);
        outcomeAmountTv.setText(amountText);
        convenientBanner.setVisibility(View.GONE);
        paymentPanel.setVisibility(View.GONE);
        outcomePanel.setVisibility(View.VISIBLE);
    }

    /** 订单行：品名、数量、小计，列宽与表头一致。 */
    private final class OrderLineAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            // The count is read live from the shared cart, so it matches the list as it was at the
            // last notify.
            return cart.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LinearLayout row = new LinearLayout(parent.getContext());
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // Each cell has width 0, so the weights alone share out the row: 3 of 5.5 (about 55%)
            // for the name, 1 (about 18%) for the quantity and 1.5 (about 27%) for the total.
            // Gravities are start, centre and end for the same three cells.
            float[] weights = {3f, 1f, 1.5f};
            int[] gravities = {Gravity.START, Gravity.CENTER, Gravity.END};
            // Converts 6 dp to pixels, rounded. At density 2.0 this is 12 px above and below each
            // cell.
            int pad = Math.round(6 * parent.getResources().getDisplayMetrics().density);
            for (int i = 0; i < weights.length; i++) {
                TextView cell = new TextView(parent.getContext());
                cell.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weights[i]));
                cell.setGravity(gravities[i]);
                cell.setPadding(0, pad, 0, pad);
                cell.setTextColor(parent.getContext().getColor(R.color.presentation_text_primary));
                row.addView(cell);
            }
            // An empty anonymous subclass is needed because RecyclerView.ViewHolder is abstract.
            // Binding finds its cells by child index 0 to 2, in the order they were created here.
            return new RecyclerView.ViewHolder(row) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // position indexes the shared cart directly. Children 0, 1 and 2 are the name,
            // quantity and total cells created in onCreateViewHolder.
            GrouponGoodsBean.GrouponGoodsModel line = cart.get(position);
            ViewGroup row = (ViewGroup) holder.itemView;
            ((TextView) row.getChildAt(0)).setText(line.getTitle());
            ((TextView) row.getChildAt(1)).setText(String.valueOf(line.getShuliang()));
            ((TextView) row.getChildAt(2)).setText(CurrencyUtils.format(line.getHeji()));
        }
    }

    /** 二维码图片（ZXing 编码）；内容为空或编码失败时不显示。 */
    private Bitmap qrBitmap(String content) {
        // Returns null for null or empty content, so no image is shown.
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        try {
            // Requests a matrix of QR_SIZE_PX by QR_SIZE_PX. The loops below read exactly that
            // many cells.
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, QR_SIZE_PX, QR_SIZE_PX);
            int[] pixels = new int[QR_SIZE_PX * QR_SIZE_PX];
            for (int y = 0; y < QR_SIZE_PX; y++) {
                for (int x = 0; x < QR_SIZE_PX; x++) {
                    // Fills the array row by row: cell (x=3, y=2) lands at index 2*400+3 = 803. A
                    // set cell becomes black and an unset one white.
                    pixels[y * QR_SIZE_PX + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            // Builds an ARGB_8888 bitmap from the int colour array, one int per pixel.
            return Bitmap.createBitmap(pixels, QR_SIZE_PX, QR_SIZE_PX, Bitmap.Config.ARGB_8888);
        } catch (WriterException e) {
            // An encoding failure yields null, so the screen shows no code.
            return null;
        }
    }
}
