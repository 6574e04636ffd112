/*
 * Shows a full-screen popup listing pickup orders in two tabs on a three-column grid: orders still
 * being made, and orders ready to collect. show() displays the window, resets to the making tab
 * and calls loadQueueList, which posts the shop id to the queue endpoint and replaces allOrders
 * with the parsed response. applyTabFilter builds the adapter's data from allOrders by
 * pickup_status and then refreshes the tab labels, so allOrders is the only source for both the
 * list and the counts. The adapter's ready action calls markReady, which posts a status update
 * and, on success, refilters locally instead of reloading.
 */
package com.lanvavia.uhmcs.popupwindow;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanvavia.uhmcs.R;
import com.lanvavia.uhmcs.adapter.PickupQueueAdapter;
import com.lanvavia.uhmcs.bean.LastOrderBean;
import com.lanvavia.uhmcs.http.OkHttpUtil;
import com.lanvavia.uhmcs.http.POSApiSerview;
import com.lanvavia.uhmcs.utils.DialogFitHelper;
import com.lanvavia.uhmcs.utils.UserUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 自提队列（制作中 / 待取货）弹窗
 */
public class PickupQueuePopupWindow {

    /**
     * pickup_status value that counts as ready; any lower value counts as making, so with statuses
     * {0, 1, 2, 3} the making tab shows 2 orders, the ready tab shows 1, and the order with status
     * 3 appears in neither.
     */
    private static final int STATUS_READY = 2;
    private static final int TAB_MAKING = 0;
    private static final int TAB_READY = 1;

    /**
     * Kept as an Activity rather than a plain Context because the code needs getWindow() to anchor
     * the popup and runOnUiThread() for network callbacks.
     */
    private final Activity context;
    private PopupWindow popupWindow;
    private PickupQueueAdapter adapter;
    private TextView tabMaking;
    private TextView tabReady;
    private TextView emptyText;
    /**
     * Last full, unfiltered result from the server; each tab and both counts are derived from it
     * on every refilter.
     */
    private final List<LastOrderBean> allOrders = new ArrayList<>();
    private int currentTab = TAB_MAKING;

    public PickupQueuePopupWindow(Activity context) {
        this.context = context;
        initPopup();
    }

