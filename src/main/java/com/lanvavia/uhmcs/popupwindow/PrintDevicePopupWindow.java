/*
 * Builds and runs a full-screen printer setup popup for a receipt printer (type 1) or a label
 * printer (type 2), linked over USB, LAN or Bluetooth. The constructor inflates the layout and
 * wires every control, and show() then displays it over the activity's decor view. Choosing a link
 * chip swaps the visible panel. Confirming a USB row, saving a LAN address or pairing a Bluetooth
 * device passes the choice to the matching config class and refreshes the current-selection label.
 * Bluetooth scanning uses a broadcast receiver that is registered on demand and torn down on
 * dismiss. Runtime permission results come back through a static callback that the host Activity
 * must forward.
 */
package com.lanvavia.uhmcs.popupwindow;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvavia.uhmcs.R;
import com.lanvavia.uhmcs.adapter.PrintDeviceAdapter;
import com.lanvavia.uhmcs.adapter.ReceiptBluetoothPrinterAdapter;
import com.lanvavia.uhmcs.utils.BluetoothSppHelper;
import com.lanvavia.uhmcs.utils.DialogFitHelper;
import com.lanvavia.uhmcs.utils.LabelPrinterConfig;
import com.lanvavia.uhmcs.utils.MyUsbDeviceHelper;
import com.lanvavia.uhmcs.utils.ReceiptPrinterConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

//打印机配置
public class PrintDevicePopupWindow {
    private Activity context;
    private PopupWindow popupWindow;
    private PrintDeviceAdapter printDeviceAdapter;
    private RecyclerView print_device_rv;
    private TextView dqxz_tv;
    private PopupWindowOnClickListener.PrintDeviceOnClickListener printDeviceOnClickListener;
    /**
     * Selects which config class the helper getters use: 2 selects the label config and any other
     * value the receipt config. The link panel is only wired for 1 or 2.
     */
    private int type;

    private RadioGroup rgReceiptLink;
    private View panelLan;
    private View panelBluetooth;
    private EditText etLanIp;
    private EditText etLanPort;
    private RecyclerView rvBtPrinters;
    private ReceiptBluetoothPrinterAdapter btAdapter;
    private TextView btnRefreshBt;
    private LinearLayout llReceiptLink;
    private LinearLayout llUsbHeader;
    private TextView tvUsbSectionTitle;

    /**
     * Guards against registering the receiver twice and against unregistering it when it was never
     * registered.
     */
    private boolean btReceiverRegistered;
    /**
     * Set on dismiss and never cleared, so later scans, receiver registration and pairing results
     * on this instance are all ignored.
     */
    private boolean btDismissed;
    /**
     * Set when a refresh cancels a discovery already in progress, so the receiver starts a new
     * scan when that discovery reports finished.
     */
    private boolean rescanAfterDiscovery;
    /**
     * True while a pairing thread runs; it blocks refresh, new selections and the end-of-scan UI
     * reset.
     */
    private boolean btConnecting;
    private View btPairingOverlay;

    /**
     * The host Activity must pass onRequestPermissionsResult calls with this code to
     * onBluetoothConnectPermissionResult.
     */
    public static final int REQ_BT_CONNECT = 9101;

    /* 权限结果由 Activity 通过静态方法转交，这里保存授权后要执行的操作。
       每次点扫描按钮都会重新判断权限，没授权就自己申请。 */
    private static Runnable pendingBluetoothGrant;

    /**
     * Runs the saved action only when every requested permission was granted. The pending action
     * is cleared first, so a denial or an empty result (an interrupted request) drops it for good,
     * and a later tap has to ask again.
     */
    public static void onBluetoothConnectPermissionResult(int requestCode, int[] grantResults) {
        if (requestCode != REQ_BT_CONNECT) return;
        Runnable r = pendingBluetoothGrant;
        pendingBluetoothGrant = null;
        if (r == null || grantResults == null || grantResults.length == 0) return;
        for (int g : grantResults) {
            if (g != PackageManager.PERMISSION_GRANTED) return;
        }
        r.run();
    }

