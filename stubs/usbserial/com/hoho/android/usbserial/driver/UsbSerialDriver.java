/*
 * Stand-in for a usb-serial-for-android driver, which no registry here serves: one USB device
 * with its one CDC serial port.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.Collections;
import java.util.List;

/**
 * usb-serial-for-android has this as an interface, not a class.
 */
public class UsbSerialDriver {
    private final UsbDevice device;
    private final UsbSerialPort port;

    public UsbSerialDriver(UsbDevice device, UsbSerialPort port) {
        this.device = device;
        this.port = port;
    }

    public UsbDevice getDevice() {
        return device;
    }

    public List<UsbSerialPort> getPorts() {
        return Collections.singletonList(port);
    }
}
