/*
 * Shows a centered dialog that lists serial device paths and reports the user's choice through
 * Listener. The constructor copies the list and picks an initial selection, and onCreate wires a
 * RecyclerView adapter and the connect and cancel buttons. Tapping a row stores it in
 * selectedPort, redraws the rows and updates the connect button, while a long-press also confirms
 * at once. confirmSelection sets confirmed before dismissing, so onDismiss calls onCancelled only
 * when no port was confirmed.
 */
package com.lanvavia.uhmcs.popupwindow;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lxj.xpopup.core.CenterPopupView;
import com.lanvavia.uhmcs.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 让用户从给定的串口设备列表中选一个串口。
 */
public class ScalePortPickerPopupWindow extends CenterPopupView {

    /** 选定某个 port（长按条目直接确认） */
    public interface Listener {
        void onPortSelected(String devicePath);

        /** 对话框关闭且未确认任何 port */
        void onCancelled();
    }

    private final List<String> ports;
    private final String preferredPort;
    private final Listener listener;

    private PortAdapter adapter;
    private TextView btnConnect;
    private String selectedPort;
    private boolean confirmed;

    public ScalePortPickerPopupWindow(Context context,
                                      List<String> ports,
                                      String preferredPort,
                                      Listener listener) {
        super(context);
        this.ports = new ArrayList<>(ports);
        // Storing "" instead of null lets onBindViewHolder call port.equals(preferredPort) without
        // a null check.
        this.preferredPort = preferredPort == null ? "" : preferredPort;
        this.listener = listener;

        // 默认优先选 preferredPort；否则选列表首项
        if (!TextUtils.isEmpty(preferredPort) && this.ports.contains(preferredPort)) {
            this.selectedPort = preferredPort;
        } else if (!this.ports.isEmpty()) {
            this.selectedPort = this.ports.get(0);
        } else {
            this.selectedPort = "";
        }
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.popupwindow_scale_port_picker;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        RecyclerView rv = findViewById(R.id.rv_ports);
        btnConnect = findViewById(R.id.btn_connect);
        TextView btnCancel = findViewById(R.id.btn_cancel);

        rv.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new PortAdapter();
        rv.setAdapter(adapter);

        // 高度上限 320dp：超出则在列表内滚动，不让弹窗顶满屏
        rv.post(() -> {
            int maxPx = (int) (320 * getResources().getDisplayMetrics().density);
            if (rv.getHeight() > maxPx) {
                ViewGroup.LayoutParams lp = rv.getLayoutParams();
                lp.height = maxPx;
                rv.setLayoutParams(lp);
            }
        });

        btnCancel.setOnClickListener(v -> {
            confirmed = false;
            dismiss();
        });
        btnConnect.setOnClickListener(v -> confirmSelection());

        // Sets the starting enabled state, since the constructor may have left selectedPort empty.
        refreshConnectEnabled();
    }

    private void confirmSelection() {
        // With no selection, for example from an empty port list, confirming does nothing and the
        // dialog stays open.
        if (TextUtils.isEmpty(selectedPort)) return;
        // This must be set before dismiss(), because onDismiss reads it to decide whether to
        // report a cancellation.
        confirmed = true;
        if (listener != null) listener.onPortSelected(selectedPort);
        dismiss();
    }

    private void refreshConnectEnabled() {
        // Guards against calls made before onCreate has looked up the button.
        if (btnConnect == null) return;
        boolean ok = !TextUtils.isEmpty(selectedPort);
        btnConnect.setEnabled(ok);
        btnConnect.setAlpha(ok ? 1f : 0.5f);
    }

    @Override
    protected void onDismiss() {
        super.onDismiss();
        if (!confirmed && listener != null) {
            listener.onCancelled();
        }
    }

    /**
     * Returns the last path segment: "/dev/ttyS1" gives "ttyS1". A trailing slash, as in "/dev/",
     * or a path with no slash keeps the full string.
     */
    private static String displayName(String devicePath) {
        if (TextUtils.isEmpty(devicePath)) return "";
        int i = devicePath.lastIndexOf('/');
        if (i >= 0 && i < devicePath.length() - 1) return devicePath.substring(i + 1);
        return devicePath;
    }

    // --------------------------------------------------------------------
    // Adapter
    // --------------------------------------------------------------------
    private class PortAdapter extends RecyclerView.Adapter<PortAdapter.VH> {

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_scale_port, parent, false);
            return new VH(v);
        }

        @Override
        public void onBindViewHolder(@NonNull VH h, int position) {
            String port = ports.get(position);
            // Selection and the preferred badge are independent, so the preferred row can appear
            // unselected once the user picks another port.
            final boolean isSelected = port.equals(selectedPort);
            final boolean isPreferred = port.equals(preferredPort);

            h.root.setSelected(isSelected);
            h.tvName.setText(displayName(port));
            h.tvPath.setText(port);
            h.tvBadge.setVisibility(isPreferred ? View.VISIBLE : View.GONE);
            h.ivCheck.setVisibility(isSelected ? View.VISIBLE : View.GONE);

            h.root.setOnClickListener(v -> {
                selectedPort = port;
                // Rebinding every row clears the check mark on the previously selected row as well
                // as drawing it on the new one.
                notifyDataSetChanged();
                refreshConnectEnabled();
            });
            h.root.setOnLongClickListener(v -> {
                selectedPort = port;
                notifyDataSetChanged();
                refreshConnectEnabled();
                // This confirms immediately with the port just selected. Returning true consumes
                // the long-press, so the row's click handler does not also fire.
                confirmSelection();
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return ports.size();
        }

        class VH extends RecyclerView.ViewHolder {
            final View root;
            final TextView tvName;
            final TextView tvPath;
            final TextView tvBadge;
            final ImageView ivCheck;

            VH(@NonNull View itemView) {
                super(itemView);
                root = itemView.findViewById(R.id.port_item_root);
                tvName = itemView.findViewById(R.id.tv_port_name);
                tvPath = itemView.findViewById(R.id.tv_port_path);
                tvBadge = itemView.findViewById(R.id.tv_saved_badge);
                ivCheck = itemView.findViewById(R.id.iv_check);
            }
        }
    }
}
