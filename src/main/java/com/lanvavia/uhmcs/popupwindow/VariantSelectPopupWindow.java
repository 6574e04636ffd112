/*
 * Shows a centered popup that lists the variant lines of one parent product and reports the tapped
 * variant to a listener once the popup closes. onCreate builds everything once. It sets the parent
 * title and then inflates one row per variant, showing a caption, a one-letter badge, the price
 * with the currency symbol, and the stock. To decide whether a row can be tapped, it converts the
 * variant into a sellable line with VariantSkuUtils.asSellableLine and asks
 * WeightStockUtils.canAdd whether one more unit fits against the cart snapshot given to the
 * constructor.
 */
package com.lanvavia.uhmcs.popupwindow;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lxj.xpopup.core.CenterPopupView;
import com.lanvavia.uhmcs.R;
import com.lanvavia.uhmcs.bean.GrouponGoodsBean;
import com.lanvavia.uhmcs.utils.CurrencyUtils;
import com.lanvavia.uhmcs.utils.VariantSkuUtils;
import com.lanvavia.uhmcs.utils.WeightStockUtils;

import java.util.List;

public class VariantSelectPopupWindow extends CenterPopupView {

    public interface OnVariantPickedListener {
        void onPicked(VariantSkuUtils.VariantLine line);
    }

    private final GrouponGoodsBean.GrouponGoodsModel parent;
    private final List<VariantSkuUtils.VariantLine> variants;
    private final OnVariantPickedListener listener;
    /**
     * Cart lines used only for the canAdd check; each row is checked once in onCreate and is not
     * re-checked while the popup stays open.
     */
    private final List<GrouponGoodsBean.GrouponGoodsModel> cartSnapshot;

    public VariantSelectPopupWindow(Context context,
                                    GrouponGoodsBean.GrouponGoodsModel parent,
                                    List<VariantSkuUtils.VariantLine> variants,
                                    List<GrouponGoodsBean.GrouponGoodsModel> cartSnapshot,
                                    OnVariantPickedListener listener) {
        super(context);
        this.parent = parent;
        this.variants = variants;
        this.cartSnapshot = cartSnapshot;
        this.listener = listener;
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.popupwindow_variant_select;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        TextView tvTitle = findViewById(R.id.tv_variant_title);
        if (tvTitle != null && parent != null) {
            tvTitle.setText(TextUtils.isEmpty(parent.getTitle()) ? "" : parent.getTitle());
        }
        LinearLayout container = findViewById(R.id.variant_list_container);
        // Without a container or a variant list, the title is still set but no rows are built.
        if (container == null || variants == null) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(getContext());
        String symbol = CurrencyUtils.getSymbol();
        // Converts 10dp to pixels by rounding half up, e.g. density 2.75 gives 27.5 + 0.5 = 28px.
        int dp10 = (int) (getContext().getResources().getDisplayMetrics().density * 10 + 0.5f);
        for (int i = 0; i < variants.size(); i++) {
            final VariantSkuUtils.VariantLine line = variants.get(i);
            View row = inflater.inflate(R.layout.item_variant_select_row, container, false);
            // The first row keeps the params it got from inflation; each later row gets new
            // MATCH_PARENT/WRAP_CONTENT params with a 10dp top gap.
            if (i > 0) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.topMargin = dp10;
                row.setLayoutParams(lp);
            }
            TextView tvBadge = row.findViewById(R.id.tv_variant_badge);
            TextView tvName = row.findViewById(R.id.tv_variant_name);
            TextView tvMeta = row.findViewById(R.id.tv_variant_meta);
            // Falls back to the sn when the title is empty, so the caption can still be null if
            // both are missing.
            String caption = TextUtils.isEmpty(line.title) ? line.sn : line.title;
            if (tvName != null) {
                tvName.setText(caption);
            }
            if (tvBadge != null) {
                // The badge is the caption's first character upper-cased, e.g. "large" shows "L";
                // a null or empty caption shows "S".
                tvBadge.setText(caption != null && caption.length() > 0 ? caption.substring(0, 1).toUpperCase()
                        : "S");
            }
            if (tvMeta != null) {
                // An empty price shows as "0", and negative stock is clamped, so stock -3 is shown
                // as 0 in the meta text.
                String price = TextUtils.isEmpty(line.price) ? "0" : line.price;
                String stockLine = getContext().getString(R.string.catalog_stock_available,
                        Math.max(0, line.stock));
                tvMeta.setText(symbol + price + "  ·  " + stockLine);
            }
            GrouponGoodsBean.GrouponGoodsModel sellable = VariantSkuUtils.asSellableLine(parent, line);
            // Asks whether a quantity of 1 of this variant can be added on top of the cart
            // snapshot.
            boolean canAdd = WeightStockUtils.canAdd(cartSnapshot, sellable, 1);
            // Rows that cannot be added are dimmed to 45% opacity, disabled, and get no click
            // listener.
            row.setAlpha(canAdd ? 1f : 0.45f);
            row.setEnabled(canAdd);
            if (canAdd) {
                row.setOnClickListener(view -> {
                    // The pick is passed through dismissWith, so the listener runs as part of
                    // closing the popup rather than while it is still shown.
                    dismissWith(() -> {
                        if (listener != null) {
                            listener.onPicked(line);
                        }
                    });
                });
            }
            container.addView(row);
        }
    }
}
