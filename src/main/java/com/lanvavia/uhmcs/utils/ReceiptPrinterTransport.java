/*
 * Sends a finished ESC/POS byte array over the link chosen in ReceiptPrinterConfig: USB through
 * the injected UsbSink, LAN through a new TCP socket per call, and Bluetooth through
 * BluetoothSppHelper. The link type and address are read on every send, so a settings change takes
 * effect on the next job. Missing settings and a refused USB write are raised as IOException.
 */
package com.lanvavia.uhmcs.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * USB / 局域网 TCP（默认 9100）／蓝牙 SPP 送出 ESC/POS byte[]。
 */
public class ReceiptPrinterTransport {

    private static final String TAG = "ReceiptPrinter";
    /**
     * The 8-second limit applies to connect; no read or write timeout is set on the socket.
     */
    private static final int LAN_CONNECT_TIMEOUT_MS = 8000;
    private static final int LAN_CHUNK_SIZE = 16 * 1024;

    public interface UsbSink {
        boolean sendUsb(byte[] data);
    }

    private final Context appContext;
    private final UsbSink usbSink;

    public ReceiptPrinterTransport(Context ctx, UsbSink usbSink) {
        // Keeping only the application context lets the transport outlive a screen context passed
        // in.
        this.appContext = ctx.getApplicationContext();
        this.usbSink = usbSink;
    }

    public boolean send(byte[] data) throws IOException {
        // Null or empty data succeeds without reading settings or opening any link.
        if (data == null || data.length == 0) {
            return true;
        }
        String type = ReceiptPrinterConfig.getLinkType(appContext);
        if (ReceiptPrinterConfig.LINK_USB.equals(type)) {
            // A missing sink and a false return from sendUsb both become an IOException, so
            // callers handle one failure type.
            if (usbSink == null || !usbSink.sendUsb(data)) {
                throw new IOException("usb not ready");
            }
            return true;
        }
        if (ReceiptPrinterConfig.LINK_LAN.equals(type)) {
            sendLan(data);
            return true;
        }
        if (ReceiptPrinterConfig.LINK_BLUETOOTH.equals(type)) {
            sendBluetooth(data);
            return true;
        }
        throw new IOException("unknown link");
    }

    private void sendLan(byte[] data) throws IOException {
        String ip = ReceiptPrinterConfig.getLanIp(appContext);
        if (TextUtils.isEmpty(ip)) {
            throw new IOException("lan ip empty");
        }
        int port = ReceiptPrinterConfig.getLanPort(appContext);
        // The socket is closed in finally even when connect or write fails; close errors are
        // dropped so that any earlier exception is the one that propagates.
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(ip, port), LAN_CONNECT_TIMEOUT_MS);
            OutputStream out = socket.getOutputStream();
            writeLanChunks(out, data);
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void sendBluetooth(byte[] data) throws IOException {
        // The shared lock serializes Bluetooth sends, and the address is read inside it, so this
        // class never runs two Bluetooth sends at once.
        synchronized (PrinterLinkLock.BLUETOOTH) {
            String address = ReceiptPrinterConfig.getBluetoothAddress(appContext);
            if (TextUtils.isEmpty(address)) {
                throw new IOException("bt address empty");
            }
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) {
                throw new IOException("no bluetooth adapter");
            }
            BluetoothSppHelper.send(adapter, address, data);
            Log.i(TAG, "bt sent bytes=" + data.length);
        }
    }

    private static void writeLanChunks(OutputStream out, byte[] data) throws IOException {
        int offset = 0;
        while (offset < data.length) {
            // Example: 40000 bytes go out as 16384, 16384 and 7232, followed by one flush.
            int len = Math.min(LAN_CHUNK_SIZE, data.length - offset);
            out.write(data, offset, len);
            offset += len;
        }
        out.flush();
    }
}
