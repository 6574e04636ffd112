/*
 * Stand-in for the YeahPay payment terminal, a device that can't be had here. plugIn() attaches it
 * to Robolectric's ShadowUsbManager as a USB CDC device (a control interface and a data interface
 * with bulk IN/OUT) with permission granted; Link, the UsbDeviceConnection shadow that a test
 * installs (@Config(shadows = YeahPayTerminal.Link.class)), carries the bytes. The terminal reads
 * and writes YeahPayProtocol frames (AA 55, version, length, JSON, CRC32 over length and JSON,
 * EB 90), ACKs a good frame and NAKs a bad one, resends its last frame on a NAK, keeps its sales and
 * refunds, and answers ORDER_QUERY, CANCEL and AVAILABLE_FEATURES from them. A sale sends its
 * progress frame and waits for the customer (customerPays); with reenumerateOnCard set, the card makes the terminal drop off the bus and come back under a new
 * path, as card readers that re-enumerate do, and the sale's final frame is lost with the old link.
 */
package standin;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.IUsbSerialReader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.zip.CRC32;

public final class YeahPayTerminal {

    public static final int VENDOR_ID = 0x1782;
    public static final int PRODUCT_ID = 0x4EE8;
    private static final String[] ACTIONS = {"TRADE.CARD.CONSUME", "TRADE.SCAN", "TRADE.SCAN.REFUND", "ORDER_QUERY", "CANCEL"};

    private static volatile YeahPayTerminal current;

    /** One sale as the terminal keeps it. */
    public static final class Sale {
        public final String action;
        public final BigDecimal amount;
        /** waiting, paid or cancelled. */
        public volatile String status = "waiting";
        public BigDecimal refunded = BigDecimal.ZERO;

        Sale(String action, BigDecimal amount) {
            this.action = action;
            this.amount = amount;
        }
    }

    private final String mid;
    private final ShadowUsbManager usb;
    private final Map<String, Sale> sales = new LinkedHashMap<>();
    private final ByteArrayOutputStream in = new ByteArrayOutputStream();
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private UsbDevice device;
    private int plugCount;
    private byte[] lastFrame;
    private String waitingId;
    private boolean replugPending;
    public volatile boolean reenumerateOnCard;
    /** Set by a test: the host's ACK of a final frame waits here (finalAckHeld) until it is counted down. */
    public volatile CountDownLatch holdFinalAck;
    public volatile boolean finalAckHeld;
    private boolean lastFinal;
    /** Frames sent and host ACKs taken since the host's last request. */
    private int framesOut;
    private int acksIn;

    private YeahPayTerminal(String mid) {
        this.mid = mid;
        usb = Shadows.shadowOf((UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE));
    }

    /** Attaches a terminal that takes requests for this merchant id. */
    public static YeahPayTerminal plugIn(String mid) {
        YeahPayTerminal terminal = new YeahPayTerminal(mid);
        terminal.attach();
        current = terminal;
        return terminal;
    }

    /** Another USB device with bulk IN/OUT that is no terminal (it never answers). */
    public static UsbDevice plugInOther(String path, int vendorId, int productId, String productName) {
        UsbDevice other = newDevice(path, vendorId, productId, productName);
        Shadows.shadowOf((UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE))
                .addOrUpdateUsbDevice(other, true);
        return other;
    }

    private void attach() {
        plugCount++;
        device = newDevice("/dev/bus/usb/001/00" + (plugCount + 1), VENDOR_ID, PRODUCT_ID, "YeahPay POS");
        usb.addOrUpdateUsbDevice(device, true);
    }

