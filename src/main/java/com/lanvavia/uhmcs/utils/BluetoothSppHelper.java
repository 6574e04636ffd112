/*
 * Sends a byte array to a Bluetooth printer over an RFCOMM socket, and can also pair with a device
 * and test one connection. Both public paths first cancel discovery. openSocket then tries a
 * socket for the SPP service record and falls back to RFCOMM channel 1, running each connect on a
 * worker thread with a time limit. send writes the data in flushed chunks of up to 512 bytes with
 * a short pause between them, cutting GS v 0 raster images on row boundaries and, elsewhere,
 * backing a cut off trailing ESC or GS bytes. No state is shared between calls, and each call
 * opens and closes its own socket.
 */
package com.lanvavia.uhmcs.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Serial Port Profile (SPP / RFCOMM) helper for sending raw bytes to Bluetooth printers.
 */
public final class BluetoothSppHelper {

    /**
     * Limit for one connect attempt; openSocket can spend it twice, once per socket it tries.
     */
    private static final long CONNECT_TIMEOUT_MS = 20_000L;

    /**
     * Both caps are 512: CHUNK_TARGET sizes plain chunks and bounds the look-ahead for a raster
     * start, while CHUNK_MAX bounds chunks cut inside a raster.
     */
    private static final int CHUNK_TARGET = 512;
    private static final int CHUNK_MAX = 512;
    private static final int CHUNK_DELAY_MS = 18;
    private static final int POST_FLUSH_DELAY_MS = 200;
    private static final long DISCOVERY_STOP_TIMEOUT_MS = 2_000L;
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private BluetoothSppHelper() {
    }

    /**
     * The socket is closed in the finally even when writing fails; an interrupt during a pause
     * surfaces as IOException and also ends in close.
     */
    public static void send(BluetoothAdapter adapter, String mac, byte[] data) throws IOException {
        stopDiscovery(adapter);
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        BluetoothSocket socket = openSocket(device);
        try {
            writeChunks(socket.getOutputStream(), data);
            sleepQuiet(POST_FLUSH_DELAY_MS);
        } finally {
            closeQuiet(socket);
        }
    }

    /**
     * Pair if needed (optionally dropping an existing bond first), then open and close one SPP socket.
     */
    public static void pairAndConnect(BluetoothAdapter adapter, BluetoothDevice device, boolean freshBond)
            throws IOException {
        if (adapter == null || device == null) {
            throw new IOException("no bluetooth device");
        }
        stopDiscovery(adapter);
        // With freshBond an existing bond is dropped first so ensureBonded starts a new pairing;
        // if removal silently fails, ensureBonded finds the old bond and returns at once.
        if (freshBond) {
            removeBondQuietly(device);
        }
        ensureBonded(device);
        BluetoothSocket socket = openSocket(device);
        try {
            // The socket is closed either way, since only the connection test matters here.
            if (!socket.isConnected()) {
                throw new IOException("socket not connected");
            }
        } finally {
            closeQuiet(socket);
        }
    }

    /**
     * Returns at once if already bonded, calls createBond only when no pairing is under way, then
     * polls every 200 ms for up to 45 s. A missing permission and an interrupt both become
     * IOException, the latter with the interrupt flag restored.
     */
    private static void ensureBonded(BluetoothDevice device) throws IOException {
        try {
            int state = device.getBondState();
            if (state == BluetoothDevice.BOND_BONDED) {
                return;
            }
            if (state != BluetoothDevice.BOND_BONDING && !device.createBond()) {
                throw new IOException("createBond failed");
            }
            long deadline = System.currentTimeMillis() + 45_000L;
            while (System.currentTimeMillis() < deadline) {
                if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                    return;
                }
                Thread.sleep(200L);
            }
            throw new IOException("bond timeout");
        } catch (SecurityException e) {
            throw new IOException("bluetooth permission", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted while pairing", e);
        }
    }

