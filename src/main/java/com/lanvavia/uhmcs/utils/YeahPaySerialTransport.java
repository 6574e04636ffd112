/*
 * Carries one JSON request to a payment terminal and returns its JSON reply, first over USB and
 * then over a serial device file. exchange is the only entry point: it runs exchangeUsb, which
 * tries raw bulk transfers and then a CDC serial driver, and then exchangeUart, which walks the
 * serial ports. Every path frames the request with YeahPayProtocol, reads bytes into a
 * FrameParser, acknowledges interim status frames and keeps waiting, and returns the first final
 * frame whose CRC checks. Static state outlives calls: the last interface that worked and the
 * device path already configured. YeahPayPaymentGate is told when a USB connection is bound,
 * unbound and closed, and it is asked about cancellation.
 */
package com.lanvavia.uhmcs.utils;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * USB (raw bulk / CDC) + UART (/dev/ttyS*) transport.
 * 8N1, 115200, ACK=0x06 on parse, NAK=0x21 on CRC fail.
 */
public final class YeahPaySerialTransport {

    /**
     * Log tag shared by every message from this class.
     */
    private static final String TAG = "YeahPaySerial";
    /**
     * Vendor IDs that isPreferredVid favours when devices are ranked and picked.
     */
    private static final int VENDOR_UNISOC = 6353;
    private static final int VENDOR_LEGACY_1 = 6018;
    private static final int VENDOR_LEGACY_2 = 1782;
    /**
     * Line speed for both the CDC driver and the stty call on UART ports.
     */
    private static final int BAUD = 115200;
    /**
     * Size of every read buffer; one bulk or serial read returns at most this many bytes.
     */
    private static final int READ_CHUNK = 4096;
    private static final int MAX_SEND_ATTEMPTS = 3;
    /**
     * Used only as the write timeout for the CDC request frame.
     */
    private static final int ACK_TIMEOUT_MS = 3000;

    /** Interface index that last completed a raw exchange (this session). */
    private static volatile int sLastWorkingIface = -1;
    /**
     * Device path on which setConfiguration last succeeded, so maybeSetConfiguration runs once per
     * path; openUsbDeviceReliable clears it when openDevice returns null, so the next open
     * configures again.
     */
    private static volatile String sConfiguredDevicePath;

    /**
     * Action string used both in the PendingIntent and in the receiver's filter of
     * ensurePermission; the receiver ignores broadcasts with any other action.
     */
    private static final String ACTION_USB_PERMISSION =
            "com.lanvavia.uhmcs.USB_PERMISSION_YEAHPAY";

    /**
     * Value object for a device picker, built by listSerialDevices.
     */
    public static final class DeviceInfo {
        public final int vendorId;
        public final int productId;
        public final String name;

        public DeviceInfo(int vendorId, int productId, String name) {
            this.vendorId = vendorId;
            this.productId = productId;
            this.name = name;
        }

        /**
         * Decimal "vendor:product", the same form pickUsbDevice builds, so a stored key can be
         * matched later; for example vendor 6353 and product 20200 give "6353:20200".
         */
        public String key() {
            return vendorId + ":" + productId;
        }

        @Override
        public String toString() {
            return name + " (" + key() + ")";
        }
    }

