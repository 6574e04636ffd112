/*
 * Binds goods cards in a grid, with an optional trailing "add" placeholder item recognized by
 * isAddSlot. Each normal card shows its title, a price (weight-formatted, or a "from" price when
 * option groups apply), the stock left after cart reservations, sold-out and near-expiry badges, a
 * color and a drag handle. The cart list from setCartItems feeds both the stock figure and the
 * sold-out state. notifyStockChanged sends a payload that makes onBindViewHolder refresh only
 * those parts instead of rebinding the whole card. Stable ids come from a hash of each item's
 * identifier.
 */
package com.lanvavia.uhmcs.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.lanvavia.uhmcs.R;
import com.lanvavia.uhmcs.bean.GrouponGoodsBean;
import com.lanvavia.uhmcs.utils.CurrencyUtils;
import com.lanvavia.uhmcs.utils.GoodsCardBackgrounds;
import com.lanvavia.uhmcs.utils.GoodsCardColor;
import com.lanvavia.uhmcs.utils.GoodsCardTitleHelper;
import com.lanvavia.uhmcs.utils.ProductExtrasHelper;
import com.lanvavia.uhmcs.utils.WeightPriceUtils;
import com.lanvavia.uhmcs.utils.WeightStockUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GrouponGoodsAdapter extends BaseQuickAdapter<GrouponGoodsBean.GrouponGoodsModel, BaseViewHolder> {
    /**
     * Set and cleared by loadMoreData.
     */
    public boolean isLoading = false;
    /**
     * Becomes false once a page shorter than 20 items arrives, and then stays false.
     */
    public boolean hasMore = true;

    private final Context context;
    /**
     * Held by reference: stock and sold-out figures use whatever this list contains when a card is
     * bound.
     */
    private List<GrouponGoodsBean.GrouponGoodsModel> cartItems = new ArrayList<>();
    private boolean showAddSlot = true;
    private ItemTouchHelper dragHelper;
    private boolean dragEnabled = true;
    private boolean reorderUnlocked = false;
    /**
     * Replaced by a copy in setCategoryColors, so later changes to the caller's map have no
     * effect.
     */
    private Map<String, String> categoryColors = new HashMap<>();
    /**
     * The default is also used when shop data is missing, empty or fails to read.
     */
    private int expiryWarnDays = com.lanvavia.uhmcs.utils.NearExpiry.DEFAULT_WARN_DAYS;

    /** 库存轻量刷新载荷 */
    public static final String PAYLOAD_STOCK = "stock";

    public static final String ADD_SLOT_MARKER = "__pos_add_slot__";

    public GrouponGoodsAdapter(Context context, int layoutResId) {
        super(layoutResId);
        this.context = context;
        // Stable ids need getItemId to return the same value for the same item across updates.
        setHasStableIds(true);
        refreshExpiryWarnDays();
    }

    public void setCartItems(List<GrouponGoodsBean.GrouponGoodsModel> items) {
        cartItems = items != null ? items : new ArrayList<>();
    }

    /** 更新近效期提醒天数配置 */
    public void refreshExpiryWarnDays() {
        try {
            com.lanvavia.uhmcs.bean.ShopDataBean bean = com.lanvavia.uhmcs.utils.UserUtils.getInstance().getShopDataBean();
            if (bean != null && bean.getData() != null && !bean.getData().isEmpty()) {
                // Only the first shop entry's warn-days value is used, normalized by NearExpiry.
                expiryWarnDays = com.lanvavia.uhmcs.utils.NearExpiry.normalizeWarnDays(
                        bean.getData().get(0).getExpiry_warn_days());
                return;
            }
        } catch (Exception ignored) {
        }
        expiryWarnDays = com.lanvavia.uhmcs.utils.NearExpiry.DEFAULT_WARN_DAYS;
    }

    @Override
    public long getItemId(int position) {
        GrouponGoodsBean.GrouponGoodsModel item = getItem(position);
        if (item == null) {
            // Falls back to the position when there is no item, and also below when every
            // identifier is empty.
            return position;
        }
        if (isAddSlot(item)) {
            // The masked hashes below are never negative, so Long.MIN_VALUE cannot equal any of
            // them.
            return Long.MIN_VALUE;
        }
        // Key precedence is ids, then sn, then goods_id.
        String key = item.getIds();
        if (TextUtils.isEmpty(key)) {
            key = item.getSn();
        }
        if (TextUtils.isEmpty(key)) {
            key = item.getGoods_id();
        }
        if (TextUtils.isEmpty(key)) {
            return position;
        }
        // Masking keeps the low 32 bits as an unsigned value; a hashCode of -1 becomes 4294967295.
        return key.hashCode() & 0xffffffffL;
    }

    public void setShowAddSlot(boolean show) {
        showAddSlot = show;
    }

    public void setDragHelper(ItemTouchHelper helper) {
        dragHelper = helper;
    }

    public void setDragEnabled(boolean enabled) {
        if (dragEnabled == enabled) {
            return;
        }
        // Full refresh so every visible card rebinds its drag handle. The early return skips this
        // when nothing changed; the same applies to setReorderUnlocked.
        dragEnabled = enabled;
        notifyDataSetChanged();
    }

    public void setReorderUnlocked(boolean unlocked) {
        if (reorderUnlocked == unlocked) {
            return;
        }
        reorderUnlocked = unlocked;
        notifyDataSetChanged();
    }

    public boolean isReorderUnlocked() {
        return reorderUnlocked;
    }

    public void setCategoryColors(Map<String, String> colors) {
        categoryColors = colors != null ? new HashMap<>(colors) : new HashMap<>();
        notifyDataSetChanged();
    }

    public static boolean isAddSlot(GrouponGoodsBean.GrouponGoodsModel item) {
        return item != null && ADD_SLOT_MARKER.equals(item.getIds());
    }

    public static GrouponGoodsBean.GrouponGoodsModel createAddSlotItem() {
        // Sets id and goods_id to the marker, stock 1 and type "normal" so the normal binding
        // helpers get usable values.
        GrouponGoodsBean.GrouponGoodsModel item = new GrouponGoodsBean.GrouponGoodsModel();
        item.setId(ADD_SLOT_MARKER);
        item.setGoods_id(ADD_SLOT_MARKER);
        item.setTitle("+");
        item.setPrice("");
        item.setStock(1);
        item.setOnline_type("normal");
        return item;
    }

    /** 普通商品数量，排除末尾添加槽 */
    public int getGoodsCount() {
        List<GrouponGoodsBean.GrouponGoodsModel> list = getData();
        if (list == null || list.isEmpty()) {
            return 0;
        }
        int size = list.size();
        // Only the last element is checked, because the placeholder is only ever appended at the
        // end.
        if (isAddSlot(list.get(size - 1))) {
            return size - 1;
        }
        return size;
    }

    /**
     * 重置列表，按需在末尾追加添加槽
     */
    public void setGoodsData(List<GrouponGoodsBean.GrouponGoodsModel> data, boolean withAddSlot) {
        // Builds a fresh list so the adapter never holds the caller's list.
        List<GrouponGoodsBean.GrouponGoodsModel> list = new ArrayList<>();
        if (data != null) {
            list.addAll(data);
        }
        // The placeholder is added only when both the caller asks for it and setShowAddSlot allows
        // it.
        if (withAddSlot && showAddSlot) {
            list.add(createAddSlotItem());
        }
        setNewData(list);
    }

    /**
     * 追加数据：移除末尾添加槽 → 追加 → 按需追加添加槽
     */
    public void appendGoodsData(List<GrouponGoodsBean.GrouponGoodsModel> data, boolean withAddSlot) {
        // Removing the old placeholder first keeps it last: [A, B, +] with [C] appended becomes
        // [A, B, C, +].
        stripAddSlot();
        if (data != null && !data.isEmpty()) {
            addData(data);
        }
        if (withAddSlot && showAddSlot) {
            addData(createAddSlotItem());
        }
        notifyDataSetChanged();
    }

    private void stripAddSlot() {
        List<GrouponGoodsBean.GrouponGoodsModel> list = getData();
        if (list == null || list.isEmpty()) {
            return;
        }
        int lastIndex = list.size() - 1;
        if (isAddSlot(list.get(lastIndex))) {
            remove(lastIndex);
        }
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position, java.util.List<Object> payloads) {
        // With no payload, the whole card is bound through convert.
        if (payloads == null || payloads.isEmpty()) {
            super.onBindViewHolder(holder, position);
            return;
        }
        int type = holder.getItemViewType();
        // Header, footer, loading and empty rows have no goods item, so they always get a normal
        // bind.
        if (type == HEADER_VIEW
                || type == FOOTER_VIEW
                || type == LOADING_VIEW
                || type == EMPTY_VIEW) {
            super.onBindViewHolder(holder, position);
            return;
        }
        for (Object payload : payloads) {
            if (PAYLOAD_STOCK.equals(payload)) {
                // Adapter positions include headers: with one header, position 3 maps to data
                // index 2.
                int dataIndex = position - getHeaderLayoutCount();
                GrouponGoodsBean.GrouponGoodsModel item = getItem(dataIndex);
                if (item != null && !isAddSlot(item)) {
                    bindStockAndSoldState(holder, item);
                }
                // A stock payload ends here, so title, price, color and drag handle keep their
                // current binding.
                return;
            }
        }
        // Payloads other than PAYLOAD_STOCK fall back to a full bind.
        super.onBindViewHolder(holder, position);
    }

    @Override
    protected void convert(BaseViewHolder holder, GrouponGoodsBean.GrouponGoodsModel item) {
        LinearLayout goodsCard = holder.getView(R.id.goods_card);
        LinearLayout addCard = holder.getView(R.id.add_slot_card);
        TextView tvSoldOut = holder.getView(R.id.tv_sold_out);
        TextView tvNearExpiry = holder.getView(R.id.tv_near_expiry);

        if (isAddSlot(item)) {
            if (goodsCard != null) {
                goodsCard.setVisibility(View.GONE);
            }
            if (addCard != null) {
                addCard.setVisibility(View.VISIBLE);
            }
            if (tvSoldOut != null) {
                tvSoldOut.setVisibility(View.GONE);
            }
            if (tvNearExpiry != null) {
                tvNearExpiry.setVisibility(View.GONE);
            }
            // Recycled holders may carry a dimmed or disabled state from a sold-out card, so
            // enabled and alpha are reset here.
            bindDragHandle(holder, false);
            holder.itemView.setEnabled(true);
            holder.itemView.setAlpha(1f);
            return;
        }

        if (goodsCard != null) {
            goodsCard.setVisibility(View.VISIBLE);
        }
        if (addCard != null) {
            addCard.setVisibility(View.GONE);
        }

        TextView tvTitle = holder.getView(R.id.title);
        GoodsCardTitleHelper.apply(tvTitle, item.getTitle());
        String listSymbol = CurrencyUtils.getSymbol();
        String basePriceStr = item.getPrice();
        String listPriceStr = WeightPriceUtils.formatListPrice(listSymbol, basePriceStr,
                item.getOnline_type(), item.getUnit());
        // Weight goods keep the per-unit formatted price. Other goods with option groups may
        // switch to a "from" label with the catalog amount.
        if (!WeightStockUtils.isWeightType(item.getOnline_type())) {
            ProductExtrasHelper.CatalogListPrice catalog = ProductExtrasHelper.listPrice(
                    basePriceStr, ProductExtrasHelper.parseOptionGroups(item.getOption_groups()));
            if (catalog.from) {
                listPriceStr = holder.itemView.getContext().getString(R.string.price_from,
                        CurrencyUtils.format(catalog.amount));
            }
        }
        holder.setText(R.id.price, listPriceStr);
        bindStockAndSoldState(holder, item);

        TextView tvPrice = holder.getView(R.id.price);
        applyCardColor(goodsCard, tvTitle, tvPrice,
                GoodsCardColor.resolveCardHex(item.getColor(), item.getCategory_ids(), categoryColors));
        // The handle shows only while dragging is enabled and a helper has been set.
        bindDragHandle(holder, dragEnabled && dragHelper != null);
    }

    private void bindStockAndSoldState(BaseViewHolder holder, GrouponGoodsBean.GrouponGoodsModel item) {
        LinearLayout goodsCard = holder.getView(R.id.goods_card);
        TextView tvSoldOut = holder.getView(R.id.tv_sold_out);
        TextView tvNearExpiry = holder.getView(R.id.tv_near_expiry);
        TextView tvStock = holder.getView(R.id.tv_stock);
        if (tvStock != null) {
            if (WeightStockUtils.isWeightType(item.getOnline_type())) {
                // Weight goods show no count.
                tvStock.setVisibility(View.GONE);
            } else {
                int lane = WeightStockUtils.sellableStock(item);
                int inCart = 0;
                // For goods with sellable variants, reservations are summed over a probe line for
                // each variant, because cart entries are matched per variant.
                if (com.lanvavia.uhmcs.utils.VariantSkuUtils.hasSellableVariants(item)) {
                    for (com.lanvavia.uhmcs.utils.VariantSkuUtils.VariantLine line
                            : com.lanvavia.uhmcs.utils.VariantSkuUtils.listVariants(item)) {
                        GrouponGoodsBean.GrouponGoodsModel probe = com.lanvavia.uhmcs.utils.VariantSkuUtils
                                .asSellableLine(item, line);
                        inCart += WeightStockUtils.reservedInCart(cartItems, probe);
                    }
                } else {
                    inCart = WeightStockUtils.reservedInCart(cartItems, item);
                }
                // Clamped at zero: 5 sellable with 7 reserved shows 0, not -2.
                int catalogAvailable = Math.max(0, lane - inCart);
                tvStock.setVisibility(View.VISIBLE);
                tvStock.setText(context.getString(
                        R.string.catalog_stock_available, catalogAvailable));
            }
        }
        boolean soldOut = isSoldOutFast(item);
        if (tvSoldOut != null) {
            tvSoldOut.setVisibility(soldOut ? View.VISIBLE : View.GONE);
        }
        if (tvNearExpiry != null) {
            boolean nearExpiry = com.lanvavia.uhmcs.utils.NearExpiry.isNear(item.getExpiry_date(), expiryWarnDays);
            tvNearExpiry.setVisibility(nearExpiry ? View.VISIBLE : View.GONE);
        }
        if (goodsCard != null) {
            // Sold-out cards are dimmed to 0.45, and the item view is disabled on the next line.
            goodsCard.setAlpha(soldOut ? 0.45f : 1f);
        }
        holder.itemView.setEnabled(!soldOut);
    }

    private boolean isSoldOutFast(GrouponGoodsBean.GrouponGoodsModel item) {
        return WeightStockUtils.isSoldOut(cartItems, item);
    }

    private void bindDragHandle(BaseViewHolder holder, boolean visible) {
        ImageView handle = holder.getView(R.id.goods_drag_handle);
        if (handle == null) {
            return;
        }
        handle.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible && dragHelper != null) {
            // While reordering is locked, the handle is shown dimmed at 0.38 alpha and has no
            // touch listener.
            handle.setAlpha(reorderUnlocked ? 1f : 0.38f);
            if (!reorderUnlocked) {
                handle.setOnTouchListener(null);
                return;
            }
            handle.setOnTouchListener((v, event) -> {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    // Dragging starts on the first touch-down. Returning true consumes all of the
                    // handle's touch events.
                    dragHelper.startDrag(holder);
                }
                return true;
            });
        } else {
            // Clears the listener and alpha that a recycled holder may still carry.
            handle.setOnTouchListener(null);
            handle.setAlpha(1f);
        }
    }

    private void applyCardColor(LinearLayout card, TextView title, TextView price, String hex) {
        Integer seed = GoodsCardColor.parseHex(hex);
        // A missing or unparsable color uses key 0 and the default colors.
        int seedKey = seed != null ? seed : 0;
        if (card != null) {
            Object tag = card.getTag(R.id.tag_goods_card_color);
            // The tag records the last key applied to this card. When it matches, the background
            // is kept and only the text colors are set again.
            if (tag instanceof Integer && ((Integer) tag) == seedKey) {
                if (title != null) {
                    title.setTextColor(seed != null ? GoodsCardColor.titleColor(seed) : 0xFF18181B);
                }
                if (price != null) {
                    price.setTextColor(seed != null ? GoodsCardColor.priceColor(seed) : 0xFF1359FE);
                }
                return;
            }
            card.setTag(R.id.tag_goods_card_color, seedKey);
        }
        if (seed == null) {
            if (card != null) {
                card.setBackgroundResource(R.drawable.goods_card_normal);
            }
            if (title != null) {
                title.setTextColor(0xFF18181B);
            }
            if (price != null) {
                price.setTextColor(0xFF1359FE);
            }
        } else {
            if (card != null) {
                card.setBackground(GoodsCardBackgrounds.cardBackground(context, seed));
            }
            if (title != null) {
                title.setTextColor(GoodsCardColor.titleColor(seed));
            }
            if (price != null) {
                price.setTextColor(GoodsCardColor.priceColor(seed));
            }
        }
    }

    public void loadMoreData(List<GrouponGoodsBean.GrouponGoodsModel> data) {
        if (!hasMore) {
            return;
        }
        isLoading = true;
        // isLoading is true only for the duration of this synchronous call. The finally block
        // clears it even if the append throws.
        try {
            appendGoodsData(data, true);
            // A null page or one with fewer than 20 items ends paging; a page of 12 sets hasMore
            // to false.
            if (data == null || data.size() < 20) {
                hasMore = false;
            }
        } finally {
            isLoading = false;
        }
    }

    /** 原地更新可见卡片库存/售罄，不重建列表 */
    public void notifyStockChanged() {
        int count = getItemCount();
        if (count <= 0) {
            return;
        }
        // The range covers every adapter row, including headers and footers. onBindViewHolder
        // gives those a normal bind.
        notifyItemRangeChanged(0, count, PAYLOAD_STOCK);
    }
}
