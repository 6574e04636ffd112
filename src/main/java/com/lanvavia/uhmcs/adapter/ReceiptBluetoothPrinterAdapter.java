/*
 * Lists Bluetooth devices as candidates for the receipt printer, or for the label printer when
 * built with true, showing each device's name, address and bond state. The select button reads
 * select, pair or re-pair depending on the bond state and on whether the device is the saved
 * printer. A clear button appears only on the saved printer's row. setPairingAddress marks one row
 * as pairing, replacing its buttons with a progress indicator until it is cleared with null.
 */
package com.lanvavia.uhmcs.adapter;

import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.text.TextUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.lanvavia.uhmcs.R;
import com.lanvavia.uhmcs.utils.LabelPrinterConfig;
import com.lanvavia.uhmcs.utils.ReceiptPrinterConfig;

public class ReceiptBluetoothPrinterAdapter extends BaseQuickAdapter<BluetoothDevice, BaseViewHolder> {
    private final boolean labelPrinter;
    /** 正在配对的地址：该行显示进度圈与说明文案，并隐藏选择/清除按钮 */
    private String pairingAddress;

    public ReceiptBluetoothPrinterAdapter() {
        this(false);
    }

    public ReceiptBluetoothPrinterAdapter(boolean labelPrinter) {
        super(R.layout.item_receipt_bt_printer);
        this.labelPrinter = labelPrinter;
    }

    public void setPairingAddress(String macOrNull) {
        // The address is trimmed so a padded value still matches case-insensitively in convert.
        // notifyDataSetChanged rebinds every row because both the old pairing row and the new one
        // need redrawing.
        this.pairingAddress = macOrNull == null ? null : macOrNull.trim();
        notifyDataSetChanged();
    }

    @Override
    protected void convert(BaseViewHolder helper, BluetoothDevice item) {
        String name;
        // Reading the name can throw SecurityException when Bluetooth permission is missing. The
        // alias is tried only on Android 11 and above, where getAlias exists.
        try {
            name = item.getName();
            if (TextUtils.isEmpty(name) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                name = item.getAlias();
            }
        } catch (SecurityException e) {
            name = null;
        }
        if (TextUtils.isEmpty(name)) {
            name = mContext.getString(R.string.receipt_printer_bt_unknown);
        }
        // If the bond state cannot be read, it is treated as not bonded, so the row shows unpaired
        // and offers pairing.
        int bondState = BluetoothDevice.BOND_NONE;
        try {
            bondState = item.getBondState();
        } catch (SecurityException ignored) {
        }
        String bondLabel;
        if (bondState == BluetoothDevice.BOND_BONDED) {
            bondLabel = mContext.getString(R.string.receipt_printer_bt_bonded);
        } else if (bondState == BluetoothDevice.BOND_BONDING) {
            bondLabel = mContext.getString(R.string.receipt_printer_bt_bonding);
        } else {
            bondLabel = mContext.getString(R.string.receipt_printer_bt_unpaired);
        }
        helper.setText(R.id.tv_bt_name, name);
        helper.setText(R.id.tv_bt_address, item.getAddress() + " · " + bondLabel);

        String usedAddress = labelPrinter
                ? LabelPrinterConfig.getBluetoothAddress(mContext)
                : ReceiptPrinterConfig.getBluetoothAddress(mContext);
        // The saved address counts only when the chosen printer connection type is Bluetooth.
        boolean usedForThisDevice = (labelPrinter ? LabelPrinterConfig.isBluetooth(mContext)
                : ReceiptPrinterConfig.isBluetooth(mContext))
                && !TextUtils.isEmpty(usedAddress)
                && usedAddress.equalsIgnoreCase(item.getAddress());

        helper.addOnClickListener(R.id.btn_select_bt);
        helper.addOnClickListener(R.id.btn_clear_bt);

        boolean pairingThis = !TextUtils.isEmpty(pairingAddress)
                && pairingAddress.equalsIgnoreCase(item.getAddress());
        helper.getView(R.id.pb_bt_pairing)
                .setVisibility(pairingThis ? android.view.View.VISIBLE : android.view.View.GONE);
        helper.getView(R.id.tv_bt_pairing)
                .setVisibility(pairingThis ? android.view.View.VISIBLE : android.view.View.GONE);
        helper.getView(R.id.btn_select_bt)
                .setVisibility(pairingThis ? android.view.View.GONE : android.view.View.VISIBLE);
        // The early return leaves the select button's text and enabled state as they were last
        // bound; only its visibility matters while it is hidden.
        if (pairingThis) {
            helper.getView(R.id.btn_clear_bt).setVisibility(android.view.View.GONE);
            return;
        }

        helper.getView(R.id.btn_select_bt).setAlpha(1f);
        helper.getView(R.id.btn_select_bt).setEnabled(true);
        if (usedForThisDevice) {
            helper.setText(R.id.btn_select_bt, mContext.getString(R.string.receipt_printer_bt_repair));
            helper.getView(R.id.btn_clear_bt).setVisibility(android.view.View.VISIBLE);
        } else {
            // A bonded device can be chosen straight away; a device that is not bonded is offered
            // pairing first.
            helper.setText(R.id.btn_select_bt,
                    bondState == BluetoothDevice.BOND_BONDED
                            ? mContext.getString(R.string.selection)
                            : mContext.getString(R.string.receipt_printer_bt_pair));
            helper.getView(R.id.btn_clear_bt).setVisibility(android.view.View.GONE);
        }
    }
}