    /**
     * Lists attached USB devices that have an interface with both an IN and an OUT endpoint, one
     * entry per vendor:product pair, best candidates first.
     */
    public static List<DeviceInfo> listSerialDevices(Context context) {
        List<DeviceInfo> out = new ArrayList<>();
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // No USB service gives an empty list rather than an error.
        if (usbManager == null) {
            return out;
        }
        Set<String> seen = new LinkedHashSet<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (!hasInOutEndpoints(device)) continue;
            String key = device.getVendorId() + ":" + device.getProductId();
            // Only the first device seen for a vendor:product pair is kept; later duplicates are
            // skipped.
            if (seen.add(key)) {
                String name = device.getDeviceName();
                // The product name is shown when the device reports one; otherwise the device path
                // stands in.
                if (!TextUtils.isEmpty(device.getProductName())) {
                    name = device.getProductName();
                }
                out.add(new DeviceInfo(device.getVendorId(), device.getProductId(), name));
            }
        }
        // Sorts by preferScore descending (b is compared to a); List.sort is stable, so equal
        // scores keep the order in which devices were enumerated.
        out.sort((a, b) -> Integer.compare(preferScore(b), preferScore(a)));
        return out;
    }

    /**
     * Builds UART candidates with the saved port first, then the ports from Utilis.getSerialPort
     * in their order, without duplicates.
     */
    public static List<String> listUartPorts() {
        List<String> out = new ArrayList<>();
        String configured = UserUtils.getInstance().getYeahPayUartPort();
        if (!TextUtils.isEmpty(configured)) {
            out.add(configured);
        }
        for (String p : Utilis.getSerialPort()) {
            if (!out.contains(p)) out.add(p);
        }
        return out;
    }

    /**
     * Sends one request and returns the response JSON. Unless the mode forces one transport,
     * USB (raw bulk, then CDC) is tried first and UART second.
     */
    public static String exchange(Context context, String requestJson, long timeoutMs) throws Exception {
        // Mode "usb" skips UART and "uart" skips USB; any other value, null included, tries both,
        // since equalsIgnoreCase with null is false.
        String mode = UserUtils.getInstance().getYeahPayTransportMode();
        List<Exception> failures = new ArrayList<>();

        boolean tryUart = !"usb".equalsIgnoreCase(mode);
        boolean tryUsb = !"uart".equalsIgnoreCase(mode);

        if (tryUsb) {
            try {
                // Returning from inside the try means UART is only reached when the USB path
                // throws.
                return exchangeUsb(context, requestJson, timeoutMs);
            } catch (Exception e) {
                Log.w(TAG, "USB path failed: " + e.getMessage());
                failures.add(e);
            }
        }
        // UART is skipped once cancellation is requested, so a cancelled payment is not sent again
        // on a second transport.
        if (tryUart && !YeahPayPaymentGate.isCancelRequested()) {
            try {
                return exchangeUart(context, requestJson, timeoutMs);
            } catch (Exception e) {
                Log.w(TAG, "UART path failed: " + e.getMessage());
                failures.add(e);
            }
        }

        // Joins the messages of every failed path, for example "YeahPay exchange failed. USB
        // failed. raw=[...];".
        StringBuilder sb = new StringBuilder("YeahPay exchange failed.");
        for (Exception f : failures) {
            sb.append(' ').append(f.getMessage()).append(';');
        }
        throw new IOException(sb.toString().trim());
    }

    /**
     * Ranks a device: 100 for a preferred vendor, 50 for product 0x4EE8, 40 if the lowercased name
     * contains "unisoc" or "yeah"; all three give 190, none give 0.
     */
    private static int preferScore(DeviceInfo d) {
        int s = 0;
        if (isPreferredVid(d.vendorId)) s += 100;
        if (d.productId == 0x4EE8) s += 50;
        String dn = d.name == null ? "" : d.name.toLowerCase(Locale.ROOT);
        if (dn.contains("unisoc") || dn.contains("yeah")) s += 40;
        return s;
    }

    /**
     * True if any single interface has both an IN and an OUT endpoint; endpoints split across
     * interfaces do not count.
     */
    private static boolean hasInOutEndpoints(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface ui = device.getInterface(i);
            boolean hasIn = false;
            boolean hasOut = false;
            for (int j = 0; j < ui.getEndpointCount(); j++) {
                UsbEndpoint ep = ui.getEndpoint(j);
                if (ep.getDirection() == UsbConstants.USB_DIR_IN) hasIn = true;
                else if (ep.getDirection() == UsbConstants.USB_DIR_OUT) hasOut = true;
            }
            if (hasIn && hasOut) return true;
        }
        return false;
    }

    /**
     * Chooses the device to talk to: a saved vendor:product key wins if such a device is attached
     * and usable, otherwise the scan below picks.
     */
    private static UsbDevice pickUsbDevice(UsbManager usbManager) {
        String configuredKey = UserUtils.getInstance().getYeahPayUsbDeviceKey();
        if (!TextUtils.isEmpty(configuredKey)) {
            for (UsbDevice device : usbManager.getDeviceList().values()) {
                String key = device.getVendorId() + ":" + device.getProductId();
                if (configuredKey.equals(key) && hasInOutEndpoints(device)) {
                    return device;
                }
            }
        }

        // The first usable device is the fallback; a preferred vendor ends the scan at once and
        // overrides an earlier name or product match, while a name or product match is only taken
        // if nothing was chosen yet.
        UsbDevice fallback = null;
        UsbDevice preferred = null;
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (!hasInOutEndpoints(device)) continue;
            if (fallback == null) fallback = device;
            if (isPreferredVid(device.getVendorId())) {
                preferred = device;
                break;
            }
            String name = device.getProductName() != null
                    ? device.getProductName().toLowerCase(Locale.ROOT) : "";
            if (preferred == null && (name.contains("unisoc") || device.getProductId() == 0x4EE8)) {
                preferred = device;
            }
        }
        return preferred != null ? preferred : fallback;
    }

    /**
     * USB path: waits for a device, tries the raw bulk exchange, and falls back to CDC only when
     * the raw failure does not look like a re-enumeration during a payment in progress.
     */
    private static String exchangeUsb(Context context, String requestJson, long timeoutMs) throws Exception {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            throw new IOException("UsbManager unavailable");
        }
        // Lets the gate hold back a new USB open for up to 500 ms, before the device is looked up.
        YeahPayPaymentGate.awaitUsbSettle(500);

        // Polls for up to 2 seconds, so a terminal that is still enumerating is found.
        UsbDevice target = waitForUsbDevice(usbManager, 2000);
        if (target == null) {
            throw new IOException("No USB device with IN/OUT endpoints. Plug POS via OTG.");
        }

        Log.i(TAG, "Picked USB VID=" + target.getVendorId() + " PID=" + target.getProductId()
                + " name=" + target.getDeviceName() + " ifaces=" + target.getInterfaceCount()
                + " lastIface=" + sLastWorkingIface);
        dumpDevice(target);

        try {
            return exchangeRawUsb(context, usbManager, target, requestJson, timeoutMs);
        } catch (Exception rawErr) {
            Log.w(TAG, "Raw USB failed: " + rawErr.getMessage());
            String msg = rawErr.getMessage() != null ? rawErr.getMessage() : "";
            // Do not send CDC on same in-flight payment (card insert re-enum pattern).
            boolean likelyReenum = sLastWorkingIface >= 0
                    || msg.contains("Timeout waiting")
                    || msg.contains("re-enum")
                    || msg.contains("USB lost")
                    || msg.contains("disappeared")
                    || msg.contains("CRC error on response");
            if (likelyReenum) {
                throw new IOException(
                        "USB failed. raw=[" + msg + "] (skip CDC after in-flight raw TX)");
            }
            // Gives the device time to settle after the raw connection was closed, before it is
            // looked up again for CDC.
            YeahPayPaymentGate.awaitUsbSettle(400);
            sleepQuiet(300);
            // The device may have come back under a new path, so it is looked up again, and waited
            // for up to 2 seconds if absent.
            UsbDevice reattached = refreshUsbDevice(usbManager, target);
            if (reattached == null) {
                reattached = waitForUsbDevice(usbManager, 2000);
            }
            if (reattached == null) {
                throw new IOException("USB failed. raw=[" + rawErr.getMessage() + "] cdc=[device disappeared after re-enum]");
            }
            try {
                return exchangeCdc(context, usbManager, reattached, requestJson, timeoutMs);
            } catch (Exception cdcErr) {
                Log.w(TAG, "CDC USB failed: " + cdcErr.getMessage());
                // Both failure messages are kept, so the caller sees why each USB mode failed.
                throw new IOException("USB failed. raw=[" + rawErr.getMessage() + "] cdc=[" + cdcErr.getMessage() + "]");
            }
        }
    }

    /** Re-find the same port after VFS drop; path can change after USB re-enum. */
    private static UsbDevice refreshUsbDevice(UsbManager manager, UsbDevice lastSeen) {
        // Lookup order: same device path, then same vendor and product, then pickUsbDevice's
        // normal choice; null only when no usable device is found at all.
        if (manager == null) {
            return null;
        }
        if (lastSeen != null) {
            String name = lastSeen.getDeviceName();
            for (UsbDevice d : manager.getDeviceList().values()) {
                if (name != null && name.equals(d.getDeviceName()) && hasInOutEndpoints(d)) {
                    return d;
                }
            }
            int vid = lastSeen.getVendorId();
            int pid = lastSeen.getProductId();
            for (UsbDevice d : manager.getDeviceList().values()) {
                if (d.getVendorId() == vid && d.getProductId() == pid && hasInOutEndpoints(d)) {
                    return d;
                }
            }
        }
        return pickUsbDevice(manager);
    }

    /**
     * Calls pickUsbDevice every 100 ms until it finds a device or the time runs out; 2000 ms
     * allows about 20 retries, and 0 or a negative value means one try.
     */
    private static UsbDevice waitForUsbDevice(UsbManager manager, long maxWaitMs) {
        long deadline = System.currentTimeMillis() + Math.max(0, maxWaitMs);
        UsbDevice device = pickUsbDevice(manager);
        while (device == null && System.currentTimeMillis() < deadline) {
            sleepQuiet(100);
            device = pickUsbDevice(manager);
        }
        return device;
    }

    /** Device instance together with the connection opened on it. */
    private static final class OpenedUsb {
        final UsbDevice device;
        final UsbDeviceConnection connection;

        OpenedUsb(UsbDevice device, UsbDeviceConnection connection) {
            this.device = device;
            this.connection = connection;
        }
    }

    /** USB re-enumerated (e.g. card insert) while waiting for POS response. */
    public static final class UsbReenumeratedException extends RuntimeException {
        /**
         * True when an interim status frame had already been acknowledged, so the terminal was
         * taking part in the payment when the device went away.
         */
        public final boolean sawProgress;

        public UsbReenumeratedException(boolean sawProgress) {
            // exchangeUsb matches the words "USB lost" and "disappeared" in these messages to
            // decide whether to skip CDC.
            super(sawProgress
                    ? "USB lost after payment progress (likely card re-enum)"
                    : "USB device disappeared during wait");
            this.sawProgress = sawProgress;
        }
    }

    /**
     * Re-resolves the device and retries {@link UsbManager#openDevice}, since the device may be
     * re-enumerated and the new {@link UsbDevice} instance has to be opened.
     */
    private static OpenedUsb openUsbDeviceReliable(Context context, UsbManager manager, UsbDevice lastSeen)
            throws Exception {
        // Up to five attempts, each waiting longer: 150, 250 or 300 ms times the attempt number
        // for a missing device, a thrown open or a null connection. Cancellation and a permission
        // refusal end the loop at once, because those exceptions are not caught here.
        IOException last = null;
        UsbDevice target = lastSeen;
        for (int attempt = 1; attempt <= 5; attempt++) {
            YeahPayPaymentGate.throwIfCancelled();
            // Each attempt looks the device up again, starting from the last instance that was
            // seen but failed to open.
            UsbDevice fresh = refreshUsbDevice(manager, target != null ? target : lastSeen);
            if (fresh == null) {
                last = new IOException("USB device not in getDeviceList (attempt " + attempt + ")");
                sleepQuiet(150 * attempt);
                continue;
            }
            ensurePermission(context, manager, fresh);
            UsbDeviceConnection conn = null;
            try {
                conn = manager.openDevice(fresh);
            } catch (Exception e) {
                last = new IOException("openDevice threw: " + e.getMessage(), e);
                Log.w(TAG, "openDevice attempt " + attempt + " path=" + fresh.getDeviceName()
                        + " err=" + e.getMessage());
                sleepQuiet(200 * attempt);
                target = fresh;
                continue;
            }
            if (conn != null) {
                if (attempt > 1) {
                    Log.i(TAG, "openDevice ok on attempt " + attempt + " path=" + fresh.getDeviceName());
                }
                return new OpenedUsb(fresh, conn);
            }
            last = new IOException("openDevice returned null for " + fresh.getDeviceName()
                    + " (re-enumerated or restricted)");
            Log.w(TAG, last.getMessage() + " attempt=" + attempt);
            // A null connection suggests the device changed, so the configuration mark is dropped
            // and the next open sets the configuration again.
            sConfiguredDevicePath = null;
            sleepQuiet(250 * attempt);
            target = fresh;
        }
        // Reports the error of the last attempt.
        throw last != null ? last : new IOException("openDevice failed");
    }

    /**
     * Sleeps and restores the interrupt flag instead of throwing; once the flag is set, later
     * sleeps return at once, so the polling and backoff waits in this class shrink to nothing.
     */
    private static void sleepQuiet(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Logs each interface's class, subclass, protocol and endpoints; any endpoint that is not IN
     * is printed as OUT.
     */
    private static void dumpDevice(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface ui = device.getInterface(i);
            StringBuilder sb = new StringBuilder();
            sb.append("iface").append(i)
                    .append(" class=").append(ui.getInterfaceClass())
                    .append(" sub=").append(ui.getInterfaceSubclass())
                    .append(" proto=").append(ui.getInterfaceProtocol())
                    .append(" eps=");
            for (int j = 0; j < ui.getEndpointCount(); j++) {
                UsbEndpoint ep = ui.getEndpoint(j);
                sb.append('[')
                        .append(ep.getAddress())
                        .append(" dir=").append(ep.getDirection() == UsbConstants.USB_DIR_IN ? "IN" : "OUT")
                        .append(" type=").append(ep.getType())
                        .append(" max=").append(ep.getMaxPacketSize())
                        .append(']');
            }
            Log.i(TAG, sb.toString());
        }
    }

    /** Raw bulk exchange, trying interfaces with an IN/OUT endpoint pair in order. */
    private static String exchangeRawUsb(Context context, UsbManager manager, UsbDevice device,
                                         String requestJson, long timeoutMs) throws Exception {
        // Opening may return another instance of the device, so targetDevice and not the parameter
        // is used below.
        OpenedUsb opened = openUsbDeviceReliable(context, manager, device);
        UsbDevice targetDevice = opened.device;
        UsbDeviceConnection conn = opened.connection;
        // The connection is bound to the gate before any transfer, and the outer finally unbinds,
        // closes and marks it closed in that order on every exit.
        YeahPayPaymentGate.bindUsb(conn);
        try {
            YeahPayPaymentGate.throwIfCancelled();

            maybeSetConfiguration(conn, targetDevice);
            byte[] frame = YeahPayProtocol.encodeFrame(requestJson);
            // The order puts the remembered working interface first, or only it, so a device that
            // worked before is not probed again.
            List<Integer> order = buildInterfaceOrder(targetDevice);
            Log.i(TAG, "TX CRC-BE=" + YeahPayProtocol.frameCrcHex(frame) + " frameLen=" + frame.length
                    + " ifaceOrder=" + order);
            IOException lastErr = null;

            // Only a failed claim or a failed send moves on to the next interface; a timeout, a
            // CRC error, a re-enumeration or a cancellation leaves the loop by throwing.
            for (int ifaceIndex : order) {
                YeahPayPaymentGate.throwIfCancelled();
                UsbInterface iface = targetDevice.getInterface(ifaceIndex);
                UsbEndpoint[] pair = pickInOut(iface);
                if (pair == null) continue;
                UsbEndpoint inEp = pair[0];
                UsbEndpoint outEp = pair[1];
                if (!conn.claimInterface(iface, true)) {
                    lastErr = new IOException("claimInterface " + ifaceIndex + " failed");
                    Log.w(TAG, lastErr.getMessage());
                    continue;
                }
                Log.i(TAG, "Raw try iface=" + ifaceIndex
                        + " in=" + inEp.getAddress() + " type=" + inEp.getType()
                        + " out=" + outEp.getAddress() + " type=" + outEp.getType());
                try {
                    // Reads and discards stale bytes for up to 200 ms, so an old reply is not
                    // taken as the answer to this request.
                    drainRaw(conn, inEp, 200);
                    sleepQuiet(100);
                    YeahPayPaymentGate.throwIfCancelled();

                    int sent = conn.bulkTransfer(outEp, frame, frame.length, 5000);
                    Log.i(TAG, "bulkTransfer OUT res=" + sent + "/" + frame.length);
                    // A negative result means the transfer failed; the endpoint halt is cleared
                    // and the frame sent once more before this interface is given up.
                    if (sent < 0) {
                        clearHalt(conn, outEp);
                        sent = conn.bulkTransfer(outEp, frame, frame.length, 5000);
                        Log.i(TAG, "bulkTransfer OUT retry res=" + sent);
                    }
                    if (sent < 0) {
                        lastErr = new IOException("Raw USB send failed (iface=" + ifaceIndex + "): " + sent);
                        continue;
                    }

                    YeahPayProtocol.FrameParser parser = new YeahPayProtocol.FrameParser();
                    YeahPayProtocol.RxEvent evt;
                    try {
                        // A re-enumeration is rethrown as an IOException so its message reaches
                        // exchangeUsb's re-enumeration check.
                        evt = waitForResponseRaw(conn, inEp, outEp, parser, timeoutMs, manager, targetDevice);
                    } catch (UsbReenumeratedException re) {
                        throw new IOException(re.getMessage(), re);
                    }
                    if (evt == null) {
                        // The wait also returns null when cancellation was requested, so the gate
                        // is checked before a timeout is reported.
                        YeahPayPaymentGate.throwIfCancelled();
                        throw new IOException("Timeout waiting YeahPay response (iface=" + ifaceIndex + ")");
                    }
                    if (!evt.crcOk) {
                        conn.bulkTransfer(outEp, new byte[]{YeahPayProtocol.NAK}, 1, 1000);
                        throw new IOException("CRC error on response (iface=" + ifaceIndex + ")");
                    }
                    // The final frame is acknowledged before the interface is remembered and the
                    // JSON returned; the result of the ACK write is not checked.
                    conn.bulkTransfer(outEp, new byte[]{YeahPayProtocol.ACK}, 1, 1000);
                    sLastWorkingIface = ifaceIndex;
                    Log.i(TAG, "remember working iface=" + ifaceIndex);
                    return evt.jsonBody;
                } finally {
                    // Released on every exit from this interface, including continue and throw, so
                    // the next interface can be claimed.
                    try {
                        conn.releaseInterface(iface);
                    } catch (Exception ignored) {
                    }
                }
            }
            YeahPayPaymentGate.throwIfCancelled();
            throw lastErr != null ? lastErr : new IOException("Raw USB: no usable interface");
        } finally {
            YeahPayPaymentGate.unbindUsb(conn);
            try {
                conn.close();
            } catch (Exception ignored) {
            }
            YeahPayPaymentGate.markUsbClosed();
        }
    }

    /**
     * Selects the first configuration once per device path; if setConfiguration throws, the path
     * is not recorded and the next call tries again.
     */
    private static void maybeSetConfiguration(UsbDeviceConnection conn, UsbDevice device) {
        String path = device.getDeviceName();
        if (path != null && path.equals(sConfiguredDevicePath)) {
            return;
        }
        try {
            if (device.getConfigurationCount() > 0) {
                conn.setConfiguration(device.getConfiguration(0));
                sConfiguredDevicePath = path;
                Log.i(TAG, "setConfiguration once for " + path);
            }
        } catch (Exception e) {
            Log.w(TAG, "setConfiguration: " + e.getMessage());
        }
    }

    /**
     * Reads in 50 ms pieces until a read returns nothing or maxMs passes; the bytes are only
     * counted and then dropped.
     */
    private static void drainRaw(UsbDeviceConnection conn, UsbEndpoint in, int maxMs) {
        byte[] buf = new byte[READ_CHUNK];
        long deadline = System.currentTimeMillis() + maxMs;
        int total = 0;
        while (System.currentTimeMillis() < deadline) {
            int n = conn.bulkTransfer(in, buf, buf.length, 50);
            if (n <= 0) break;
            total += n;
        }
        if (total > 0) {
            Log.i(TAG, "Drained " + total + " residual RX bytes");
        }
    }

    /**
     * Waits for the final reply: returns a good final frame, or null on cancellation or a timeout
     * without progress, and throws UsbReenumeratedException when the device path disappears or the
     * time runs out after an interim frame.
     */
    private static YeahPayProtocol.RxEvent waitForResponseRaw(UsbDeviceConnection conn, UsbEndpoint in,
                                                              UsbEndpoint out,
                                                              YeahPayProtocol.FrameParser parser,
                                                              long timeoutMs,
                                                              UsbManager manager,
                                                              UsbDevice device) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        byte[] buf = new byte[READ_CHUNK];
        long lastPathCheck = 0;
        boolean progressSeen = false;
        boolean sawNak = false;
        while (System.currentTimeMillis() < deadline) {
            if (YeahPayPaymentGate.isCancelRequested()) {
                return null;
            }
            long now = System.currentTimeMillis();
            // The device list is checked at most every 800 ms, so the check does not run on every
            // 300 ms read.
            if (now - lastPathCheck > 800) {
                lastPathCheck = now;
                if (!isUsbDevicePathPresent(manager, device)) {
                    Log.w(TAG, "USB device path gone during wait (re-enum on card insert?). sawProgress="
                            + progressSeen);
                    throw new UsbReenumeratedException(progressSeen);
                }
            }
            // Each read waits for the remaining time, bounded to 50..300 ms: 1000 ms left gives
            // 300, 120 left gives 120, and 10 or less than zero gives 50.
            int chunkMs = (int) Math.min(300, Math.max(50, deadline - System.currentTimeMillis()));
            int n = conn.bulkTransfer(in, buf, buf.length, chunkMs);
            if (n <= 0) continue;
            byte[] got = new byte[n];
            System.arraycopy(buf, 0, got, 0, n);
            // Logs at most the first 64 bytes of each chunk.
            Log.i(TAG, "RX " + n + " bytes hex=" + YeahPayProtocol.bytesToHex(n > 64 ? Arrays.copyOf(got, 64) : got));
            // The parser keeps partial frames between calls, so a frame split across reads is
            // still delivered once complete.
            for (YeahPayProtocol.RxEvent evt : parser.feed(got)) {
                if (evt.kind == YeahPayProtocol.RxEvent.Kind.ACK) {
                    Log.i(TAG, "ACK received");
                } else if (evt.kind == YeahPayProtocol.RxEvent.Kind.NAK) {
                    Log.w(TAG, "NAK received");
                    sawNak = true;
                } else if (evt.kind == YeahPayProtocol.RxEvent.Kind.FRAME) {
                    Log.i(TAG, "RX frame crcOk=" + evt.crcOk + " json=" + evt.jsonBody);
                    if (evt.crcOk) {
                        // An interim status is acknowledged and waiting continues; the flag also
                        // changes the outcome of a later timeout.
                        if (isInProgressResponse(evt.jsonBody)) {
                            progressSeen = true;
                            conn.bulkTransfer(out, new byte[]{YeahPayProtocol.ACK}, 1, 1000);
                            continue;
                        }
                        return evt;
                    }
                    // A frame with a bad CRC is answered with NAK and waiting continues, since the
                    // terminal may resend it.
                    conn.bulkTransfer(out, new byte[]{YeahPayProtocol.NAK}, 1, 1000);
                }
            }
        }
        if (sawNak) {
            Log.w(TAG, "Ended with NAK only");
        }
        // A timeout after an interim frame is reported like a re-enumeration, so exchangeUsb does
        // not start CDC for the same payment.
        if (progressSeen) {
            throw new UsbReenumeratedException(true);
        }
        return null;
    }

    /** Whether the device path is still listed; a missing path means the device was re-enumerated. */
    private static boolean isUsbDevicePathPresent(UsbManager manager, UsbDevice device) {
        // Missing information counts as present, so the check never reports a re-enumeration it
        // cannot confirm.
        if (manager == null || device == null) {
            return true;
        }
        String path = device.getDeviceName();
        if (TextUtils.isEmpty(path)) {
            return true;
        }
        for (UsbDevice d : manager.getDeviceList().values()) {
            if (path.equals(d.getDeviceName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends the standard USB CLEAR_FEATURE request (1) with feature ENDPOINT_HALT (0) to an
     * endpoint recipient (2), indexed by the endpoint address; errors are ignored because the send
     * is retried anyway.
     */
    private static void clearHalt(UsbDeviceConnection conn, UsbEndpoint ep) {
        try {
            int req = 0x01;
            int recipient = 0x02;
            conn.controlTransfer(recipient, req, 0, ep.getAddress(), null, 0, 1000);
        } catch (Exception ignored) {
        }
    }

    /**
     * Builds the order of interfaces to try: the remembered interface alone if it still has an
     * endpoint pair; otherwise interface 1 first when there are several, then the rest in order,
     * for example [1, 0, 2] for three interfaces.
     */
    private static List<Integer> buildInterfaceOrder(UsbDevice device) {
        List<Integer> order = new ArrayList<>();
        int lastIface = sLastWorkingIface;
        if (lastIface >= 0
                && lastIface < device.getInterfaceCount()
                && pickInOut(device.getInterface(lastIface)) != null) {
            order.add(lastIface);
            return order;
        }
        if (device.getInterfaceCount() > 1) {
            order.add(1);
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (!order.contains(i)) order.add(i);
        }
        return order;
    }

    /**
     * Returns {in, out}, preferring bulk endpoints; among several bulk endpoints of one direction
     * the last wins, and among non-bulk ones the first is kept as a fallback.
     */
    private static UsbEndpoint[] pickInOut(UsbInterface iface) {
        UsbEndpoint in = null;
        UsbEndpoint out = null;
        UsbEndpoint anyIn = null;
        UsbEndpoint anyOut = null;
        for (int i = 0; i < iface.getEndpointCount(); i++) {
            UsbEndpoint ep = iface.getEndpoint(i);
            if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) in = ep;
                else if (anyIn == null) anyIn = ep;
            } else if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) out = ep;
                else if (anyOut == null) anyOut = ep;
            }
        }
        if (in == null) in = anyIn;
        if (out == null) out = anyOut;
        if (in == null || out == null) return null;
        return new UsbEndpoint[]{in, out};
    }

    /** CDC serial fallback. */
    private static String exchangeCdc(Context context, UsbManager manager, UsbDevice device,
                                      String requestJson, long timeoutMs) throws Exception {
        // Finds the usb-serial-for-android driver whose device has the same vendor and product
        // IDs; the first match is used.
        List<UsbSerialDriver> drivers = UsbSerialProber.getDefaultProber().findAllDrivers(manager);
        UsbSerialDriver driver = null;
        for (UsbSerialDriver d : drivers) {
            if (d.getDevice().getVendorId() == device.getVendorId()
                    && d.getDevice().getProductId() == device.getProductId()) {
                driver = d;
                break;
            }
        }
        // If no driver was found, the device may have been re-enumerated, so it is looked up again
        // and the drivers are probed once more against the new instance.
        if (driver == null || driver.getPorts().isEmpty()) {
            UsbDevice refreshed = refreshUsbDevice(manager, device);
            if (refreshed != null && refreshed != device) {
                for (UsbSerialDriver d : UsbSerialProber.getDefaultProber().findAllDrivers(manager)) {
                    if (d.getDevice().getVendorId() == refreshed.getVendorId()
                            && d.getDevice().getProductId() == refreshed.getProductId()) {
                        driver = d;
                        break;
                    }
                }
                device = refreshed;
            }
        }
        if (driver == null || driver.getPorts().isEmpty()) {
            throw new IOException("No CDC serial driver for " + device.getVendorId() + ":" + device.getProductId());
        }
        // The device is opened again through the retry helper, which may return a newer instance
        // than the driver's.
        UsbDevice refreshed = refreshUsbDevice(manager, driver.getDevice());
        OpenedUsb openedCdc = openUsbDeviceReliable(context, manager,
                refreshed != null ? refreshed : driver.getDevice());
        UsbDeviceConnection conn = openedCdc.connection;
        // If the opened path differs from the driver's device path, a driver for the opened path
        // is used when one with ports exists; otherwise the old driver is kept.
        if (driver.getDevice().getDeviceName() == null
                || !driver.getDevice().getDeviceName().equals(openedCdc.device.getDeviceName())) {
            UsbSerialDriver match = null;
            for (UsbSerialDriver d : UsbSerialProber.getDefaultProber().findAllDrivers(manager)) {
                if (d.getDevice().getDeviceName() != null
                        && d.getDevice().getDeviceName().equals(openedCdc.device.getDeviceName())) {
                    match = d;
                    break;
                }
            }
            if (match != null && !match.getPorts().isEmpty()) {
                driver = match;
            }
        }
        // Bound to the gate before the port is opened; the finally unbinds, closes the port,
        // closes the connection and marks USB closed.
        YeahPayPaymentGate.bindUsb(conn);
        // Only the first port of the driver is used.
        UsbSerialPort serial = driver.getPorts().get(0);
        YeahPayProtocol.FrameParser parser = new YeahPayProtocol.FrameParser();
        try {
            YeahPayPaymentGate.throwIfCancelled();
            serial.open(conn);
            // 8 data bits, 1 stop bit, no parity at BAUD; DTR and RTS are raised where the driver
            // allows it, and refusal is ignored.
            serial.setParameters(BAUD, UsbSerialPort.DATABITS_8,
                    UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
            try {
                serial.setDTR(true);
                serial.setRTS(true);
            } catch (Exception ignored) {
            }
            byte[] frame = YeahPayProtocol.encodeFrame(requestJson);
            drainCdc(serial, 200);
            sleepQuiet(80);
            // Clears partial frames left in the parser before the request goes out.
            parser.clear();
            serial.write(frame, ACK_TIMEOUT_MS);
            Log.i(TAG, "CDC TX CRC-BE=" + YeahPayProtocol.frameCrcHex(frame)
                    + " frameLen=" + frame.length);

            YeahPayProtocol.RxEvent evt = waitForResponseCdc(serial, parser, timeoutMs);
            if (evt == null) {
                YeahPayPaymentGate.throwIfCancelled();
                throw new IOException("CDC: timeout waiting response");
            }
            if (!evt.crcOk) {
                try {
                    serial.write(new byte[]{YeahPayProtocol.NAK}, 1000);
                } catch (Exception ignored) {
                }
                throw new IOException("CDC: CRC error on response");
            }
            // ACK and NAK writes are best effort, so a failed write never hides the reply or the
            // CRC error.
            try {
                serial.write(new byte[]{YeahPayProtocol.ACK}, 1000);
            } catch (Exception ignored) {
            }
            return evt.jsonBody;
        } finally {
            YeahPayPaymentGate.unbindUsb(conn);
            try {
                serial.close();
            } catch (Exception ignored) {
            }
            try {
                conn.close();
            } catch (Exception ignored) {
            }
            YeahPayPaymentGate.markUsbClosed();
        }
    }

    /**
     * Tries each serial port until one answers; the first port that works is saved, so it is tried
     * first next time.
     */
    private static String exchangeUart(Context context, String requestJson, long timeoutMs) throws Exception {
        List<String> ports = listUartPorts();
        if (ports.isEmpty()) {
            throw new IOException("No UART ports (/dev/ttyS* / ttyUSB*).");
        }
        String configured = UserUtils.getInstance().getYeahPayUartPort();
        List<String> candidates = new ArrayList<>();
        // Saved port first, then the listed ports not yet included.
        if (!TextUtils.isEmpty(configured)) candidates.add(configured);
        for (String p : ports) {
            if (!candidates.contains(p)) candidates.add(p);
        }

        // The frame is encoded once and reused for every port.
        byte[] frame = YeahPayProtocol.encodeFrame(requestJson);
        Exception lastErr = null;
        for (String path : candidates) {
            try {
                Log.i(TAG, "UART try " + path);
                prepareUartPort(path);
                String json = exchangeOnUartFile(path, frame, timeoutMs);
                UserUtils.getInstance().setYeahPayUartPort(context, path);
                return json;
            } catch (Exception e) {
                Log.w(TAG, "UART " + path + " failed: " + e.getMessage());
                lastErr = e;
            }
        }
        throw lastErr != null ? lastErr : new IOException("UART exchange failed");
    }

    /**
     * Uses su to make the device node writable and set it to BAUD, 8 data bits, 1 stop bit, no
     * parity, raw and no echo; failure is only logged, and the exchange is attempted anyway.
     */
    private static void prepareUartPort(String path) {
        try {
            // Single-quote the path so it is passed to the root shell as one literal argument.
            String quoted = "'" + path.replace("'", "'\\''") + "'";
            Runtime.getRuntime().exec(new String[]{
                    "su", "-c",
                    "chmod 666 " + quoted
                            + " && stty -F " + quoted + " " + BAUD
                            + " cs8 -cstopb -parenb raw -echo 2>/dev/null"
            }).waitFor();
        } catch (Exception e) {
            Log.w(TAG, "prepareUartPort: " + e.getMessage());
        }
    }

    /**
     * Opens the device file twice, once for writing and once for reading; try-with-resources
     * closes both on every exit.
     */
    private static String exchangeOnUartFile(String path, byte[] frame, long timeoutMs) throws Exception {
        File f = new File(path);
        if (!f.exists()) {
            throw new IOException("Port not found: " + path);
        }
        try (FileOutputStream out = new FileOutputStream(f);
             FileInputStream in = new FileInputStream(f)) {
            YeahPayProtocol.FrameParser parser = new YeahPayProtocol.FrameParser();
            // Stale input is read for up to 200 ms and the parser is cleared, so old bytes cannot
            // form a reply.
            drainUart(in, parser, 200);
            out.write(frame);
            out.flush();
            YeahPayProtocol.RxEvent evt = waitForFinalFrameUart(in, out, parser, timeoutMs);
            if (evt == null) {
                throw new IOException("UART timeout on " + path);
            }
            if (!evt.crcOk) {
                out.write(new byte[]{YeahPayProtocol.NAK});
                out.flush();
                throw new IOException("UART CRC error on " + path);
            }
            out.write(new byte[]{YeahPayProtocol.ACK});
            out.flush();
            return evt.jsonBody;
        }
    }

    /**
     * Polls available every 20 ms for up to maxMs, consuming whatever arrives; a read error ends
     * the drain early, and the parser is cleared in every case.
     */
    private static void drainUart(FileInputStream in, YeahPayProtocol.FrameParser parser, int maxMs) {
        long deadline = System.currentTimeMillis() + maxMs;
        byte[] buf = new byte[READ_CHUNK];
        while (System.currentTimeMillis() < deadline) {
            try {
                int available = in.available();
                if (available <= 0) {
                    Thread.sleep(20);
                    continue;
                }
                int n = in.read(buf, 0, Math.min(buf.length, available));
                if (n > 0) {
                    byte[] got = new byte[n];
                    System.arraycopy(buf, 0, got, 0, n);
                    parser.feed(got);
                }
            } catch (Exception e) {
                break;
            }
        }
        parser.clear();
    }

    /**
     * Returns the first ACK or NAK event within the timeout and ignores frames; null on timeout.
     */
    private static YeahPayProtocol.RxEvent waitForAckOrNakUart(FileInputStream in,
                                                        YeahPayProtocol.FrameParser parser,
                                                        long timeoutMs) throws Exception {
        long deadline = System.currentTimeMillis() + timeoutMs;
        byte[] buf = new byte[READ_CHUNK];
        while (System.currentTimeMillis() < deadline) {
            int available = in.available();
            if (available <= 0) {
                Thread.sleep(20);
                continue;
            }
            int n = in.read(buf, 0, Math.min(buf.length, available));
            if (n <= 0) continue;
            byte[] got = new byte[n];
            System.arraycopy(buf, 0, got, 0, n);
            for (YeahPayProtocol.RxEvent evt : parser.feed(got)) {
                if (evt.kind == YeahPayProtocol.RxEvent.Kind.ACK
                        || evt.kind == YeahPayProtocol.RxEvent.Kind.NAK) {
                    return evt;
                }
            }
        }
        return null;
    }

    /**
     * Same rules as the raw USB wait: a bad CRC gets NAK, an interim status gets ACK, and the
     * first good final frame is returned. The payment gate is not consulted here, so only that
     * frame or the deadline ends the loop.
     */
    private static YeahPayProtocol.RxEvent waitForFinalFrameUart(FileInputStream in, FileOutputStream out,
                                                          YeahPayProtocol.FrameParser parser,
                                                          long timeoutMs) throws Exception {
        long deadline = System.currentTimeMillis() + timeoutMs;
        byte[] buf = new byte[READ_CHUNK];
        while (System.currentTimeMillis() < deadline) {
            int available = in.available();
            if (available <= 0) {
                Thread.sleep(20);
                continue;
            }
            int n = in.read(buf, 0, Math.min(buf.length, available));
            if (n <= 0) continue;
            byte[] got = new byte[n];
            System.arraycopy(buf, 0, got, 0, n);
            for (YeahPayProtocol.RxEvent evt : parser.feed(got)) {
                if (evt.kind != YeahPayProtocol.RxEvent.Kind.FRAME) continue;
                if (!evt.crcOk) {
                    out.write(new byte[]{YeahPayProtocol.NAK});
                    out.flush();
                    continue;
                }
                if (isInProgressResponse(evt.jsonBody)) {
                    out.write(new byte[]{YeahPayProtocol.ACK});
                    out.flush();
                    continue;
                }
                return evt;
            }
        }
        return null;
    }

    /**
     * Returns at once if access is already granted; otherwise asks the user and blocks for up to
     * 20 seconds for the answer, throwing if it is refused or never arrives.
     */
    private static void ensurePermission(Context context, UsbManager usbManager, UsbDevice device)
            throws InterruptedException, IOException {
        if (usbManager.hasPermission(device)) {
            return;
        }
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicReference<Boolean> granted = new AtomicReference<>(false);
        // The latch is released only by the permission broadcast; its grant flag is kept for the
        // check below.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                if (!ACTION_USB_PERMISSION.equals(intent.getAction())) return;
                granted.set(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
                latch.countDown();
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        // From Android 13 a runtime receiver must state whether it is exported; this one only
        // receives the app's own broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Without a handler the receiver runs on the main thread, so calling this method on
            // the main thread blocks for the full 20 seconds and then fails.
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // Left mutable (explicitly from Android 12), so the system can add EXTRA_PERMISSION_GRANTED.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_MUTABLE;
        }
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), flags);
        usbManager.requestPermission(device, pi);
        boolean got = latch.await(20, TimeUnit.SECONDS);
        // Unregistered on both a reply and a timeout, so the receiver does not leak.
        try {
            context.unregisterReceiver(receiver);
        } catch (Exception ignored) {
        }
        if (!got || !Boolean.TRUE.equals(granted.get())) {
            throw new IOException("USB permission denied for YeahPay POS");
        }
    }

    /**
     * Like drainRaw but through the serial driver: 50 ms reads until one returns nothing, fails or
     * maxMs passes.
     */
    private static void drainCdc(UsbSerialPort serial, int maxMs) {
        byte[] buf = new byte[READ_CHUNK];
        long deadline = System.currentTimeMillis() + maxMs;
        int total = 0;
        while (System.currentTimeMillis() < deadline) {
            try {
                int n = serial.read(buf, 50);
                if (n <= 0) break;
                total += n;
            } catch (Exception e) {
                break;
            }
        }
        if (total > 0) {
            Log.i(TAG, "CDC drained " + total + " residual RX bytes");
        }
    }

    /**
     * CDC version of the raw wait: interim frames get ACK, bad CRC frames get NAK, ACK and NAK
     * events are only logged, and null means timeout. Cancellation is checked through the gate
     * before every read.
     */
    private static YeahPayProtocol.RxEvent waitForResponseCdc(UsbSerialPort serial,
                                                       YeahPayProtocol.FrameParser parser,
                                                       long timeoutMs) throws IOException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        byte[] buf = new byte[READ_CHUNK];
        while (System.currentTimeMillis() < deadline) {
            YeahPayPaymentGate.throwIfCancelled();
            // The read window is bounded to 50..300 ms in the same way as in the raw USB wait.
            int chunkMs = (int) Math.min(300, Math.max(50, deadline - System.currentTimeMillis()));
            int n = serial.read(buf, chunkMs);
            if (n <= 0) continue;
            byte[] got = new byte[n];
            System.arraycopy(buf, 0, got, 0, n);
            Log.i(TAG, "CDC RX " + n + " bytes");
            for (YeahPayProtocol.RxEvent evt : parser.feed(got)) {
                if (evt.kind == YeahPayProtocol.RxEvent.Kind.ACK) {
                    Log.i(TAG, "CDC ACK");
                } else if (evt.kind == YeahPayProtocol.RxEvent.Kind.NAK) {
                    Log.w(TAG, "CDC NAK");
                } else if (evt.kind == YeahPayProtocol.RxEvent.Kind.FRAME) {
                    if (evt.crcOk) {
                        if (isInProgressResponse(evt.jsonBody)) {
                            try {
                                serial.write(new byte[]{YeahPayProtocol.ACK}, 1000);
                            } catch (Exception ignored) {
                            }
                            continue;
                        }
                        return evt;
                    }
                    try {
                        serial.write(new byte[]{YeahPayProtocol.NAK}, 1000);
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the first ACK or NAK event within the timeout, reading in windows of 50..200 ms;
     * null on timeout.
     */
    private static YeahPayProtocol.RxEvent waitForAckOrNakCdc(UsbSerialPort serial,
                                                       YeahPayProtocol.FrameParser parser,
                                                       long timeoutMs) throws IOException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        byte[] buf = new byte[READ_CHUNK];
        while (System.currentTimeMillis() < deadline) {
            YeahPayPaymentGate.throwIfCancelled();
            int chunkMs = (int) Math.min(200, Math.max(50, deadline - System.currentTimeMillis()));
            int n = serial.read(buf, chunkMs);
            if (n <= 0) continue;
            byte[] got = new byte[n];
            System.arraycopy(buf, 0, got, 0, n);
            for (YeahPayProtocol.RxEvent evt : parser.feed(got)) {
                if (evt.kind == YeahPayProtocol.RxEvent.Kind.ACK
                        || evt.kind == YeahPayProtocol.RxEvent.Kind.NAK) {
                    return evt;
                }
            }
        }
        return null;
    }

    /**
     * Like waitForResponseCdc with 50..500 ms read windows, except that a failed ACK or NAK write
     * here propagates instead of being ignored.
     */
    private static YeahPayProtocol.RxEvent waitForFinalFrameCdc(UsbSerialPort serial,
                                                         YeahPayProtocol.FrameParser parser,
                                                         long timeoutMs) throws IOException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        byte[] buf = new byte[READ_CHUNK];
        while (System.currentTimeMillis() < deadline) {
            YeahPayPaymentGate.throwIfCancelled();
            int chunkMs = (int) Math.min(500, Math.max(50, deadline - System.currentTimeMillis()));
            int n = serial.read(buf, chunkMs);
            if (n <= 0) continue;
            byte[] got = new byte[n];
            System.arraycopy(buf, 0, got, 0, n);
            for (YeahPayProtocol.RxEvent evt : parser.feed(got)) {
                if (evt.kind != YeahPayProtocol.RxEvent.Kind.FRAME) continue;
                if (!evt.crcOk) {
                    serial.write(new byte[]{YeahPayProtocol.NAK}, 1000);
                    continue;
                }
                if (isInProgressResponse(evt.jsonBody)) {
                    serial.write(new byte[]{YeahPayProtocol.ACK}, 1000);
                    continue;
                }
                return evt;
            }
        }
        return null;
    }

    /**
     * True only for a JSON object with transactionStatus 101 or 103; null, malformed JSON, a
     * missing key or a non-numeric value give false, so such a frame is treated as the final
     * reply.
     */
    private static boolean isInProgressResponse(String json) {
        if (json == null) return false;
        try {
            JSONObject obj = new JSONObject(json);
            if (!obj.has("transactionStatus")) return false;
            int status = obj.optInt("transactionStatus", 0);
            return status == 101 || status == 103;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True for any of the three vendor constants; used by preferScore and pickUsbDevice.
     */
    private static boolean isPreferredVid(int vendorId) {
        return vendorId == VENDOR_LEGACY_1 || vendorId == VENDOR_LEGACY_2
                || vendorId == VENDOR_UNISOC;
    }

}
