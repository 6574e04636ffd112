/*
 * Lists orders in a pickup queue, one card per order, showing the queue number, time, goods lines
 * and a colored pickup status. convert fills the fixed views, rebuilds the goods lines, then lets
 * bindStatus decide whether the mark-ready button appears; showReadyAction can only hide it
 * afterwards. Button taps reach the registered OnMarkReadyListener with the order and its layout
 * position.
 */
package com.lanvavia.uhmcs.adapter;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.lanvavia.uhmcs.R;
import com.lanvavia.uhmcs.bean.LastOrderBean;
import com.lanvavia.uhmcs.utils.ProductExtrasHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PickupQueueAdapter extends BaseQuickAdapter<LastOrderBean, BaseViewHolder> {

    /**
     * The position passed is the row's layout position at the time of the tap, not at bind time.
     */
    public interface OnMarkReadyListener {
        void onMarkReady(LastOrderBean order, int position);
    }

    private OnMarkReadyListener markReadyListener;
    /**
     * When false, every row hides the mark-ready button whatever its status. The setter does not
     * refresh the list, so the value applies from the next bind.
     */
    private boolean showReadyAction = true;

    public PickupQueueAdapter() {
        super(R.layout.item_pickup_queue);
    }

    public void setShowReadyAction(boolean showReadyAction) {
        this.showReadyAction = showReadyAction;
    }

    public void setOnMarkReadyListener(OnMarkReadyListener listener) {
        this.markReadyListener = listener;
    }

    @Override
    protected void convert(BaseViewHolder helper, LastOrderBean item) {
        TextView queueNo = helper.getView(R.id.tv_pickup_queue_no);
        TextView time = helper.getView(R.id.tv_pickup_time);
        TextView status = helper.getView(R.id.tv_pickup_status);
        LinearLayout itemLines = helper.getView(R.id.ll_pickup_item_lines);
        TextView markReady = helper.getView(R.id.btn_pickup_mark_ready);

        if (item.getQueue_no() > 0) {
            queueNo.setText(mContext.getString(R.string.pickup_queue_no_label, item.getQueue_no()));
        } else {
            queueNo.setText("--");
        }
        // Pay time is preferred. An order with paytime 0 falls back to its creation time, and if
        // both are 0, formatPayTime returns "--".
        time.setText(formatPayTime(item.getPaytime() > 0 ? item.getPaytime() : item.getCreatetime()));
        bindItemLines(itemLines, item);
        bindStatus(status, markReady, item.getPickup_status());

        // This must run after bindStatus, which may have made the button visible for pending or
        // making orders.
        if (!showReadyAction) {
            markReady.setVisibility(View.GONE);
        }

        // The listener is reset on each bind so the lambda captures this row's current item. The
        // listener field is read only at tap time, so a listener registered later still takes
        // effect.
        markReady.setOnClickListener(v -> {
            if (markReadyListener != null) {
                markReadyListener.onMarkReady(item, helper.getLayoutPosition());
            }
        });
    }

    private void bindItemLines(LinearLayout container, LastOrderBean order) {
        // A recycled card still holds the previous order's lines, so the container is emptied
        // before rebuilding.
        container.removeAllViews();
        if (order.getOrder_item() == null || order.getOrder_item().isEmpty()) {
            TextView empty = new TextView(mContext);
            empty.setTextColor(Color.parseColor("#9CA3AF"));
            empty.setTextSize(13);
            empty.setText("—");
            container.addView(empty);
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(mContext);
        for (LastOrderBean.GoodsJsonBean good : order.getOrder_item()) {
            if (good == null) {
                continue;
            }
            View lineView = inflater.inflate(R.layout.item_pickup_queue_line, container, false);
            TextView title = lineView.findViewById(R.id.tv_pickup_line_title);
            TextView spec = lineView.findViewById(R.id.tv_pickup_line_spec);

            String titleText = good.getTitle();
            // A quantity of 1 shows the bare title; a title T with quantity 3 becomes "T  x3".
            if (good.getGoods_num() > 1) {
                titleText = titleText + "  x" + good.getGoods_num();
            }
            title.setText(titleText);

            String specText = ProductExtrasHelper.formatSpecDisplay(good.getGoods_sku_text());
            if (TextUtils.isEmpty(specText)) {
                spec.setVisibility(View.GONE);
            } else {
                spec.setVisibility(View.VISIBLE);
                spec.setText(specText);
            }
            container.addView(lineView);
        }
    }

    /**
     * Maps the status code to text, color and background; only pending and making orders get a
     * visible, enabled mark-ready button.
     */
    private void bindStatus(TextView status, TextView markReady, int pickupStatus) {
        int textRes;
        int textColor;
        int bgRes;
        boolean showReady = false;
        // 1: making, 2: ready, 3: picked up, anything else: pending
        switch (pickupStatus) {
            case 1:
                textRes = R.string.pickup_status_making;
                textColor = Color.parseColor("#1D4ED8");
                bgRes = R.drawable.pickup_status_making_bg;
                showReady = true;
                break;
            case 2:
                textRes = R.string.pickup_status_ready;
                textColor = Color.parseColor("#047857");
                bgRes = R.drawable.pickup_status_ready_bg;
                break;
            case 3:
                textRes = R.string.pickup_status_picked_up;
                textColor = Color.parseColor("#6B7280");
                bgRes = R.drawable.pickup_status_done_bg;
                break;
            default:
                textRes = R.string.pickup_status_pending;
                textColor = Color.parseColor("#B45309");
                bgRes = R.drawable.pickup_status_pending_bg;
                showReady = true;
                break;
        }
        status.setText(textRes);
        status.setTextColor(textColor);
        status.setBackgroundResource(bgRes);
        markReady.setVisibility(showReady ? View.VISIBLE : View.GONE);
        markReady.setEnabled(showReady);
    }

    private String formatPayTime(int payTimeSeconds) {
        if (payTimeSeconds <= 0) {
            return "--";
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            // Seconds are scaled in long arithmetic: 2,000,000 s becomes 2,000,000,000 ms, which
            // is already past the int maximum.
            return format.format(new Date(payTimeSeconds * 1000L));
        } catch (Exception e) {
            return "--";
        }
    }
}
