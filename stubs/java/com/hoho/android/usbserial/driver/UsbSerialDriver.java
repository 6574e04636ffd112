/*
 * Stand-in for usb-serial-for-android (not served here): a USB device the prober recognised as a
 * serial device, and its ports.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

public interface UsbSerialDriver {

    UsbDevice getDevice();

    List<UsbSerialPort> getPorts();
}
