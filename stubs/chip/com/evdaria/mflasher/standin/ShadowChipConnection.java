/*
 * Stand-in for the USB cable to the stand-in chip: a Robolectric shadow of UsbDeviceConnection,
 * registered in robolectric.properties in place of Robolectric's own, that hands what is written to
 * the OUT endpoint to Stm32Chip, gives back its replies on the IN endpoint and keeps the line
 * coding that it was sent. Once the chip is unplugged every transfer fails.
 */
package com.evdaria.mflasher.standin;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;

@Implements(UsbDeviceConnection.class)
public class ShadowChipConnection {
    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        return Stm32Chip.attached != null;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface intf) {
        return true;
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        Stm32Chip chip = Stm32Chip.attached;
        if (chip == null) {
            return -1;
        }
        if (requestType == 0x21 && request == 0x20) {
            chip.setLineCoding(buffer, length);
        }
        // Any other control request is accepted here with its full length and then dropped,
        // whereas Android's UsbDeviceConnection passes it to the device.
        return length;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) throws InterruptedException {
        Stm32Chip chip = Stm32Chip.attached;
        if (chip == null) {
            return -1;
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            chip.receive(Arrays.copyOf(buffer, length));
            return length;
        }
        int count = chip.send(buffer, length);
        if (count == 0) {
            Thread.sleep(timeout);
        }
        return count;
    }
}
