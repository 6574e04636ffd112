/*
 * Stand-in for usb-serial-for-android (not served here): finds the attached USB serial devices.
 * This stand-in knows CDC ACM devices (a CDC data interface with a bulk IN and a bulk OUT endpoint).
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class UsbSerialProber {

    private static final UsbSerialProber DEFAULT = new UsbSerialProber();

    public static UsbSerialProber getDefaultProber() {
        return DEFAULT;
    }

    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            // The library's default prober also recognises other serial chip families by vendor
            // and product ID; no such devices are returned here.
            if (CdcAcmSerialDriver.probe(device)) {
                drivers.add(new CdcAcmSerialDriver(device));
            }
        }
        return drivers;
    }
}
