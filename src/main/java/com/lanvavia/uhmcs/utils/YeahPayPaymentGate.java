/*
 * Shares cancel state through static atomics between the cashier's thread and the thread blocked
 * on YeahPay USB I/O. beginSession clears the flag; the I/O thread registers its connection with
 * bindUsb, polls throwIfCancelled and releases the connection with unbindUsb. requestCancel sets
 * the flag, closes whichever connection is bound and stamps the close time that awaitUsbSettle
 * waits against.
 */
package com.lanvavia.uhmcs.utils;

import android.hardware.usb.UsbDeviceConnection;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Cross-thread gate so cashier cancel can interrupt blocking YeahPay USB I/O.
 */
public final class YeahPayPaymentGate {

    /**
     * isCancelledMessage matches this text case-insensitively in either spelling, so the
     * IOException from throwIfCancelled can be recognised by its message.
     */
    public static final String CANCELLED_MSG = "cancelled by cashier";
    private static final String TAG = "YeahPayGate";

    private static final AtomicBoolean cancelRequested = new AtomicBoolean(false);
    private static final AtomicReference<UsbDeviceConnection> activeUsb = new AtomicReference<>();

    /** Wall-clock ms of the last recorded USB close; awaitUsbSettle waits relative to it. */
    private static volatile long lastForceCloseAtMs;

    private YeahPayPaymentGate() {}

    public static void beginSession() {
        cancelRequested.set(false);
    }

    public static void requestCancel() {
        cancelRequested.set(true);
        // getAndSet empties the slot atomically, so two concurrent cancels never both close the
        // same connection; the close time is stamped only when a connection was actually bound.
        UsbDeviceConnection conn = activeUsb.getAndSet(null);
        if (conn != null) {
            try {
                Log.i(TAG, "force-close USB to abort wait");
                conn.close();
            } catch (Exception e) {
                Log.w(TAG, "USB close on cancel: " + e.getMessage());
            }
            lastForceCloseAtMs = System.currentTimeMillis();
        }
    }

    /** Records the current time as the last USB close. */
    public static void markUsbClosed() {
        lastForceCloseAtMs = System.currentTimeMillis();
    }

    /**
     * Sleeps until at least {@code minSettleMs} have passed since the last recorded USB close.
     * No-op if no close was recorded.
     */
    public static void awaitUsbSettle(long minSettleMs) {
        long closedAt = lastForceCloseAtMs;
        if (closedAt <= 0 || minSettleMs <= 0) {
            return;
        }
        // Example: minSettleMs 500 with a close 200 ms ago sleeps 300 ms; a close 600 ms ago gives
        // a negative wait and returns at once.
        long wait = minSettleMs - (System.currentTimeMillis() - closedAt);
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException ie) {
                // Restores the interrupt flag for the caller and skips the rest of the settle
                // time.
                Thread.currentThread().interrupt();
            }
        }
    }

    public static boolean isCancelRequested() {
        return cancelRequested.get();
    }

    public static void bindUsb(UsbDeviceConnection connection) {
        activeUsb.set(connection);
    }

    public static void unbindUsb(UsbDeviceConnection connection) {
        // Clears the slot only if it still holds this connection, so a stale unbind cannot drop a
        // newer binding; after requestCancel the slot is already null and this does nothing.
        activeUsb.compareAndSet(connection, null);
    }

    public static boolean isCancelledMessage(String message) {
        if (TextUtils.isEmpty(message)) {
            return false;
        }
        String lower = message.toLowerCase();
        return lower.contains("cancelled by cashier") || lower.contains("canceled by cashier");
    }

    public static void throwIfCancelled() throws IOException {
        if (cancelRequested.get()) {
            throw new IOException(CANCELLED_MSG);
        }
    }
}
