/*
 * Stand-in for a usb-serial-for-android port, which no registry here serves: a CDC serial port
 * moved over Android's own UsbDeviceConnection, with only the members this app calls.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;

public class UsbSerialPort {
    // CDC class request SET_LINE_CODING, host to device, to the control interface (0 on CDC ACM).
    private static final int SET_LINE_CODING_TYPE = 0x21;
    private static final int SET_LINE_CODING = 0x20;

    private final UsbInterface dataInterface;
    private final UsbEndpoint readEndpoint;
    private final UsbEndpoint writeEndpoint;
    private UsbDeviceConnection connection;

    public UsbSerialPort(UsbInterface dataInterface, UsbEndpoint readEndpoint, UsbEndpoint writeEndpoint) {
        this.dataInterface = dataInterface;
        this.readEndpoint = readEndpoint;
        this.writeEndpoint = writeEndpoint;
    }

    public void open(UsbDeviceConnection connection) throws IOException {
        if (!connection.claimInterface(dataInterface, true)) {
            throw new IOException("Could not claim the data interface");
        }
        this.connection = connection;
    }

    /**
     * stopBits 1, 2 or 3 (1.5); parity 0 none, 1 odd, 2 even, 3 mark, 4 space, as CDC numbers it.
     */
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        byte[] lineCoding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                (byte) (stopBits == 1 ? 0 : stopBits == 3 ? 1 : 2), (byte) parity, (byte) dataBits};
        if (connection.controlTransfer(SET_LINE_CODING_TYPE, SET_LINE_CODING, 0, 0, lineCoding, lineCoding.length, 5000) < 0) {
            throw new IOException("SET_LINE_CODING failed");
        }
    }

    public UsbEndpoint getReadEndpoint() {
        return readEndpoint;
    }

    public boolean isOpen() {
        return connection != null;
    }

    /**
     * Returns the count received, 0 when nothing came within the time-out.
     */
    public int read(byte[] dest, int timeout) throws IOException {
        long start = System.nanoTime();
        int count = connection.bulkTransfer(readEndpoint, dest, dest.length, timeout);
        if (count < 0 && System.nanoTime() - start < timeout * 1000000L) {
            throw new IOException("USB read failed");
        }
        return Math.max(count, 0);
    }

    /**
     * The whole buffer goes out in one bulk transfer here; the library splits a write into chunks
     * and throws its time-out exception when time runs out.
     */
    public void write(byte[] src, int timeout) throws IOException {
        if (connection.bulkTransfer(writeEndpoint, src, src.length, timeout) < src.length) {
            throw new IOException("USB write failed");
        }
    }

    /**
     * Closing twice fails here on the null connection; the library throws an IOException instead.
     */
    public void close() throws IOException {
        connection.releaseInterface(dataInterface);
        connection.close();
        connection = null;
    }
}