    public void show() {
        if (popupWindow == null) return;
        // The popup is anchored to the activity's decor view and centered; with MATCH_PARENT
        // sizing it covers the whole window.
        popupWindow.showAtLocation(context.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        // The tab is reset before loading, so every opening starts on the making tab; the list
        // itself is refreshed only when loadQueueList finishes.
        currentTab = TAB_MAKING;
        updateTabUi();
        loadQueueList();
    }

    private void initPopup() {
        View contentView = LayoutInflater.from(context).inflate(R.layout.popupwindow_pickup_queue, null);
        DialogFitHelper.fitPopupRoot(contentView);
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        // The mask is the area around the panel, so tapping it closes the popup like the close
        // button.
        contentView.findViewById(R.id.pickup_queue_mask).setOnClickListener(v -> popupWindow.dismiss());
        tabMaking = contentView.findViewById(R.id.pickup_tab_making);
        tabReady = contentView.findViewById(R.id.pickup_tab_ready);
        tabMaking.setOnClickListener(v -> switchTab(TAB_MAKING));
        tabReady.setOnClickListener(v -> switchTab(TAB_READY));

        RecyclerView rv = contentView.findViewById(R.id.pickup_queue_rv);
        // Three columns per row; the span lookup below gives the empty view the full row width.
        GridLayoutManager glm = new GridLayoutManager(context, 3);
        adapter = new PickupQueueAdapter();
        glm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // 空布局占满整行
                if (adapter.getItemViewType(position) == BaseQuickAdapter.EMPTY_VIEW) {
                    return 3;
                }
                return 1;
            }
        });
        rv.setLayoutManager(glm);
        rv.setVerticalScrollBarEnabled(true);
        rv.setScrollbarFadingEnabled(false);
        rv.setAdapter(adapter);

        // Inflated with no parent, so explicit fill-parent layout params are set before handing it
        // to the adapter.
        View emptyView = LayoutInflater.from(context).inflate(R.layout.layout_empty_view, null);
        emptyText = emptyView.findViewById(R.id.empty_text);
        emptyView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        adapter.setEmptyView(emptyView);
        // Only the making tab turns this action on (see updateTabUi), so markReady is reached for
        // orders below STATUS_READY.
        adapter.setOnMarkReadyListener(this::markReady);

        contentView.findViewById(R.id.pickup_queue_close).setOnClickListener(v -> popupWindow.dismiss());
    }

    private void switchTab(int tab) {
        // Selecting the tab that is already active does nothing and does not refilter.
        if (currentTab == tab) return;
        currentTab = tab;
        updateTabUi();
        applyTabFilter();
    }

    private void updateTabUi() {
        // Counts are recomputed from allOrders on every call, so the labels stay in step after a
        // reload or a local status change.
        int makingCount = countMakingOrders();
        int readyCount = countReadyOrders();
        tabMaking.setText(context.getString(R.string.pickup_tab_count_fmt,
                context.getString(R.string.pickup_tab_making), makingCount));
        tabReady.setText(context.getString(R.string.pickup_tab_count_fmt,
                context.getString(R.string.pickup_tab_ready), readyCount));
        if (currentTab == TAB_MAKING) {
            tabMaking.setBackgroundResource(R.drawable.pickup_tab_selected);
            tabMaking.setTextColor(Color.WHITE);
            tabReady.setBackgroundColor(Color.TRANSPARENT);
            tabReady.setTextColor(Color.parseColor("#6B7280"));
            adapter.setShowReadyAction(true);
        } else {
            tabReady.setBackgroundResource(R.drawable.pickup_tab_selected);
            tabReady.setTextColor(Color.WHITE);
            tabMaking.setBackgroundColor(Color.TRANSPARENT);
            tabMaking.setTextColor(Color.parseColor("#6B7280"));
            adapter.setShowReadyAction(false);
        }
    }

    private int countMakingOrders() {
        int n = 0;
        for (LastOrderBean b : allOrders) {
            // Null entries are skipped so an incomplete server array cannot throw here.
            if (b != null && b.getPickup_status() < STATUS_READY) n++;
        }
        return n;
    }

    private int countReadyOrders() {
        int n = 0;
        for (LastOrderBean b : allOrders) {
            if (b != null && b.getPickup_status() == STATUS_READY) n++;
        }
        return n;
    }

    private void applyTabFilter() {
        List<LastOrderBean> filtered = new ArrayList<>();
        for (LastOrderBean b : allOrders) {
            if (b == null) continue;
            // Uses the same conditions as countMakingOrders and countReadyOrders, so each tab's
            // label count matches its number of rows.
            if (currentTab == TAB_MAKING) {
                if (b.getPickup_status() < STATUS_READY) filtered.add(b);
            } else {
                if (b.getPickup_status() == STATUS_READY) filtered.add(b);
            }
        }
        // The empty-state message follows the active tab and is set before new data is shown.
        if (emptyText != null) {
            emptyText.setText(currentTab == TAB_MAKING
                    ? context.getString(R.string.pickup_queue_empty_making)
                    : context.getString(R.string.pickup_queue_empty_ready));
        }
        adapter.setNewData(filtered);
        // Called last so the tab counts reflect any change to allOrders that led to this refilter.
        updateTabUi();
    }

    private void loadQueueList() {
        Map<String, String> param = new HashMap<>();
        try {
            // A missing shop record, such as a null bean or an empty data list, throws here.
            param.put("shop_id", UserUtils.getInstance()
                    .getShopDataBean().getData().get(0).getShopuid());
        } catch (Exception e) {
            // With no shop id no request is sent; the list is cleared so the empty state is shown
            // instead of stale orders.
            allOrders.clear();
            applyTabFilter();
            return;
        }
        OkHttpUtil.postFormAsync(POSApiSerview.POS_URL + "Supermarket/pickupQueueList", param, context,
                new OkHttpUtil.OkHttpCallback() {
                    @Override
                    public void onSuccess(String result) {
                        // State and views are changed only inside runOnUiThread, so allOrders and
                        // the adapter are touched on the UI thread.
                        context.runOnUiThread(() -> {
                            try {
                                JSONObject object = new JSONObject(result);
                                if (object.optInt("code") == 1 && !object.isNull("data")) {
                                    JSONArray array = object.optJSONArray("data");
                                    // optJSONArray returns null when data is not a JSON array, for
                                    // example a string holding array text; that text is then
                                    // parsed, and anything else makes new JSONArray throw, leading
                                    // to the clear in the catch block.
                                    if (array == null) {
                                        String dataStr = object.optString("data", "[]");
                                        array = new JSONArray(dataStr);
                                    }
                                    ArrayList<LastOrderBean> list = new Gson().fromJson(
                                            array.toString(),
                                            new TypeToken<ArrayList<LastOrderBean>>() {}.getType());
                                    allOrders.clear();
                                    if (list != null) allOrders.addAll(list);
                                    applyTabFilter();
                                } else {
                                    // A code other than 1 or a null data field counts as an empty
                                    // queue, not as an error, and shows no toast.
                                    allOrders.clear();
                                    applyTabFilter();
                                }
                            } catch (Exception e) {
                                allOrders.clear();
                                applyTabFilter();
                            }
                        });
                    }

                    @Override
                    public void onFailure(IOException e) {
                        context.runOnUiThread(() -> {
                            allOrders.clear();
                            applyTabFilter();
                            // A failure whose message contains "404" gets its own message; every
                            // other failure, including one with a null exception or message, gets
                            // the generic retry text.
                            String msg = e != null && e.getMessage() != null
                                    && e.getMessage().contains("404")
                                    ? context.getString(R.string.pickup_api_unavailable)
                                    : context.getString(R.string.network_error_retry);
                            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                        });
                    }
                }, false);
    }

    private void markReady(LastOrderBean item, int position) {
        // Without an order number there is nothing to update, so no request is sent.
        if (item == null || TextUtils.isEmpty(item.getOrder_sn())) return;
        Map<String, String> param = new HashMap<>();
        try {
            param.put("shop_id", UserUtils.getInstance()
                    .getShopDataBean().getData().get(0).getShopuid());
        } catch (Exception e) {
            // Unlike loadQueueList, a missing shop id here leaves the list unchanged and shows no
            // message.
            return;
        }
        param.put("order_sn", item.getOrder_sn());
        param.put("pickup_status", String.valueOf(STATUS_READY));
        OkHttpUtil.postFormAsync(POSApiSerview.POS_URL + "Supermarket/updatePickupStatus", param, context,
                new OkHttpUtil.OkHttpCallback() {
                    @Override
                    public void onSuccess(String result) {
                        context.runOnUiThread(() -> {
                            try {
                                JSONObject object = new JSONObject(result);
                                if (object.optInt("code") == 1) {
                                    // The status is changed in place and the list is refiltered
                                    // with no reload; when item is the same object held in
                                    // allOrders, it moves from the making tab to the ready tab and
                                    // the counts shift by one.
                                    item.setPickup_status(STATUS_READY);
                                    applyTabFilter();
                                    Toast.makeText(context, R.string.pickup_update_success, Toast.LENGTH_LONG).show();
                                } else {
                                    // The server's msg is shown when present; otherwise the
                                    // generic failure text is used.
                                    Toast.makeText(context,
                                            object.optString("msg", context.getString(R.string.operation_failed)),
                                            Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception e) {
                                Toast.makeText(context, R.string.operation_failed, Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                    @Override
                    public void onFailure(IOException e) {
                        // On network failure the order keeps its status and stays in the making
                        // tab.
                        context.runOnUiThread(() ->
                                Toast.makeText(context, R.string.network_error_retry, Toast.LENGTH_LONG).show());
                    }
                }, false);
    }
}
