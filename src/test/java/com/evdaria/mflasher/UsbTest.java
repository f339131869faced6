package com.evdaria.mflasher;

import android.content.Intent;
import android.hardware.usb.UsbManager;

import app.usb.SerialConnection;

import com.evdaria.mflasher.standin.Stm32Chip;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class UsbTest {
    @After
    public void closePort() {
        SerialConnection.instance.close();
    }

    @Test
    public void connectsAt115200EvenParityAndIdentifiesTheChip() {
        Stm32Chip chip = Stm32Chip.attach();
        ActivityController<MainActivity> controller = Start.launch();
        MainActivity activity = controller.get();

        // 64 is the max packet size Stm32Chip gives its bulk endpoints, and 49 is its bootVersion
        // 0x31 printed in decimal.
        assertEquals("max packet size:64\nboot ver.49\nChip init OK\n", Start.output(activity));
        // 115200 little-endian, 1 stop bit, even parity, 8 data bits
        assertArrayEquals(new byte[] {0x00, (byte) 0xC2, 0x01, 0x00, 0, 2, 8}, chip.lineCoding());

        // Resumed again with the port still open: the synced chip refuses the second sync byte.
        activity.outputEditText.setText("");
        controller.pause().resume();
        // There is no max packet size line this time: with the port still open, the screen does
        // not reconnect and only re-runs the bootloader steps.
        assertEquals("boot ver.49\nChip init OK\n", Start.output(activity));
    }

    @Test
    public void noDeviceIsReported() {
        assertEquals("No USB serial device found\n", Start.output(Start.launch().get()));
    }

    @Test
    public void anIdOutsideTheChipTableFailsWith100() {
        // The chip answers Get ID with the bytes 0x09 and 0x99, an ID the app is expected to
        // reject with -100.
        Stm32Chip.attach().productId = 0x0999;
        assertEquals("max packet size:64\nboot ver.49\nChip init failed -100\n", Start.output(Start.launch().get()));
    }

    @Test
    public void detachClosesThePortAndAttachIsNoticed() {
        Stm32Chip.attach();
        ActivityController<MainActivity> controller = Start.launch();
        MainActivity activity = controller.get();
        activity.outputEditText.setText("");

        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        assertEquals("USB cable detached\n", Start.output(activity));
        assertFalse(SerialConnection.instance.isConnected());

        controller.newIntent(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        controller.pause().resume();
        // The detached line is still there because the field was not cleared in between; the
        // attach intent takes effect at the resume.
        assertEquals("USB cable detached\nUSB cable attached\nmax packet size:64\nboot ver.49\nChip init OK\n",
                Start.output(activity));
    }

    @Test
    public void unpluggedChipClosesThePortOnWriteAndOnRead() {
        Stm32Chip chip = Stm32Chip.attach();
        ActivityController<MainActivity> controller = Start.launch();
        MainActivity activity = controller.get();
        activity.outputEditText.setText("");
        chip.unplug();

        assertEquals(-99, SerialConnection.instance.write(new byte[] {0x7F}, 1));
        assertFalse(SerialConnection.instance.isConnected());
        assertEquals("Send error, USB port closed\n", Start.output(activity));

        // A new chip and a resume reconnect, so the read below starts from an open port.
        Stm32Chip.attach();
        controller.pause().resume();
        activity.outputEditText.setText("");
        // Stm32Chip.attached is the chip attached just above, whose reference was not kept.
        Stm32Chip.attached.unplug();
        assertEquals(-99, SerialConnection.instance.read(new byte[32], 1, 1000));
        assertFalse(SerialConnection.instance.isConnected());
        assertEquals("Receive error, USB port closed\n", Start.output(activity));
    }
}
