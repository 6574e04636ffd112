/*
 * Delivers a byte array to the label printer over whichever network link LabelPrinterConfig
 * selects. LAN uses a short-lived TCP socket, and Bluetooth uses an SPP send through
 * BluetoothSppHelper under a shared lock. The configuration is read again on every send, so a
 * change takes effect on the next call. A USB selection is not handled here and is reported as an
 * IOException.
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
 * Send label bytes via the configured LAN TCP or Bluetooth SPP link.
 */
public class LabelPrinterTransport {

    private static final String TAG = "LabelPrinter";
    private static final int LAN_CONNECT_TIMEOUT_MS = 8000;
    private static final int LAN_CHUNK_SIZE = 16384;

    private final Context appContext;

    public LabelPrinterTransport(Context context) {
        // Keeping only the application context avoids holding on to a caller's Activity.
        this.appContext = context.getApplicationContext();
    }

    public void send(byte[] data) throws IOException {
        // Null or empty data returns before the link is checked, so it never throws, even when USB
        // is selected.
        if (data == null || data.length == 0) {
            return;
        }
        if (LabelPrinterConfig.isLan(appContext)) {
            sendLan(data);
            return;
        }
        if (LabelPrinterConfig.isBluetooth(appContext)) {
            sendBluetooth(data);
            return;
        }
        throw new IOException("label link is not lan/bluetooth");
    }

    private void sendLan(byte[] data) throws IOException {
        String host = LabelPrinterConfig.getLanIp(appContext);
        if (TextUtils.isEmpty(host)) {
            throw new IOException("lan ip empty");
        }
        int port = LabelPrinterConfig.getLanPort(appContext);
        Socket socket = new Socket();
        try {
            // Read timeout for the socket; connect gets its own 8000 ms limit on the next line.
            socket.setSoTimeout(LAN_CONNECT_TIMEOUT_MS);
            socket.connect(new InetSocketAddress(host, port), LAN_CONNECT_TIMEOUT_MS);
            OutputStream out = socket.getOutputStream();
            int offset = 0;
            while (offset < data.length) {
                // Writes in 16384-byte slices; for example, 40000 bytes go out as 16384, 16384 and
                // 7232.
                int chunk = Math.min(LAN_CHUNK_SIZE, data.length - offset);
                out.write(data, offset, chunk);
                offset += chunk;
            }
            out.flush();
        } finally {
            // Close errors are swallowed so that an exception from connect or write is the one the
            // caller sees; each send opens a new connection.
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void sendBluetooth(byte[] data) throws IOException {
        // Holding PrinterLinkLock.BLUETOOTH keeps this send from overlapping any other code that
        // synchronizes on the same object.
        synchronized (PrinterLinkLock.BLUETOOTH) {
            String address = LabelPrinterConfig.getBluetoothAddress(appContext);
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
}