    /**
     * Calls the hidden removeBond by reflection and polls every 100 ms, for up to 3 s, for
     * BOND_NONE; any other failure, including a missing method, is swallowed so pairing goes on
     * with whatever bond remains.
     */
    private static void removeBondQuietly(BluetoothDevice device) {
        try {
            if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                return;
            }
            device.getClass().getMethod("removeBond").invoke(device);
            long deadline = System.currentTimeMillis() + 3_000L;
            while (System.currentTimeMillis() < deadline
                    && device.getBondState() != BluetoothDevice.BOND_NONE) {
                Thread.sleep(100L);
            }
        } catch (InterruptedException e) {
            // The flag is restored, so the bond wait that follows stops at once.
            Thread.currentThread().interrupt();
        } catch (Exception ignored) {
        }
    }

    /**
     * Cancels an active discovery and polls every 40 ms, for up to 2 s, until the adapter reports
     * it stopped, so no inquiry is running during the connect that follows. A null adapter and a
     * missing permission are ignored.
     */
    public static void stopDiscovery(BluetoothAdapter adapter) {
        try {
            if (adapter == null || !adapter.isDiscovering()) {
                return;
            }
            adapter.cancelDiscovery();
            long deadline = System.currentTimeMillis() + DISCOVERY_STOP_TIMEOUT_MS;
            while (adapter.isDiscovering() && System.currentTimeMillis() < deadline) {
                Thread.sleep(40L);
            }
        } catch (SecurityException ignored) {
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Returns a connected socket or throws; each socket that fails to connect is closed before
     * moving on.
     */
    private static BluetoothSocket openSocket(BluetoothDevice device) throws IOException {
        IOException primary;
        BluetoothSocket secure = device.createRfcommSocketToServiceRecord(SPP_UUID);
        try {
            connect(secure);
            return secure;
        } catch (IOException first) {
            primary = first;
            closeQuiet(secure);
        }
        // Fall back to a socket on RFCOMM channel 1 via the hidden createRfcommSocket method.
        BluetoothSocket insecure;
        try {
            Method m = device.getClass().getMethod("createRfcommSocket", int.class);
            insecure = (BluetoothSocket) m.invoke(device, 1);
        } catch (Exception e) {
            // Reflection wraps the target's own exception, so the cause is unwrapped; the secure
            // attempt's failure is attached as suppressed.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            IOException out = cause instanceof IOException ? (IOException) cause : new IOException(cause);
            out.addSuppressed(primary);
            throw out;
        }
        if (insecure == null) {
            throw primary;
        }
        try {
            connect(insecure);
            return insecure;
        } catch (IOException second) {
            closeQuiet(insecure);
            // The fallback failure is thrown, carrying the first failure with it.
            second.addSuppressed(primary);
            throw second;
        }
    }

    /**
     * BluetoothSocket.connect blocks and takes no timeout, so it runs on a worker thread while
     * this thread waits up to CONNECT_TIMEOUT_MS. The AtomicReference carries the worker's
     * exception back, and join makes that value visible here.
     */
    private static void connect(BluetoothSocket socket) throws IOException {
        AtomicReference<IOException> failure = new AtomicReference<>();
        Thread worker = new Thread(() -> {
            try {
                socket.connect();
            } catch (IOException e) {
                failure.set(e);
            }
        }, "bt-printer-connect");
        worker.start();
        try {
            worker.join(CONNECT_TIMEOUT_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            closeQuiet(socket);
            throw new IOException("bluetooth connect timeout", e);
        }
        // A live worker means the wait ran out: closing the socket makes the blocked connect fail,
        // and a short extra join lets the worker end before the timeout is thrown.
        if (worker.isAlive()) {
            closeQuiet(socket);
            try {
                worker.join(500L);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            }
            throw new IOException("bluetooth connect timeout");
        }
        IOException err = failure.get();
        if (err != null) {
            throw err;
        }
    }

    /**
     * A non-positive length from chunkLength falls back to 512, and every length is clamped to
     * between 1 and the bytes left, so the loop always advances; no pause follows the last chunk.
     */
    private static void writeChunks(OutputStream os, byte[] data) throws IOException {
        int offset = 0;
        while (offset < data.length) {
            int chunk = chunkLength(data, offset);
            if (chunk <= 0) {
                chunk = Math.min(CHUNK_TARGET, data.length - offset);
            }
            chunk = Math.min(Math.max(1, chunk), data.length - offset);
            os.write(data, offset, chunk);
            os.flush();
            offset += chunk;
            if (offset < data.length) {
                sleepQuiet(CHUNK_DELAY_MS);
            }
        }
    }

    /**
     * A tail of 512 bytes or less goes whole. Inside a raster, the cut follows its rows. A raster
     * starting within the next 512 bytes ends the chunk just before it, or, when it starts at
     * offset, is sent whole if it fits and row by row otherwise. Failing all that, the 512-byte
     * window is trimmed past trailing ESC or GS bytes.
     */
    private static int chunkLength(byte[] data, int offset) {
        int remaining = data.length - offset;
        if (remaining <= CHUNK_TARGET) {
            return remaining;
        }
        int coveringRaster = findRasterContaining(data, offset);
        if (coveringRaster >= 0) {
            return chunkInsideRaster(data, offset, coveringRaster);
        }
        int nextRaster = findRasterAt(data, offset, offset + CHUNK_TARGET);
        if (nextRaster >= 0) {
            int rasterLen = rasterByteLength(data, nextRaster);
            if (rasterLen > 0) {
                if (nextRaster > offset) {
                    return nextRaster - offset;
                }
                if (rasterLen <= CHUNK_TARGET) {
                    return rasterLen;
                }
                return chunkInsideRaster(data, offset, nextRaster);
            }
        }
        int escTail = trimIncompleteEscPrefix(data, offset, CHUNK_TARGET);
        if (escTail > 0) {
            return escTail;
        }
        return Math.min(CHUNK_TARGET, remaining);
    }

    /**
     * The header is the 8-byte GS v 0 block. Example with rowBytes 48 and a long raster: at
     * rasterStart the chunk is 8 header bytes plus floor(504 / 48) = 10 rows, 488 bytes; after
     * that each chunk is floor(512 / 48) = 10 rows, 480 bytes, until the rest fits in 512 and goes
     * whole.
     */
    private static int chunkInsideRaster(byte[] data, int offset, int rasterStart) {
        int rasterLen = rasterByteLength(data, rasterStart);
        int rowBytes = rasterRowBytes(data, rasterStart);
        if (rasterLen <= 0 || rowBytes <= 0) {
            return Math.min(CHUNK_MAX, data.length - offset);
        }
        int headerLen = 8;
        int rasterEnd = rasterStart + rasterLen;
        int untilRasterEnd = rasterEnd - offset;
        if (untilRasterEnd <= CHUNK_MAX) {
            return untilRasterEnd;
        }
        if (offset < rasterStart + headerLen) {
            int headerLeft = rasterStart + headerLen - offset;
            int imageLimit = CHUNK_MAX - headerLeft;
            // A row wider than the space left is still sent whole, so with rowBytes 600 this
            // returns 608, above CHUNK_MAX.
            int rows = Math.max(1, imageLimit / rowBytes);
            return headerLeft + rows * rowBytes;
        }
        int imageStart = rasterStart + headerLen;
        int imageLen = rasterLen - headerLen;
        int consumed = offset - imageStart;
        int remainingRows = (imageLen - consumed) / rowBytes;
        if (remainingRows <= 0) {
            return Math.min(CHUNK_MAX, data.length - offset);
        }
        int rows = Math.max(1, CHUNK_MAX / rowBytes);
        return Math.min(rows, remainingRows) * rowBytes;
    }

    /**
     * Walks backward from offset and returns the nearest GS v 0 prefix whose complete, in-bounds
     * raster still covers offset; prefixes with an unusable length are skipped.
     */
    private static int findRasterContaining(byte[] data, int offset) {
        if (data.length < 3 || offset < 0) {
            return -1;
        }
        int max = Math.min(offset, data.length - 3);
        for (int i = max; i >= 0; i--) {
            if (data[i] != 0x1D || data[i + 1] != 0x76 || data[i + 2] != 0x30) {
                continue;
            }
            int rasterLen = rasterByteLength(data, i);
            if (rasterLen > 0 && offset < i + rasterLen) {
                return i;
            }
        }
        return -1;
    }

    /** @return index of GS v 0 prefix, or -1 */
    private static int findRasterAt(byte[] data, int offset, int end) {
        int max = Math.min(end, data.length - 8);
        for (int i = offset; i < max; i++) {
            if (data[i] == 0x1D && data[i + 1] == 0x76 && data[i + 2] == 0x30) {
                return i;
            }
        }
        return -1;
    }

    private static int rasterRowBytes(byte[] data, int rasterStart) {
        if (rasterStart + 8 > data.length) {
            return 0;
        }
        // Bytes 4 and 5 after the prefix give the row width in bytes, low byte first; for example
        // 0x30, 0x00 gives 48.
        return (data[rasterStart + 4] & 0xFF) + ((data[rasterStart + 5] & 0xFF) << 8);
    }

    /**
     * Eight header bytes plus width times height, so width 48 and height 100 give 4808. A zero
     * dimension, an int overflow or a raster running past the array yield 0, which callers treat
     * as no raster.
     */
    private static int rasterByteLength(byte[] data, int rasterStart) {
        if (rasterStart + 8 > data.length) {
            return 0;
        }
        int widthBytes = rasterRowBytes(data, rasterStart);
        int heightLines = (data[rasterStart + 6] & 0xFF) + ((data[rasterStart + 7] & 0xFF) << 8);
        if (widthBytes <= 0 || heightLines <= 0) {
            return 0;
        }
        long total = 8L + (long) widthBytes * heightLines;
        if (total > Integer.MAX_VALUE || rasterStart + total > data.length) {
            return 0;
        }
        return (int) total;
    }

    /**
     * Backs the cut off while the chunk's last byte is ESC (0x1B) or GS (0x1D), so a command byte
     * does not go out apart from its parameters, but never below 1. If byte 511 of the window is
     * GS and byte 510 is not, the result is 511.
     */
    private static int trimIncompleteEscPrefix(byte[] data, int offset, int chunk) {
        int n = chunk;
        while (n > 1 && offset + n < data.length) {
            byte prev = data[offset + n - 1];
            if (prev != 0x1B && prev != 0x1D) {
                break;
            }
            n--;
        }
        return Math.max(1, n);
    }

    /**
     * An interrupt becomes IOException with the flag restored, which aborts a send.
     */
    private static void sleepQuiet(int ms) throws IOException {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted while printing", e);
        }
    }

    /**
     * Accepts null and swallows close failures, so cleanup never replaces the error being thrown.
     */
    private static void closeQuiet(BluetoothSocket s) {
        if (s == null) {
            return;
        }
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }

}
