/*
 * Holds one shared monitor object for Bluetooth printer sends to synchronize on.
 */
package com.lanvavia.uhmcs.utils;

/**
 * 打印机链路锁：收据机与标签机的蓝牙发送共用同一把锁，避免两路 SPP 同时占用适配器。
 */
public final class PrinterLinkLock {

    public static final Object BLUETOOTH = new Object();

    private PrinterLinkLock() {
    }
}
