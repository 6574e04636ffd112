/*
 * Stand-in for usb-serial-for-android (not served here): one serial port of a USB serial device,
 * with only the members the app calls (open on a UsbDeviceConnection, line settings, DTR/RTS,
 * blocking write and read with a timeout, close).
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

/**
 * Only these three line-setting constants exist, with the library's values; the library's other
 * data-bit, stop-bit and parity constants are absent.
 */
public interface UsbSerialPort {

    int DATABITS_8 = 8;
    int STOPBITS_1 = 1;
    int PARITY_NONE = 0;

    void open(UsbDeviceConnection connection) throws IOException;

    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    void setDTR(boolean value) throws IOException;

    void setRTS(boolean value) throws IOException;

    /** Writes all of src, or throws when the device does not take it within timeoutMs. */
    void write(byte[] src, int timeoutMs) throws IOException;

    /** Reads what arrives within timeoutMs; 0 when nothing came. */
    int read(byte[] dest, int timeoutMs) throws IOException;

    void close() throws IOException;
}