    /**
     * Listens for found devices, discovery end and bond changes. Every callback is ignored once
     * the popup is dismissed, and before setupPrinterLink has created the list adapter.
     */
    private final BroadcastReceiver btReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            if (intent == null || intent.getAction() == null || btAdapter == null) return;
            if (btDismissed) return;
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // A device can be reported several times while discovering; addBluetoothDevice
                // merges repeats by address.
                addBluetoothDevice(device);
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // 刷新时取消了进行中的扫描，等这次扫描结束后重新扫描
                if (rescanAfterDiscovery) {
                    rescanAfterDiscovery = false;
                    scanNearbyBluetoothDevices();
                    return;
                }
                // 仍在扫描时不结束界面状态
                try {
                    // A new discovery may already be running, for example one just started
                    // elsewhere. In that case the scan UI stays in its scanning state.
                    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) return;
                } catch (SecurityException ignored) {}
                finishScanUi();
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                @SuppressWarnings("deprecation")
                BluetoothDevice bonded = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Re-adding the device by address replaces the stale row in place, so the row
                // shows its new bond state.
                addBluetoothDevice(bonded);
            }
        }
    };

    /**
     * Builds the whole popup immediately, but nothing appears until show() is called.
     */
    public PrintDevicePopupWindow(Activity context, int type, PopupWindowOnClickListener.PrintDeviceOnClickListener printDeviceOnClickListener) {
        this.context = context;
        this.printDeviceOnClickListener = printDeviceOnClickListener;
        this.type = type;
        initPopup();
    }

    private void initPopup() {
        View popupView = LayoutInflater.from(context).inflate(R.layout.popupwindow_print_device, null);
        DialogFitHelper.fitPopupRoot(popupView);
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupView.setBackgroundColor(context.getColor(R.color.black60)); // 半透明黑色背景
        popupWindow.setOutsideTouchable(true);
        // Posted so the view has been laid out and getWidth/getHeight are real. If the view fills
        // the display, for example 1080 by 1920 on a 1080 by 1920 screen, x and y come out as 0.
        popupView.post(() -> {
            DisplayMetrics outMetrics = new DisplayMetrics();
            context.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
            int x = (outMetrics.widthPixels - popupView.getWidth()) / 2;
            int y = (outMetrics.heightPixels - popupView.getHeight()) / 2;
            popupWindow.update(x, y, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        });

        popupView.findViewById(R.id.guanbi_btn).setOnClickListener(v -> popupWindow.dismiss());
        dqxz_tv = popupView.findViewById(R.id.dqxz_tv);
        llReceiptLink = popupView.findViewById(R.id.ll_receipt_link);
        llUsbHeader = popupView.findViewById(R.id.ll_usb_device_header);
        panelLan = popupView.findViewById(R.id.panel_lan);
        panelBluetooth = popupView.findViewById(R.id.panel_bluetooth);
        etLanIp = popupView.findViewById(R.id.et_lan_ip);
        etLanPort = popupView.findViewById(R.id.et_lan_port);
        tvUsbSectionTitle = popupView.findViewById(R.id.tv_usb_section_title);
        /*初始化打印机设备列表*/
        print_device_rv = popupView.findViewById(R.id.print_device_rv);
        print_device_rv.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        printDeviceAdapter = new PrintDeviceAdapter(type);
        print_device_rv.setAdapter(printDeviceAdapter);
        // The USB device list is read once here; nothing in this class reloads it while the popup
        // stays open.
        List<UsbDevice> mList = MyUsbDeviceHelper.getInstance().getDeviceList();
        printDeviceAdapter.setNewData(mList);
        printDeviceAdapter.setOnItemChildClickListener((adapter, view, position) -> {
            if (view.getId() == R.id.xuanze_btn) {
                new DeleteShopPopupWindow(context, context.getString(R.string.Confirm_this_device), new PopupWindowOnClickListener.DeleteShopOnClickListener() {
                    @Override
                    public void onClick(String message) {
                        // The item is looked up when the confirm dialog is accepted, using the
                        // position captured when the row was tapped.
                        UsbDevice device = printDeviceAdapter.getItem(position);
                        // The vendor and product IDs go to the receipt config for type 1 and the
                        // label config for type 2. For other types the device is still reported to
                        // the listener.
                        if (type == 1) ReceiptPrinterConfig.commitReceiptUsbHost(context, device.getVendorId(), device.getProductId());
                        else if (type == 2) LabelPrinterConfig.commitLabelUsbHost(context, device.getVendorId(), device.getProductId());
                        printDeviceOnClickListener.onClick(device);
                        refreshCurrentSelection();
                        popupWindow.dismiss();
                    }
                }).show();
            }
        });

        // Only printer types get the link chooser and the current-selection label. For other types
        // btAdapter stays null, and the Bluetooth paths return early on that.
        if (type == 1 || type == 2) {
            setupPrinterLink(popupView);
            refreshCurrentSelection();
        }
    }

    private boolean labelMode() {
        return type == 2;
    }

    private String currentLinkType() {
        return labelMode() ? LabelPrinterConfig.getLinkType(context) : ReceiptPrinterConfig.getLinkType(context);
    }

    private String currentLanIp() {
        return labelMode() ? LabelPrinterConfig.getLanIp(context) : ReceiptPrinterConfig.getLanIp(context);
    }

    private int currentLanPort() {
        return labelMode() ? LabelPrinterConfig.getLanPort(context) : ReceiptPrinterConfig.getLanPort(context);
    }

    /**
     * Wires the LAN, Bluetooth and USB chooser from the saved link type. A saved "lan" checks the
     * LAN chip, "bluetooth" checks the Bluetooth chip, and any other value, including null, checks
     * the USB chip.
     */
    private void setupPrinterLink(View root) {
        llReceiptLink.setVisibility(View.VISIBLE);
        rgReceiptLink = root.findViewById(R.id.rg_receipt_link);
        String linkType = currentLinkType();
        if ("lan".equals(linkType)) {
            // The initial check is made before the change listener is attached, so it does not
            // trigger a panel switch. The panel is shown explicitly at the end of this method.
            rgReceiptLink.check(R.id.rb_link_lan);
        } else if ("bluetooth".equals(linkType)) {
            rgReceiptLink.check(R.id.rb_link_bt);
        } else {
            rgReceiptLink.check(R.id.rb_link_usb);
        }
        etLanIp.setText(currentLanIp());
        // The port field always gets a number from the config, so an empty field only happens if
        // the user clears it.
        etLanPort.setText(String.valueOf(currentLanPort()));

        rvBtPrinters = root.findViewById(R.id.rv_bt_printers);
        rvBtPrinters.setLayoutManager(new LinearLayoutManager(context));
        btAdapter = new ReceiptBluetoothPrinterAdapter(labelMode());
        rvBtPrinters.setAdapter(btAdapter);
        // Each row has a clear button and a select button. Clear drops the saved Bluetooth host no
        // matter which row was tapped.
        btAdapter.setOnItemChildClickListener((adapter, view, position) -> {
            BluetoothDevice device = btAdapter.getItem(position);
            if (device == null) return;
            if (view.getId() == R.id.btn_clear_bt) {
                clearBluetoothSelection();
                return;
            }
            if (view.getId() == R.id.btn_select_bt) {
                selectBluetoothDevice(device);
            }
        });

        root.findViewById(R.id.btn_save_lan).setOnClickListener(v -> saveLanSettings());
        btnRefreshBt = root.findViewById(R.id.btn_refresh_bt);
        btPairingOverlay = root.findViewById(R.id.bt_pairing_overlay);
        btnRefreshBt.setOnClickListener(v -> {
            // Taps are ignored while pairing; the button is also disabled then.
            if (btConnecting) return;
            ensureBluetoothPermission(this::scanNearbyBluetoothDevices);
        });

        // 关弹窗时停止扫描并注销广播接收器
        popupWindow.setOnDismissListener(() -> {
            btDismissed = true;
            rescanAfterDiscovery = false;
            cancelDiscoveryQuietly();
            unregisterBtReceiver();
        });

        rgReceiptLink.setOnCheckedChangeListener((group, checkedId) -> {
            styleLinkChips(rgReceiptLink);
            if (checkedId == R.id.rb_link_lan) {
                showLinkPanel("lan");
            } else if (checkedId == R.id.rb_link_bt) {
                showLinkPanel("bluetooth");
            } else {
                showLinkPanel("usb");
            }
        });

        // Shows the saved link type's panel. This also starts a Bluetooth scan right away when the
        // saved link is Bluetooth.
        showLinkPanel(linkType);
        styleLinkChips(rgReceiptLink);
    }

    /**
     * Recolors every RadioButton child: the checked one gets the selected background, white bold
     * text; the rest get the normal background and black regular text.
     */
    private void styleLinkChips(RadioGroup group) {
        if (group == null) return;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (!(child instanceof RadioButton)) continue;
            RadioButton button = (RadioButton) child;
            boolean selected = button.isChecked();
            button.setBackgroundResource(selected ? R.drawable.receipt_diy_chip_selected : R.drawable.receipt_diy_chip_normal);
            button.setTextColor(selected ? context.getResources().getColor(R.color.white) : context.getResources().getColor(R.color.black));
            button.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        }
    }

    /**
     * Exactly one panel is visible for "usb", "lan" or "bluetooth"; any other string hides all of
     * them. Leaving Bluetooth also stops discovery and cancels any pending rescan, so the receiver
     * will not restart it.
     */
    private void showLinkPanel(String linkType) {
        boolean usb = "usb".equals(linkType);
        boolean lan = "lan".equals(linkType);
        boolean bluetooth = "bluetooth".equals(linkType);

        panelLan.setVisibility(lan ? View.VISIBLE : View.GONE);
        panelBluetooth.setVisibility(bluetooth ? View.VISIBLE : View.GONE);
        llUsbHeader.setVisibility(usb ? View.VISIBLE : View.GONE);
        print_device_rv.setVisibility(usb ? View.VISIBLE : View.GONE);
        if (tvUsbSectionTitle != null) tvUsbSectionTitle.setVisibility(usb ? View.VISIBLE : View.GONE);
        styleLinkChips(rgReceiptLink);

        // 蓝牙模式让列表吃满；其他模式还原布局权重
        stretchBluetoothList(bluetooth);

        if (bluetooth) {
            // Every switch to Bluetooth asks for permission again if needed and rescans.
            ensureBluetoothPermission(this::scanNearbyBluetoothDevices);
        } else {
            rescanAfterDiscovery = false;
            cancelDiscoveryQuietly();
            if (btnRefreshBt != null) btnRefreshBt.setText(R.string.receipt_printer_bt_refresh);
        }
    }

    /**
     * 蓝牙模式下让连接方式区域通过 weight 吃满弹窗空间，USB 列表改为自适应高度；
     * 其他模式下还原：连接方式区域自适应高度，USB 列表吃满剩余空间。
     */
    private void stretchBluetoothList(boolean stretched) {
        if (llReceiptLink != null) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) llReceiptLink.getLayoutParams();
            if (lp != null) {
                lp.height = stretched ? 0 : LinearLayout.LayoutParams.WRAP_CONTENT;
                lp.weight = stretched ? 1f : 0f;
                llReceiptLink.setLayoutParams(lp);
            }
        }
        if (print_device_rv != null) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) print_device_rv.getLayoutParams();
            if (lp != null) {
                // 蓝牙模式下 USB 列表不占用权重
                lp.height = stretched ? LinearLayout.LayoutParams.WRAP_CONTENT : 0;
                lp.weight = stretched ? 0f : 1f;
                print_device_rv.setLayoutParams(lp);
            }
        }
    }

    /**
     * Checks the LAN form before handing it to the config. The IP only has to be non-empty after
     * trimming. The port is optional: an empty field keeps 9100, "abc" fails parsing, and 0 or
     * 70000 fail the 1 to 65535 range check. Every failure shows a toast and saves nothing.
     */
    private void saveLanSettings() {
        String ip = etLanIp.getText() == null ? "" : etLanIp.getText().toString().trim();
        if (ip.isEmpty()) {
            Toast.makeText(context, R.string.receipt_printer_lan_ip_required, Toast.LENGTH_SHORT).show();
            return;
        }
        String portStr = etLanPort.getText() == null ? "" : etLanPort.getText().toString().trim();
        int port = 9100;
        if (!portStr.isEmpty()) {
            try {
                port = Integer.parseInt(portStr);
            } catch (NumberFormatException e) {
                Toast.makeText(context, R.string.receipt_printer_lan_port_invalid, Toast.LENGTH_SHORT).show();
                return;
            }
            if (port <= 0 || port > 65535) {
                Toast.makeText(context, R.string.receipt_printer_lan_port_invalid, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        if (labelMode()) {
            LabelPrinterConfig.commitLabelLanHost(context, ip, port);
        } else {
            ReceiptPrinterConfig.commitReceiptLanHost(context, ip, port);
        }
        refreshCurrentSelection();
        new DeleteShopPopupWindow(context, context.getString(R.string.setup_completed), true).show();
    }

    /**
     * Works out which runtime permissions are still missing. On Android 12 (API 31) and later that
     * means BLUETOOTH_CONNECT and BLUETOOTH_SCAN; earlier versions need ACCESS_FINE_LOCATION. If
     * nothing is missing the action runs at once; otherwise it waits for
     * onBluetoothConnectPermissionResult.
     */
    private void ensureBluetoothPermission(Runnable action) {
        List<String> need = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT)
                    != PackageManager.PERMISSION_GRANTED) {
                need.add(Manifest.permission.BLUETOOTH_CONNECT);
            }
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN)
                    != PackageManager.PERMISSION_GRANTED) {
                need.add(Manifest.permission.BLUETOOTH_SCAN);
            }
        } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            need.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (need.isEmpty()) {
            pendingBluetoothGrant = null;
            action.run();
            return;
        }
        // 每次都把新 action 填进去，只以最新一次申请为准
        pendingBluetoothGrant = action;
        ActivityCompat.requestPermissions(context, need.toArray(new String[0]), REQ_BT_CONNECT);
    }

    @SuppressLint("MissingPermission")
    private void scanNearbyBluetoothDevices() {
        if (context.isFinishing() || btAdapter == null || btDismissed) return;
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) {
                Toast.makeText(context, R.string.receipt_printer_bt_unavailable, Toast.LENGTH_LONG).show();
                btAdapter.setNewData(new ArrayList<>());
                return;
            }
            if (!adapter.isEnabled()) {
                Toast.makeText(context, R.string.receipt_printer_bt_disabled, Toast.LENGTH_LONG).show();
                btAdapter.setNewData(new ArrayList<>());
                return;
            }

            List<BluetoothDevice> list = new ArrayList<>();
            // 已配对的立刻摆上，用户马上看到上次连过的蓝牙打印机
            Set<BluetoothDevice> paired = adapter.getBondedDevices();
            if (paired != null) list.addAll(paired);
            // 排序: 已配对优先 → 配对中 → 按名字
            sortBluetooth(list);
            btAdapter.setNewData(list);

            // 扫描未配对的设备。若已在扫描中，先取消，
            // 并标记在 DISCOVERY_FINISHED 时重新扫描。
            registerBtReceiver();
            if (adapter.isDiscovering()) {
                rescanAfterDiscovery = true;
                // Discovery cannot be restarted while it is still running. The cancel leads to a
                // DISCOVERY_FINISHED broadcast, and the receiver starts the new scan then.
                adapter.cancelDiscovery();
                if (btnRefreshBt != null) btnRefreshBt.setText(R.string.receipt_printer_bt_scanning);
            } else {
                if (!adapter.startDiscovery()) {
                    Toast.makeText(context, R.string.receipt_printer_bt_scan_failed, Toast.LENGTH_LONG).show();
                    // Resets the button text because no finished broadcast will follow a failed
                    // start.
                    finishScanUi();
                    return;
                }
                if (btnRefreshBt != null) btnRefreshBt.setText(R.string.receipt_printer_bt_scanning);
            }
        } catch (SecurityException e) {
            Toast.makeText(context, R.string.receipt_printer_bt_unavailable, Toast.LENGTH_LONG).show();
            btAdapter.setNewData(new ArrayList<>());
        }
    }

    /**
     * Merges one device into the adapter's list by address, compared ignoring case. A known
     * address replaces its row in place without re-sorting. A new address is appended, then the
     * whole list is re-sorted in place and redrawn. Devices whose address is empty or unreadable
     * are skipped.
     */
    private void addBluetoothDevice(BluetoothDevice device) {
        if (device == null || btAdapter == null) return;
        String addr;
        try { addr = device.getAddress(); }
        catch (SecurityException e) { return; }
        if (TextUtils.isEmpty(addr)) return;
        List<BluetoothDevice> exist = btAdapter.getData();
        if (exist == null) {
            List<BluetoothDevice> one = new ArrayList<>();
            one.add(device);
            btAdapter.setNewData(one);
            return;
        }
        for (int i = 0; i < exist.size(); i++) {
            BluetoothDevice d = exist.get(i);
            if (d != null && addr.equalsIgnoreCase(d.getAddress())) {
                exist.set(i, device);
                btAdapter.notifyItemChanged(i);
                return;
            }
        }
        exist.add(device);
        sortBluetooth(exist);
        btAdapter.notifyDataSetChanged();
    }

    // 已配对优先，其次配对中，然后按名字
    private void sortBluetooth(List<BluetoothDevice> list) {
        Collections.sort(list, new Comparator<BluetoothDevice>() {
            @Override
            public int compare(BluetoothDevice a, BluetoothDevice b) {
                int ba = bondRank(a), bb = bondRank(b);
                if (ba != bb) return Integer.compare(bb, ba);
                return bluetoothName(a).compareToIgnoreCase(bluetoothName(b));
            }
        });
    }

    /**
     * Bonded gives 2, bonding gives 1, and anything else, including a denied permission, gives 0.
     */
    private int bondRank(BluetoothDevice d) {
        try {
            if (d.getBondState() == BluetoothDevice.BOND_BONDED) return 2;
            if (d.getBondState() == BluetoothDevice.BOND_BONDING) return 1;
        } catch (SecurityException ignored) {}
        return 0;
    }

    /**
     * Puts the refresh button back after a scan. It is skipped while pairing, because the button
     * then reads "connecting". The empty-list toast appears only when the popup is open and the
     * Bluetooth panel is still visible.
     */
    private void finishScanUi() {
        if (btConnecting) return;
        if (btnRefreshBt != null) btnRefreshBt.setText(R.string.receipt_printer_bt_refresh);
        if (btDismissed || context.isFinishing() || btAdapter == null) return;
        // 用户已经切走蓝牙模式时不弹 toast
        if (panelBluetooth != null && panelBluetooth.getVisibility() != View.VISIBLE) return;
        List<BluetoothDevice> cur = btAdapter.getData();
        if (cur == null || cur.isEmpty()) {
            Toast.makeText(context, R.string.receipt_printer_bt_empty, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Pairs and connects off the main thread. On success the device is committed as the current
     * printer; on any exception a failure toast is shown. Both paths first hide the overlay and
     * restore focus, even after a dismiss, so btConnecting never stays stuck at true.
     */
    private void selectBluetoothDevice(BluetoothDevice device) {
        if (btConnecting || btDismissed || device == null) return;
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            Toast.makeText(context, R.string.receipt_printer_bt_unavailable, Toast.LENGTH_LONG).show();
            return;
        }
        // Worked out on the main thread before pairing starts, because it reads the saved config
        // as it stood before this selection.
        final boolean wasCurrent = isCurrentBluetooth(device);
        // 配对期间显示遮罩并暂时取消弹窗焦点
        showPairingUi(true, device.getAddress());
        // The focus change only takes effect while the popup is showing.
        setPopupFocusable(false);
        // 在后台线程执行阻塞的 pairAndConnect，结束时回主线程清掉遮罩
        new Thread(() -> {
            try {
                BluetoothSppHelper.pairAndConnect(adapter, device, wasCurrent);
                context.runOnUiThread(() -> {
                    showPairingUi(false, null);
                    setPopupFocusable(true);
                    if (btDismissed || context.isFinishing()) return;
                    commitBluetooth(device);
                });
            } catch (Exception e) {
                context.runOnUiThread(() -> {
                    showPairingUi(false, null);
                    setPopupFocusable(true);
                    if (btDismissed || context.isFinishing()) return;
                    Toast.makeText(context, R.string.receipt_printer_bt_pair_failed, Toast.LENGTH_LONG).show();
                });
            }
        }, "bt-printer-pair").start();
    }

    /**
     * Keeps btConnecting, the overlay, the refresh button state and the row being paired in step;
     * the address is passed only while pairing.
     */
    private void showPairingUi(boolean pairing, String address) {
        btConnecting = pairing;
        if (btPairingOverlay != null) {
            btPairingOverlay.setVisibility(pairing ? View.VISIBLE : View.GONE);
        }
        if (btnRefreshBt != null) {
            // 配对期间禁用刷新按钮
            btnRefreshBt.setEnabled(!pairing);
            btnRefreshBt.setAlpha(pairing ? 0.5f : 1f);
            btnRefreshBt.setText(pairing
                    ? R.string.receipt_printer_bt_connecting
                    : R.string.receipt_printer_bt_refresh);
        }
        if (btAdapter != null) btAdapter.setPairingAddress(pairing ? address : null);
    }

    /**
     * True only when the saved link type is Bluetooth and the saved address matches this device,
     * ignoring case. An empty saved address never matches.
     */
    private boolean isCurrentBluetooth(BluetoothDevice device) {
        if (device == null) return false;
        String currentAddr = labelMode()
                ? LabelPrinterConfig.getBluetoothAddress(context)
                : ReceiptPrinterConfig.getBluetoothAddress(context);
        boolean curIsBt = labelMode()
                ? LabelPrinterConfig.isBluetooth(context)
                : ReceiptPrinterConfig.isBluetooth(context);
        return curIsBt && !TextUtils.isEmpty(currentAddr)
                && currentAddr.equalsIgnoreCase(device.getAddress());
    }

    private void setPopupFocusable(boolean focusable) {
        if (popupWindow == null || !popupWindow.isShowing()) return;
        popupWindow.setFocusable(focusable);
        // PopupWindow 的 focusable 修改要 update() 才生效
        popupWindow.update();
    }

    /**
     * Clears the saved Bluetooth host in the active config, then redraws the rows and the
     * current-selection label.
     */
    private void clearBluetoothSelection() {
        if (labelMode()) LabelPrinterConfig.clearLabelBluetoothHost(context);
        else ReceiptPrinterConfig.clearBluetoothHost(context);
        if (btAdapter != null) btAdapter.notifyDataSetChanged();
        refreshCurrentSelection();
    }

    /**
     * Saves the address and name (an empty string when unreadable) to the active config, redraws
     * both lists and the label, then confirms with a completion dialog.
     */
    private void commitBluetooth(BluetoothDevice device) {
        String name = bluetoothName(device);
        if (labelMode()) {
            LabelPrinterConfig.commitLabelBluetoothHost(context, device.getAddress(),
                    name == null ? "" : name);
        } else {
            ReceiptPrinterConfig.commitReceiptBluetoothHost(context, device.getAddress(),
                    name == null ? "" : name);
        }
        if (btAdapter != null) btAdapter.notifyDataSetChanged();
        refreshCurrentSelection();
        new DeleteShopPopupWindow(context, context.getString(R.string.setup_completed), true).show();
    }

    /**
     * Idempotent while registered, and does nothing after dismiss, so a late scan cannot leak a
     * receiver.
     */
    private void registerBtReceiver() {
        if (btReceiverRegistered || btDismissed) return;
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // The registerReceiver overload that takes a RECEIVER_NOT_EXPORTED flag only exists from
        // API 33, so older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(btReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(btReceiver, filter);
        }
        btReceiverRegistered = true;
    }

    private void unregisterBtReceiver() {
        if (!btReceiverRegistered) return;
        // Errors from unregistering a receiver the system no longer holds are ignored, so dismiss
        // never crashes here.
        try { context.unregisterReceiver(btReceiver); }
        catch (IllegalArgumentException ignored) {}
        btReceiverRegistered = false;
    }

    @SuppressLint("MissingPermission")
    private void cancelDiscoveryQuietly() {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null && adapter.isDiscovering()) adapter.cancelDiscovery();
        } catch (SecurityException ignored) {}
    }

    @SuppressLint("MissingPermission")
    private static String bluetoothName(BluetoothDevice device) {
        try {
            String n = device.getName();
            return n == null ? "" : n;
        } catch (SecurityException e) {
            return "";
        }
    }


    /**
     * Reloads the current-selection label from the active config and redraws both lists.
     * Non-printer types are left unchanged.
     */
    private void refreshCurrentSelection() {
        if (type == 1 || type == 2) {
            dqxz_tv.setText(labelMode() ? LabelPrinterConfig.getDisplayLabel(context) : ReceiptPrinterConfig.getDisplayLabel(context));
            printDeviceAdapter.notifyDataSetChanged();
            if (btAdapter != null) btAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Picks a display name in order: product name, then manufacturer, then the vendor ID in
     * decimal. For example, vendor 1155 with neither name set gives "USB (1155)".
     */
    public static String getDeviceFriendlyName(UsbDevice device) {
        if (device == null) return "Unknown";

        // 1. 优先看产品名称
        String name = device.getProductName();

        // 2. 如果产品名称为空，看制造商
        if (name == null || name.isEmpty()) {
            name = device.getManufacturerName();
        }

        // 3. 如果连制造商都没有，使用 VID 作为标识
        if (name == null || name.isEmpty()) {
            return "USB (" + device.getVendorId() + ")";
        }

        return name;
    }


    /**
     * Anchors the full-screen window at the top-left of the activity's decor view; the callback
     * posted in initPopup then adjusts its position after layout.
     */
    public void show() {
        View rootView = context.getWindow().getDecorView();
        popupWindow.showAtLocation(rootView, Gravity.NO_GRAVITY, 0, 0);
    }
}