    private static UsbDevice newDevice(String path, int vendorId, int productId, String productName) {
        UsbInterface control = new UsbInterface(0, 0, "CDC control", UsbConstants.USB_CLASS_COMM, 2, 1);
        control.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 16, 10)});
        UsbInterface data = new UsbInterface(1, 0, "CDC data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "default", 0x80, 250);
        config.setInterfaces(new UsbInterface[]{control, data});
        return new UsbDevice.Builder(path, vendorId, productId, 0, 0, 0, "YeahPay", productName, "1.0",
                new UsbConfiguration[]{config}, null, false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    public synchronized Sale sale(String bizOrderId) {
        return sales.get(bizOrderId);
    }

    /** The bizOrderId of the latest sale. */
    public synchronized String lastSaleId() {
        String last = null;
        for (String id : sales.keySet()) {
            last = id;
        }
        return last;
    }

    /** Whether a sale is on the terminal's screen, waiting for the customer. */
    public synchronized boolean waitingForCustomer() {
        return waitingId != null;
    }

    /** The customer taps a card or shows a wallet code: the waiting sale is paid. */
    public synchronized void customerPays() {
        Sale sale = sales.get(waitingId);
        sale.status = "paid";
        if (reenumerateOnCard) {
            // The reader drops off the bus on the card; the host's link goes with the final frame.
            replugPending = true;
        } else {
            send(progress(sale.action, waitingId, 103, "处理中"));
            send(trade(sale.action, waitingId, sale.amount));
        }
        waitingId = null;
    }

    private synchronized void fromHost(byte[] bytes) {
        in.write(bytes, 0, bytes.length);
        byte[] all = in.toByteArray();
        int i = 0;
        while (i < all.length) {
            int b = all[i] & 0xFF;
            if (b == 0x21 && lastFrame != null) {
                out.write(lastFrame, 0, lastFrame.length);
            } else if (b == 0x06) {
                acksIn++;
            }
            if (b != 0xAA || i + 1 >= all.length || (all[i + 1] & 0xFF) != 0x55) {
                if (b == 0xAA && i + 1 >= all.length) {
                    break;
                }
                i++;
                continue;
            }
            if (i + 5 > all.length) {
                break;
            }
            int len = ((all[i + 3] & 0xFF) << 8) | (all[i + 4] & 0xFF);
            int end = i + 5 + len + 6;
            if (end > all.length) {
                break;
            }
            byte[] body = Arrays.copyOfRange(all, i + 5, i + 5 + len);
            byte[] crc = Arrays.copyOfRange(all, i + 5 + len, i + 9 + len);
            if (Arrays.equals(crc, crc(all[i + 3], all[i + 4], body))
                    && (all[end - 2] & 0xFF) == 0xEB && (all[end - 1] & 0xFF) == 0x90) {
                out.write(0x06);
                framesOut = 0;
                acksIn = 0;
                handle(new String(body, StandardCharsets.UTF_8));
            } else {
                out.write(0x21);
            }
            i = end;
        }
        in.reset();
        in.write(all, i, all.length - i);
    }

    private void handle(String json) {
        try {
            JSONObject request = new JSONObject(json);
            String action = request.optString("action");
            Map<String, String> params = new LinkedHashMap<>();
            if (request.has("actionRequiredParams")) {
                JSONArray array = new JSONArray(request.getString("actionRequiredParams"));
                for (int i = 0; i < array.length(); i++) {
                    params.put(array.getJSONObject(i).optString("fieldId"), array.getJSONObject(i).optString("value"));
                }
            }
            if (!mid.equals(request.optString("mid"))) {
                send(error(action, "1001", "mid not registered on this terminal"));
            } else if (action.equals("AVAILABLE_FEATURES")) {
                send(new JSONObject().put("action", action).put("code", "0").put("msg", "成功").put("data", new JSONArray(ACTIONS)));
            } else if (action.equals("TRADE.CARD.CONSUME") || action.equals("TRADE.SCAN")) {
                startSale(action, params.get("bizOrderId"), params.get("amount"));
            } else if (action.equals("TRADE.SCAN.REFUND")) {
                refund(params.get("bizOrderId"), params.get("amount"));
            } else if (action.equals("ORDER_QUERY")) {
                query(params.get("bizOrderId"));
            } else if (action.equals("CANCEL")) {
                cancel(params.get("action"));
            } else {
                send(error(action, "1003", "unsupported action"));
            }
        } catch (Exception e) {
            send(error("", "1000", "bad request: " + e.getMessage()));
        }
    }

    private void startSale(String action, String bizOrderId, String amount) throws Exception {
        BigDecimal value = amount(amount);
        if (waitingId != null) {
            send(error(action, "1002", "terminal busy with " + waitingId));
        } else if (bizOrderId == null || bizOrderId.isEmpty() || sales.containsKey(bizOrderId)) {
            send(error(action, "1004", "bizOrderId missing or already used"));
        } else if (value == null) {
            send(error(action, "1005", "invalid amount"));
        } else {
            sales.put(bizOrderId, new Sale(action, value));
            waitingId = bizOrderId;
            send(progress(action, bizOrderId, 101, action.equals("TRADE.SCAN") ? "请扫码" : "请刷卡"));
        }
    }

    private void refund(String bizOrderId, String amount) throws Exception {
        Sale sale = sales.get(bizOrderId);
        BigDecimal value = amount(amount);
        if (sale == null || !"paid".equals(sale.status)) {
            send(error("TRADE.SCAN.REFUND", "1004", "no paid sale " + bizOrderId));
        } else if (value == null || value.compareTo(sale.amount.subtract(sale.refunded)) > 0) {
            send(error("TRADE.SCAN.REFUND", "1005", "refund amount exceeds what is left"));
        } else {
            sale.refunded = sale.refunded.add(value);
            send(trade("TRADE.SCAN.REFUND", bizOrderId, value));
        }
    }

    private void query(String bizOrderId) throws Exception {
        Sale sale = sales.get(bizOrderId);
        if (sale == null) {
            send(error("ORDER_QUERY", "1004", "order not found"));
            return;
        }
        boolean paid = "paid".equals(sale.status);
        send(new JSONObject().put("action", "ORDER_QUERY").put("code", "0").put("msg", "成功").put("bizOrderId", bizOrderId)
                .put("data", new JSONObject().put("success", paid).put("status", paid ? 2 : 0)
                        .put("orderStatus", sale.status).put("amount", sale.amount.toPlainString())));
    }

    /** CANCEL names the trade action to leave; the sale on the screen, if any, is cancelled. */
    private void cancel(String target) throws Exception {
        if (!Arrays.asList(ACTIONS).subList(0, 3).contains(target)) {
            send(error("CANCEL", "1003", "nothing to cancel for " + target));
            return;
        }
        if (waitingId != null) {
            sales.get(waitingId).status = "cancelled";
            waitingId = null;
        }
        send(new JSONObject().put("action", "CANCEL").put("code", "0").put("msg", "成功"));
    }

    private static BigDecimal amount(String amount) {
        try {
            BigDecimal value = new BigDecimal(amount);
            return value.signum() > 0 ? value : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static JSONObject progress(String action, String bizOrderId, int status, String msg) {
        try {
            return new JSONObject().put("action", action).put("code", "0").put("msg", msg)
                    .put("bizOrderId", bizOrderId).put("transactionStatus", status);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The approved final frame of a sale or refund. */
    private static JSONObject trade(String action, String bizOrderId, BigDecimal amount) {
        try {
            JSONObject data = new JSONObject().put("success", true).put("amount", amount.toPlainString());
            if (!action.equals("TRADE.SCAN.REFUND")) {
                data.put("payWay", action.equals("TRADE.SCAN") ? "WXZF" : "VISA")
                        .put("cardNo", action.equals("TRADE.SCAN") ? "" : "****1234");
            }
            return new JSONObject().put("action", action).put("code", "0").put("msg", "成功")
                    .put("bizOrderId", bizOrderId).put("amount", amount.toPlainString())
                    .put("transactionStatus", 104).put("data", data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject error(String action, String code, String msg) {
        try {
            return new JSONObject().put("action", action).put("code", code).put("msg", msg);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void send(JSONObject reply) {
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        byte hi = (byte) (body.length >> 8);
        byte lo = (byte) body.length;
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0xAA);
        frame.write(0x55);
        frame.write(0x02);
        frame.write(hi);
        frame.write(lo);
        frame.write(body, 0, body.length);
        frame.write(crc(hi, lo, body), 0, 4);
        frame.write(0xEB);
        frame.write(0x90);
        lastFrame = frame.toByteArray();
        framesOut++;
        int status = reply.optInt("transactionStatus");
        lastFinal = status != 101 && status != 103;
        out.write(lastFrame, 0, lastFrame.length);
        notifyAll();
    }

    private static byte[] crc(byte hi, byte lo, byte[] body) {
        CRC32 crc = new CRC32();
        crc.update(new byte[]{hi, lo});
        crc.update(body);
        long v = crc.getValue();
        return new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    /** Whether the host has just ACKed the final frame of its request. */
    private synchronized boolean finalAcked() {
        return lastFinal && acksIn == framesOut;
    }

    /** Done on the host's thread, where the device list is read. */
    private synchronized void replugIfPending() {
        if (replugPending) {
            replugPending = false;
            usb.removeUsbDevice(device);
            out.reset();
            attach();
        }
    }

    /** Up to max bytes for the host, waiting up to timeoutMs; -1 when none came. */
    private synchronized int toHost(UsbDevice linkDevice, byte[] buffer, int offset, int max, int timeoutMs) {
        long end = System.currentTimeMillis() + Math.max(timeoutMs, 1);
        while (out.size() == 0 && linkDevice.equals(device) && System.currentTimeMillis() < end) {
            try {
                wait(Math.max(1, end - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return -1;
            }
        }
        if (out.size() == 0 || !linkDevice.equals(device)) {
            return -1;
        }
        byte[] all = out.toByteArray();
        int n = Math.min(max, all.length);
        System.arraycopy(all, 0, buffer, offset, n);
        out.reset();
        out.write(all, n, all.length - n);
        return n;
    }

    /** The USB link to whatever device the connection was opened on; the terminal answers on its own. */
    @Implements(UsbDeviceConnection.class)
    public static class Link extends ShadowUsbDeviceConnection {

        @RealObject
        private UsbDeviceConnection realConnection;
        private volatile boolean closed;

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            UsbDevice linkDevice = ReflectionHelpers.getField(realConnection, "mDevice");
            YeahPayTerminal terminal = current;
            if (terminal != null) {
                terminal.replugIfPending();
            }
            boolean toTerminal = terminal != null && linkDevice.equals(terminal.device);
            if (closed) {
                return -1;
            }
            // Only the endpoint's direction is read: any OUT endpoint, whatever its address, feeds
            // the terminal, where Android sends the bytes to that endpoint alone.
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                if (toTerminal) {
                    terminal.fromHost(Arrays.copyOfRange(buffer, offset, offset + length));
                    CountDownLatch hold = terminal.holdFinalAck;
                    if (hold != null && length == 1 && buffer[offset] == 0x06 && terminal.finalAcked()) {
                        terminal.finalAckHeld = true;
                        try {
                            hold.await();
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                    }
                }
                // An OUT transfer always reports the whole length as sent, even to a device that
                // is not the terminal. Android returns what was actually transferred, or a
                // negative value on failure.
                return length;
            }
            if (!toTerminal) {
                // A timeout of 0 does not sleep here and returns -1 at once, and toHost waits at
                // least 1 ms. Android treats 0 as no timeout and waits until data comes.
                sleep(timeout);
                return -1;
            }
            return terminal.toHost(linkDevice, buffer, offset, length, timeout);
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            return bulkTransfer(endpoint, buffer, 0, length, timeout);
        }

        @Implementation
        protected void close() {
            // Closing only marks this shadow so that later transfers return -1. Unlike Android's
            // UsbDeviceConnection.close, nothing is released, and the device stays in the
            // manager's list.
            closed = true;
        }

        private static void sleep(int ms) {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
