/*
 * Stores which link the receipt printer uses (USB, LAN or Bluetooth) in a private
 * SharedPreferences file, along with the LAN address and port and the Bluetooth address and name.
 * USB vendor and product IDs are kept in UserUtils instead. The commit methods switch the link and
 * clear the other links' settings, so only the chosen link's details remain. getLinkType drives
 * the transport's routing, and getDisplayLabel turns the current choice into a localized summary.
 */
package com.lanvavia.uhmcs.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.lanvavia.uhmcs.R;

/**
 * 票据印表机联机方式：USB / 局域网 / 蓝牙。
 */
public final class ReceiptPrinterConfig {

    private static final String PREF = "receipt_printer_link";

    public static final String LINK_USB = "usb";
    public static final String LINK_LAN = "lan";
    public static final String LINK_BLUETOOTH = "bluetooth";

    public static final int DEFAULT_LAN_PORT = 9100;

    private ReceiptPrinterConfig() {}

    private static SharedPreferences sp(Context ctx) {
        // Every accessor reads the same named file through the application context, so any Context
        // yields the same values.
        return ctx.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    public static String getLinkType(Context ctx) {
        String v = sp(ctx).getString("link_type", LINK_USB);
        // Any stored value other than lan or bluetooth, including a missing key, reads as USB.
        if (LINK_LAN.equals(v) || LINK_BLUETOOTH.equals(v)) return v;
        return LINK_USB;
    }

    public static void setLinkType(Context ctx, String type) {
        // Null or unknown types are stored as usb, so the stored value is always one of the three
        // constants.
        String t = LINK_LAN.equals(type) ? LINK_LAN
                : (LINK_BLUETOOTH.equals(type) ? LINK_BLUETOOTH : LINK_USB);
        sp(ctx).edit().putString("link_type", t).apply();
    }

    public static boolean isUsb(Context ctx) {
        return LINK_USB.equals(getLinkType(ctx));
    }

    public static boolean isLan(Context ctx) {
        return LINK_LAN.equals(getLinkType(ctx));
    }

    public static boolean isBluetooth(Context ctx) {
        return LINK_BLUETOOTH.equals(getLinkType(ctx));
    }

    public static String getLanIp(Context ctx) {
        // A missing IP reads as an empty string, which getDisplayLabel and the transport treat as
        // not configured.
        return sp(ctx).getString("lan_ip", "").trim();
    }

    /**
     * A null IP is stored as empty, and zero or negative ports are stored as 9100.
     */
    public static void setLan(Context ctx, String ip, int port) {
        sp(ctx).edit()
                .putString("lan_ip", ip == null ? "" : ip.trim())
                .putInt("lan_port", port <= 0 ? DEFAULT_LAN_PORT : port)
                .apply();
    }

    public static int getLanPort(Context ctx) {
        int p = sp(ctx).getInt("lan_port", DEFAULT_LAN_PORT);
        // A non-positive stored port also reads as 9100, so callers always get a positive value.
        return p <= 0 ? DEFAULT_LAN_PORT : p;
    }

    public static String getBluetoothAddress(Context ctx) {
        return sp(ctx).getString("bt_address", "").trim();
    }

    public static String getBluetoothName(Context ctx) {
        return sp(ctx).getString("bt_name", "").trim();
    }

    /**
     * Null values are stored as empty strings, and both fields are written in one apply.
     */
    public static void setBluetooth(Context ctx, String address, String name) {
        sp(ctx).edit()
                .putString("bt_address", address == null ? "" : address.trim())
                .putString("bt_name", name == null ? "" : name.trim())
                .apply();
    }

    /** 认领 USB 印表机：把 link 设回 USB，清空局域网与蓝牙设置，并存 VENDOR／PRODUCT。 */
    public static void commitReceiptUsbHost(Context ctx, int vendorId, int productId) {
        // Switching to USB wipes the LAN and Bluetooth settings before the device IDs are saved.
        setLinkType(ctx, LINK_USB);
        clearLan(ctx);
        clearBluetooth(ctx);
        UserUtils.getInstance().setVENDOR_ID(ctx, vendorId);
        UserUtils.getInstance().setPRODUCT_ID(ctx, productId);
    }

    public static void commitReceiptLanHost(Context ctx, String ip, int port) {
        setLinkType(ctx, LINK_LAN);
        setLan(ctx, ip, port);
        clearBluetooth(ctx);
        // The LAN and Bluetooth commits set both USB IDs to 0, which getDisplayLabel shows as USB
        // not set.
        UserUtils.getInstance().setVENDOR_ID(ctx, 0);
        UserUtils.getInstance().setPRODUCT_ID(ctx, 0);
    }

    public static void commitReceiptBluetoothHost(Context ctx, String address,
                                                  String name) {
        setLinkType(ctx, LINK_BLUETOOTH);
        setBluetooth(ctx, address, name);
        clearLan(ctx);
        UserUtils.getInstance().setVENDOR_ID(ctx, 0);
        UserUtils.getInstance().setPRODUCT_ID(ctx, 0);
    }

    private static void clearLan(Context ctx) {
        // Clearing resets the port to 9100, not to 0.
        sp(ctx).edit().putString("lan_ip", "").putInt("lan_port", DEFAULT_LAN_PORT).apply();
    }

    public static void clearBluetoothHost(Context ctx) {
        clearBluetooth(ctx);
    }

    private static void clearBluetooth(Context ctx) {
        setBluetooth(ctx, "", "");
    }

    public static String getDisplayLabel(Context ctx) {
        // Label strings come from the wrapped context, while settings are still read through ctx.
        Context lc = LocaleContextUtils.wrap(ctx);
        String t = getLinkType(ctx);
        if (LINK_LAN.equals(t)) {
            String ip = getLanIp(ctx);
            if (TextUtils.isEmpty(ip)) {
                return lc.getString(R.string.receipt_printer_lan_not_set);
            }
            return lc.getString(R.string.receipt_printer_lan_fmt, ip, getLanPort(ctx));
        } else if (LINK_BLUETOOTH.equals(t)) {
            String name = getBluetoothName(ctx);
            String addr = getBluetoothAddress(ctx);
            if (TextUtils.isEmpty(addr)) {
                return lc.getString(R.string.receipt_printer_bt_not_set);
            }
            if (!TextUtils.isEmpty(name)) {
                return lc.getString(R.string.receipt_printer_bt_fmt, name, addr);
            }
            // Without a saved name, the label is the bare address.
            return addr;
        } else {
            int vid = UserUtils.getInstance().getVENDOR_ID();
            int pid = UserUtils.getInstance().getPRODUCT_ID();
            // USB counts as not set only when both IDs are 0; any other pair is formatted into the
            // label.
            if (vid == 0 && pid == 0) {
                return lc.getString(R.string.receipt_printer_usb_not_set);
            }
            return lc.getString(R.string.receipt_printer_usb_fmt, vid, pid);
        }
    }
}
