/*
 * Shows a pay-way picker as an overlay view added straight into a host ViewGroup rather than as a
 * separate window. show first removes any earlier overlay, then inflates and sizes the layout,
 * fills a two-column grid from YeahPayCloudPayWayLabels.visibleOptions, and adds the root so it
 * fills the host. Tapping an item reports its pay way and label and then removes the overlay;
 * tapping outside the card also removes it. The config button opens an AlertDialog with a checkbox
 * for every option, saves the choices to SharedPreferences, and rebuilds the grid in place.
 * dismiss finds overlays only by the id qr_pick_root, so it relies on the inflated root carrying
 * that id.
 */
package com.lanvavia.uhmcs.popupwindow;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.lanvavia.uhmcs.R;
import com.lanvavia.uhmcs.utils.DialogFitHelper;
import com.lanvavia.uhmcs.utils.YeahPayCloudPayWayLabels;

public final class YeahPayCloudQrPickPopupWindow {

    public interface OnPickedListener {
        void onPicked(String payWay, String fallbackLabel);
    }

    private YeahPayCloudQrPickPopupWindow() {
    }

    public static void show(ViewGroup topHost, String selectedPayWay, final OnPickedListener listener) {
        // Clears any overlay still attached, so repeated calls never stack pickers on the host.
        dismiss(topHost);
        final android.content.Context context = topHost.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View root = inflater.inflate(R.layout.popupwindow_yeahpay_cloud_qr_pick, topHost, false);
        DialogFitHelper.fitPopupRoot(root);
        View card = root.findViewById(R.id.qr_pick_card);
        if (card != null) {
            DialogFitHelper.fitDialogCard(card);
        }

        LinearLayout colLeft = root.findViewById(R.id.col_left);
        LinearLayout colRight = root.findViewById(R.id.col_right);
        ImageButton btnConfig = root.findViewById(R.id.btn_qr_ways_config);
        // A null selection becomes "", which buildItem treats as nothing selected.
        final String selected = selectedPayWay == null ? "" : selectedPayWay;
        bindWayGrid(context, colLeft, colRight, selected, listener, topHost);

        if (btnConfig != null) {
            // The config dialog gets the selection as it was when show ran, not any highlight
            // moved by an earlier config change.
            btnConfig.setOnClickListener(v -> showWaysConfigDialog(context, topHost, colLeft, colRight,
                    selected, listener));
        }
        // A tap on the dimmed area outside the card closes the picker; the empty card listener
        // consumes taps on the card so they do not reach the root.
        root.setOnClickListener(v -> dismiss(topHost));
        card.setOnClickListener(v -> {
        });
        // Added last, the overlay sits above the host's existing children and covers the whole
        // host.
        topHost.addView(root, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public static void dismiss(ViewGroup topHost) {
        if (topHost == null) {
            return;
        }
        // Walks backwards because removeViewAt shifts the indices of later children; every child
        // with the overlay id is removed, not just the first.
        for (int i = topHost.getChildCount() - 1; i >= 0; i--) {
            View child = topHost.getChildAt(i);
            if (child != null && child.getId() == R.id.qr_pick_root) {
                topHost.removeViewAt(i);
            }
        }
    }

    private static void bindWayGrid(android.content.Context context,
                                    LinearLayout colLeft,
                                    LinearLayout colRight,
                                    String selected,
                                    OnPickedListener listener,
                                    ViewGroup topHost) {
        // Both columns are emptied first, so a rebuild after a config change replaces the items
        // instead of appending to them.
        colLeft.removeAllViews();
        colRight.removeAllViews();
        java.util.List<YeahPayCloudPayWayLabels.Option> options =
                YeahPayCloudPayWayLabels.visibleOptions(context);
        for (int i = 0; i < options.size(); i++) {
            YeahPayCloudPayWayLabels.Option option = options.get(i);
            // Even indices go left and odd go right, e.g. five options give indices 0, 2, 4 on the
            // left and 1, 3 on the right.
            LinearLayout target = (i % 2 == 0) ? colLeft : colRight;
            target.addView(buildItem(context, option, selected, listener, topHost, target));
        }
    }

    private static void showWaysConfigDialog(final android.content.Context context,
                                             final ViewGroup topHost,
                                             final LinearLayout colLeft,
                                             final LinearLayout colRight,
                                             final String selectedPayWay,
                                             final OnPickedListener listener) {
        // Lists every option, not only the visible ones, so hidden ways can be turned back on.
        final java.util.List<YeahPayCloudPayWayLabels.Option> options =
                YeahPayCloudPayWayLabels.options(context);
        String[] labels = new String[options.size()];
        boolean[] checked = new boolean[options.size()];
        for (int i = 0; i < options.size(); i++) {
            labels[i] = options.get(i).label;
            checked[i] = YeahPayCloudPayWayLabels.isPayWayVisible(context, options.get(i).payWay);
        }
        new AlertDialog.Builder(context)
                .setTitle(R.string.yeahpay_cloud_qr_ways_manage)
                .setMultiChoiceItems(labels, checked, (dialog, which, isChecked) -> checked[which] = isChecked)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // Refuses to save when every box is unchecked: it shows a toast, the
                    // AlertDialog still closes, and nothing is written.
                    boolean any = false;
                    for (boolean c : checked) {
                        if (c) {
                            any = true;
                            break;
                        }
                    }
                    if (!any) {
                        Toast.makeText(context, R.string.yeahpay_cloud_qr_ways_keep_one,
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Stores one flag per option under the key from prefKeyForPayWay; apply
                    // updates the in-memory preferences at once and writes to disk in the
                    // background.
                    SharedPreferences.Editor editor = context
                            .getSharedPreferences("yeahpay_cloud_qr_ways", android.content.Context.MODE_PRIVATE)
                            .edit();
                    for (int i = 0; i < options.size(); i++) {
                        editor.putBoolean(YeahPayCloudPayWayLabels.prefKeyForPayWay(options.get(i).payWay),
                                checked[i]);
                    }
                    editor.apply();
                    // If the previous selection is now hidden, the highlight moves to the first
                    // visible option (or "" when none is visible). This only changes the
                    // highlight; the listener is not called.
                    String nextSelected = selectedPayWay;
                    if (!YeahPayCloudPayWayLabels.isPayWayVisible(context, nextSelected)) {
                        java.util.List<YeahPayCloudPayWayLabels.Option> vis =
                                YeahPayCloudPayWayLabels.visibleOptions(context);
                        nextSelected = vis.isEmpty() ? "" : vis.get(0).payWay;
                    }
                    bindWayGrid(context, colLeft, colRight, nextSelected, listener, topHost);
                })
                .show();
    }

    private static View buildItem(android.content.Context context,
                                  YeahPayCloudPayWayLabels.Option option,
                                  String selected,
                                  OnPickedListener listener,
                                  ViewGroup topHost,
                                  ViewGroup column) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View itemView = inflater.inflate(R.layout.item_yeahpay_cloud_qr_way, column, false);
        // An empty selection never matches, even an option whose payWay is empty.
        boolean isSelected = !TextUtils.isEmpty(selected) && TextUtils.equals(selected, option.payWay);
        itemView.setSelected(isSelected);

        TextView tvBadge = itemView.findViewById(R.id.tv_badge);
        TextView tvTitle = itemView.findViewById(R.id.tv_title);
        TextView tvSubtitle = itemView.findViewById(R.id.tv_subtitle);
        ImageView ivCheck = itemView.findViewById(R.id.iv_check);

        tvBadge.setText(option.badge);
        tvTitle.setText(option.label);
        tvSubtitle.setText(option.subtitle);
        ivCheck.setVisibility(isSelected ? View.VISIBLE : View.GONE);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // 12dp rounded to pixels, e.g. density 1.5 gives 18px of space below each item.
        int dp12 = Math.round(12 * context.getResources().getDisplayMetrics().density);
        lp.bottomMargin = dp12;
        itemView.setLayoutParams(lp);

        itemView.setOnClickListener(v -> {
            if (listener != null) {
                // A null payWay is reported as "", and the option's label is passed as the
                // fallback label.
                listener.onPicked(option.payWay != null ? option.payWay : "", option.label);
            }
            // The listener runs before the overlay is removed from the host.
            dismiss(topHost);
        });
        return itemView;
    }
}
