/*
 * Stand-in for usb-serial-for-android (not served here): CDC ACM serial over Android's
 * UsbDeviceConnection. Line coding and DTR/RTS go out as the CDC class requests SET_LINE_CODING and
 * SET_CONTROL_LINE_STATE on the control interface; data goes over the data interface's bulk endpoints.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CdcAcmSerialDriver implements UsbSerialDriver {

    private static final int REQUEST_TYPE_CLASS_INTERFACE_OUT = 0x21;
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;

    private final UsbDevice device;
    private final UsbSerialPort port;

    public CdcAcmSerialDriver(UsbDevice device) {
        this.device = device;
        this.port = new Port();
    }

    static boolean probe(UsbDevice device) {
        return findDataInterface(device) != null;
    }

    private static UsbInterface findDataInterface(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface ui = device.getInterface(i);
            if (ui.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA
                    && bulk(ui, UsbConstants.USB_DIR_IN) != null
                    && bulk(ui, UsbConstants.USB_DIR_OUT) != null) {
                return ui;
            }
        }
        return null;
    }

    private static UsbEndpoint bulk(UsbInterface ui, int direction) {
        for (int j = 0; j < ui.getEndpointCount(); j++) {
            UsbEndpoint ep = ui.getEndpoint(j);
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.getDirection() == direction) {
                return ep;
            }
        }
        return null;
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return Collections.singletonList(port);
    }

    private final class Port implements UsbSerialPort {
        private UsbDeviceConnection connection;
        private UsbInterface controlInterface;
        private UsbInterface dataInterface;
        private UsbEndpoint readEndpoint;
        private UsbEndpoint writeEndpoint;
        private boolean dtr;
        private boolean rts;

        @Override
        public void open(UsbDeviceConnection conn) throws IOException {
            if (connection != null) {
                throw new IOException("Already open");
            }
            // A separate CDC data interface is required here and in probe, while the library also
            // opens devices that put all of their endpoints on one interface.
            dataInterface = findDataInterface(device);
            if (dataInterface == null) {
                throw new IOException("No CDC data interface");
            }
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface ui = device.getInterface(i);
                if (ui.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                    controlInterface = ui;
                    break;
                }
            }
            if (controlInterface != null && !conn.claimInterface(controlInterface, true)) {
                throw new IOException("Could not claim control interface");
            }
            if (!conn.claimInterface(dataInterface, true)) {
                throw new IOException("Could not claim data interface");
            }
            readEndpoint = bulk(dataInterface, UsbConstants.USB_DIR_IN);
            writeEndpoint = bulk(dataInterface, UsbConstants.USB_DIR_OUT);
            connection = conn;
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            // There are no range checks here, and any stop-bits value other than STOPBITS_1 is
            // sent as code 2. The library throws IllegalArgumentException for a baud rate of 0 or
            // less, for data bits outside 5 to 8 and for unknown stop bits or parity, and it sends
            // 1.5 stop bits as code 1.
            byte stopBitsCode = (byte) (stopBits == STOPBITS_1 ? 0 : 2);
            byte[] lineCoding = {
                    (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                    stopBitsCode, (byte) parity, (byte) dataBits};
            control(SET_LINE_CODING, 0, lineCoding);
        }

        @Override
        public void setDTR(boolean value) throws IOException {
            dtr = value;
            control(SET_CONTROL_LINE_STATE, (dtr ? 1 : 0) | (rts ? 2 : 0), null);
        }

        @Override
        public void setRTS(boolean value) throws IOException {
            rts = value;
            control(SET_CONTROL_LINE_STATE, (dtr ? 1 : 0) | (rts ? 2 : 0), null);
        }

        private void control(int request, int value, byte[] data) throws IOException {
            UsbDeviceConnection conn = requireOpen();
            int index = controlInterface != null ? controlInterface.getId() : 0;
            int len = data == null ? 0 : data.length;
            if (conn.controlTransfer(REQUEST_TYPE_CLASS_INTERFACE_OUT, request, value, index, data, len, 5000) < 0) {
                throw new IOException("Control request 0x" + Integer.toHexString(request) + " failed");
            }
        }

        @Override
        public void write(byte[] src, int timeoutMs) throws IOException {
            UsbDeviceConnection conn = requireOpen();
            // A timeoutMs of 0 means no timeout in the library. Here it gives a deadline of now,
            // so each transfer gets 1 ms, and a transfer that takes 0 bytes throws straight away.
            long deadline = System.currentTimeMillis() + timeoutMs;
            int offset = 0;
            while (offset < src.length) {
                int left = (int) Math.max(1, deadline - System.currentTimeMillis());
                byte[] chunk = offset == 0 ? src : Arrays.copyOfRange(src, offset, src.length);
                int n = conn.bulkTransfer(writeEndpoint, chunk, chunk.length, left);
                if (n < 0 || (n == 0 && System.currentTimeMillis() >= deadline)) {
                    throw new IOException("Error writing " + (src.length - offset) + " bytes at offset " + offset);
                }
                offset += n;
            }
        }

        @Override
        public int read(byte[] dest, int timeoutMs) throws IOException {
            UsbDeviceConnection conn = requireOpen();
            int n = conn.bulkTransfer(readEndpoint, dest, dest.length, timeoutMs);
            return Math.max(n, 0);
        }

        @Override
        public void close() throws IOException {
            UsbDeviceConnection conn = requireOpen();
            connection = null;
            conn.releaseInterface(dataInterface);
            if (controlInterface != null) {
                conn.releaseInterface(controlInterface);
            }
            conn.close();
        }

        private UsbDeviceConnection requireOpen() throws IOException {
            if (connection == null) {
                throw new IOException("Port not open");
            }
            return connection;
        }
    }
}
