/*
 * Stores the label printer's link choice and its LAN or Bluetooth target in a private
 * SharedPreferences file. The getters apply fallbacks, so callers always see a known link type, a
 * positive port and trimmed, non-null strings. Each commit method sets the link type and, in the
 * same edit, blanks the other links' fields or resets the port. The USB vendor and product ids
 * live in UserUtils instead, so LAN and Bluetooth commits zero them there. getDisplayLabel turns
 * the current state into a localized one-line status.
 */
package com.lanvavia.uhmcs.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.lanvavia.uhmcs.R;

/**
 * Label (receipt) printer link: USB (default), LAN TCP, or Bluetooth SPP.
 */
public final class LabelPrinterConfig {

    /**
     * Port used when none is stored, when a stored one is not positive, and when a LAN commit gets
     * one outside 1..65535.
     */
    public static final int DEFAULT_LAN_PORT = 9100;

    private static final String PREF = "label_printer_link";

    private LabelPrinterConfig() {
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    public static String getLinkType(Context ctx) {
        // Any stored value other than "lan" or "bluetooth", such as a missing key or "wifi", reads
        // as "usb", so exactly one of the three is* checks below is true.
        String t = prefs(ctx).getString("link_type", "usb");
        if ("lan".equals(t) || "bluetooth".equals(t)) {
            return t;
        }
        return "usb";
    }

    public static boolean isUsb(Context ctx) {
        return "usb".equals(getLinkType(ctx));
    }

    public static boolean isLan(Context ctx) {
        return "lan".equals(getLinkType(ctx));
    }

    public static boolean isBluetooth(Context ctx) {
        return "bluetooth".equals(getLinkType(ctx));
    }

    public static String getLanIp(Context ctx) {
        return prefString(ctx, "lan_ip");
    }

    public static int getLanPort(Context ctx) {
        int port = prefs(ctx).getInt("lan_port", DEFAULT_LAN_PORT);
        // A stored 0 or negative port reads as 9100; values above 65535 are not limited here, only
        // when committed.
        return port > 0 ? port : DEFAULT_LAN_PORT;
    }

    public static String getBluetoothAddress(Context ctx) {
        return prefString(ctx, "bt_address");
    }

    public static String getBluetoothName(Context ctx) {
        return prefString(ctx, "bt_name");
    }

    /** Switch link to USB and persist host VID/PID. */
    public static void commitLabelUsbHost(Context ctx, int vendorId, int productId) {
        // Blanks the LAN and Bluetooth fields in the same edit so a later switch back does not
        // reuse an old target; commit() writes synchronously before the vendor and product ids are
        // stored.
        prefs(ctx).edit()
                .putString("link_type", "usb")
                .putString("lan_ip", "")
                .putInt("lan_port", DEFAULT_LAN_PORT)
                .putString("bt_address", "")
                .putString("bt_name", "")
                .commit();
        UserUtils.getInstance().setLABEKS_VENDOR_ID(ctx, vendorId);
        UserUtils.getInstance().setLABEKS_PRODUCT_ID(ctx, productId);
    }

    /** Switch link to LAN for label printer. */
    public static void commitLabelLanHost(Context ctx, String ip, int port) {
        // Out-of-range ports fall back: 0 or 70000 becomes 9100, while 9101 is kept.
        int p = port > 0 && port <= 65535 ? port : DEFAULT_LAN_PORT;
        prefs(ctx).edit()
                .putString("link_type", "lan")
                .putString("lan_ip", ip == null ? "" : ip.trim())
                .putInt("lan_port", p)
                .putString("bt_address", "")
                .putString("bt_name", "")
                .commit();
        // Clear stale USB VID/PID.
        UserUtils.getInstance().setLABEKS_VENDOR_ID(ctx, 0);
        UserUtils.getInstance().setLABEKS_PRODUCT_ID(ctx, 0);
    }

    /** Remove paired Bluetooth label printer (address + display name). */
    public static void clearLabelBluetoothHost(Context ctx) {
        // Leaves link_type untouched, so if Bluetooth is still selected, getDisplayLabel reports
        // it as not set and LabelPrinterTransport fails on the empty address.
        prefs(ctx).edit()
                .putString("bt_address", "")
                .putString("bt_name", "")
                .commit();
    }

    /** Switch link to Bluetooth for label printer. */
    public static void commitLabelBluetoothHost(Context ctx, String address, String name) {
        prefs(ctx).edit()
                .putString("link_type", "bluetooth")
                .putString("bt_address", address == null ? "" : address.trim())
                .putString("bt_name", name == null ? "" : name.trim())
                .putString("lan_ip", "")
                .putInt("lan_port", DEFAULT_LAN_PORT)
                .commit();
        // Zeroing both ids makes the USB branch of getDisplayLabel report not set if USB is chosen
        // again before a new host is committed.
        UserUtils.getInstance().setLABEKS_VENDOR_ID(ctx, 0);
        UserUtils.getInstance().setLABEKS_PRODUCT_ID(ctx, 0);
    }

    private static String prefString(Context ctx, String key) {
        String v = prefs(ctx).getString(key, "");
        // Trimming means a value saved as only spaces still counts as empty for the
        // TextUtils.isEmpty checks.
        return v == null ? "" : v.trim();
    }

    /** Short status line, resolved for the current app locale. */
    public static String getDisplayLabel(Context ctx) {
        // loc is used only to resolve strings in the app's chosen language; every stored value is
        // still read through ctx.
        final Context loc = LocaleContextUtils.wrap(ctx);
        String type = getLinkType(ctx);
        if ("lan".equals(type)) {
            String ip = getLanIp(ctx);
            if (TextUtils.isEmpty(ip)) {
                return loc.getString(R.string.receipt_printer_lan_not_set);
            }
            return loc.getString(R.string.receipt_printer_lan_fmt, ip, getLanPort(ctx));
        }
        if ("bluetooth".equals(type)) {
            String name = getBluetoothName(ctx);
            String addr = getBluetoothAddress(ctx);
            if (TextUtils.isEmpty(addr)) {
                return loc.getString(R.string.receipt_printer_bt_not_set);
            }
            if (!TextUtils.isEmpty(name)) {
                return loc.getString(R.string.receipt_printer_bt_fmt, name, addr);
            }
            // With an address but no saved name, the raw address is returned without any format
            // string.
            return addr;
        }
        int vid = UserUtils.getInstance().getLABEKS_VENDOR_ID();
        int pid = UserUtils.getInstance().getLABEKS_PRODUCT_ID();
        // USB counts as not set only when both ids are 0; one nonzero id is enough to show the
        // formatted pair.
        if (vid == 0 && pid == 0) {
            return loc.getString(R.string.receipt_printer_usb_not_set);
        }
        return loc.getString(R.string.receipt_printer_usb_fmt, vid, pid);
    }
}
