/*
 * Lists attached USB devices as candidates for either the receipt printer (type 1) or the label
 * printer (any other type). The device whose vendor and product ids match the saved ones for that
 * printer is marked as current. The select button's taps go to the item-child click listener, and
 * the current device's button is dimmed and disabled.
 */
package com.lanvavia.uhmcs.adapter;

import android.hardware.usb.UsbDevice;
import android.text.TextUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.lanvavia.uhmcs.R;
import com.lanvavia.uhmcs.utils.LabelPrinterConfig;
import com.lanvavia.uhmcs.utils.ReceiptPrinterConfig;
import com.lanvavia.uhmcs.utils.UserUtils;

public class PrintDeviceAdapter extends BaseQuickAdapter<UsbDevice, BaseViewHolder> {
    private int type;//1:小票机   其他:标签机
    public PrintDeviceAdapter(int type) {
        super(R.layout.item_print_device);
        this.type=type;
    }

    @Override
    protected void convert(BaseViewHolder helper, UsbDevice item) {
        // The display name falls back from the product name to the manufacturer name, and then to
        // a formatted string built from the vendor id.
        String name = item.getProductName();
        if (TextUtils.isEmpty(name)) {
            name = item.getManufacturerName();
        }
        if (TextUtils.isEmpty(name)) {
            name = mContext.getString(R.string.usb_printer_fmt, item.getVendorId());
        }
        helper.setText(R.id.shebeimingcheng_tv,  name);
        helper.setText(R.id.shebeiid_tv,  item.getProductId()+"");
        helper.setText(R.id.changshangid_tv,  item.getVendorId()+"");
        helper.addOnClickListener(R.id.xuanze_btn);
        // A device counts as in use only when that printer is configured for USB and both ids
        // equal the stored ones. Matching ids under a non-USB setup do not count.
        final boolean currentInUse =
                type == 1
                        ? (ReceiptPrinterConfig.isUsb(mContext)
                                && item.getVendorId() == UserUtils.getInstance().getVENDOR_ID()
                                && item.getProductId() == UserUtils.getInstance().getPRODUCT_ID())
                        : (LabelPrinterConfig.isUsb(mContext)
                                && item.getVendorId() == UserUtils.getInstance().getLABEKS_VENDOR_ID()
                                && item.getProductId() == UserUtils.getInstance().getLABEKS_PRODUCT_ID());
        if (currentInUse) {
            helper.setText(R.id.xuanze_btn,  mContext.getString(R.string.current_in_use));
            helper.getView(R.id.xuanze_btn).setAlpha(0.5f);
            helper.getView(R.id.xuanze_btn).setEnabled(false);
        }else{
            helper.setText(R.id.xuanze_btn,  mContext.getString(R.string.selection));
            helper.getView(R.id.xuanze_btn).setAlpha(1f);
            helper.getView(R.id.xuanze_btn).setEnabled(true);
        }
    }
}
