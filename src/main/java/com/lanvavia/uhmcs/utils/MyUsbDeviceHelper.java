/*
 * Finds an attached USB device by vendor and product ID and sends a byte array to it through a
 * bulk OUT endpoint. The singleton holds the context set by init, and every other call goes
 * through usbManager. Before init, the device list is therefore empty and write returns false.
 * When permission is missing, write asks for it and returns at once, so the caller must retry
 * after the user answers. Each successful call opens, claims, writes and closes the device on its
 * own.
 */
package com.lanvavia.uhmcs.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * USB 打印机：列出已接入的 USB 设备，按 VID/PID 找到设备后经批量 OUT 端点写出数据。
 * 应用启动时 {@link #init} 一次。
 */
public class MyUsbDeviceHelper {

    private static final String TAG = "MyUsbDevice";
    private static final String ACTION_USB_PERMISSION = "com.lanvavia.uhmcs.USB_PRINTER_PERMISSION";
    /**
     * Bytes per bulk transfer; 40000 bytes go out as 16384, 16384 and 7232.
     */
    private static final int CHUNK = 16 * 1024;
    private static final int TIMEOUT_MS = 5000;

    private static final MyUsbDeviceHelper INSTANCE = new MyUsbDeviceHelper();

    private Context appContext;

    private MyUsbDeviceHelper() {
    }

    public static MyUsbDeviceHelper getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        Context app = context.getApplicationContext();
        // Falls back to the given context when getApplicationContext returns null, so usbManager
        // has a context either way.
        appContext = app != null ? app : context;
    }

    private UsbManager usbManager() {
        return appContext == null ? null : (UsbManager) appContext.getSystemService(Context.USB_SERVICE);
    }

    /** 已接入的 USB 设备（可修改的列表）。 */
    public List<UsbDevice> getDeviceList() {
        UsbManager manager = usbManager();
        if (manager == null || manager.getDeviceList() == null) {
            return new ArrayList<>();
        }
        return new ArrayList<>(manager.getDeviceList().values());
    }

    /**
     * 写给 VID/PID 对应的设备。找不到设备、没有权限（此时发起授权请求）或写失败都返回 false。
     */
    public boolean write(int vendorId, int productId, byte[] data) {
        UsbManager manager = usbManager();
        // A 0/0 pair is taken as no printer set and is never matched against devices.
        if (manager == null || (vendorId == 0 && productId == 0)) {
            return false;
        }
        UsbDevice device = null;
        for (UsbDevice d : getDeviceList()) {
            if (d.getVendorId() == vendorId && d.getProductId() == productId) {
                device = d;
                break;
            }
        }
        if (device == null) {
            return false;
        }
        if (!manager.hasPermission(device)) {
            // On Android 12 and later a PendingIntent must declare its mutability; it is mutable
            // so the system can add the device and grant-result extras to the broadcast.
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
            Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(appContext.getPackageName());
            manager.requestPermission(device, PendingIntent.getBroadcast(appContext, 0, intent, flags));
            return false;
        }
        UsbInterface intf = null;
        UsbEndpoint out = null;
        // 优先打印机类（7）接口上的批量 OUT 端点。
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface candidate = device.getInterface(i);
            for (int e = 0; e < candidate.getEndpointCount(); e++) {
                UsbEndpoint ep = candidate.getEndpoint(e);
                // A bulk OUT endpoint is kept if none has been found yet, and any one on a
                // printer-class interface replaces it; with a vendor interface 0 and a printer
                // interface 1 both offering one, interface 1 wins.
                if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                        && ep.getDirection() == UsbConstants.USB_DIR_OUT
                        && (out == null || candidate.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER)) {
                    intf = candidate;
                    out = ep;
                }
            }
        }
        if (out == null) {
            return false;
        }
        UsbDeviceConnection connection = manager.openDevice(device);
        if (connection == null) {
            return false;
        }
        try {
            if (!connection.claimInterface(intf, true)) {
                return false;
            }
            int offset = 0;
            while (offset < data.length) {
                int len = Math.min(CHUNK, data.length - offset);
                byte[] chunk = new byte[len];
                System.arraycopy(data, offset, chunk, 0, len);
                // Only a negative count is a failure; the finally block releases the interface and
                // closes the connection on every return path.
                if (connection.bulkTransfer(out, chunk, len, TIMEOUT_MS) < 0) {
                    Log.w(TAG, "bulkTransfer failed at " + offset);
                    return false;
                }
                offset += len;
            }
            return true;
        } finally {
            connection.releaseInterface(intf);
            connection.close();
        }
    }
}
