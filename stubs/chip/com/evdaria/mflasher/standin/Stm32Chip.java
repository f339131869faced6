/*
 * Stand-in for a device: an STM32F4 chip in its built-in USART bootloader, behind a USB serial
 * cable, for runs under Robolectric where no board can be plugged in. attach() adds the cable
 * (a USB device with a CDC data interface) to Robolectric's UsbManager; ShadowChipConnection hands
 * it what the app writes and gives back its replies. It keeps what is written into its flash.
 */
package com.evdaria.mflasher.standin;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public class Stm32Chip {
    public static final int FLASH_START = 0x08000000;
    static final byte ACK = 0x79;
    static final byte NACK = 0x1F;
    private static final int[] SECTOR_KB = {16, 16, 16, 16, 64, 128, 128, 128, 128, 128, 128, 128};

    /** The chip on the cable, or null when none is plugged in. */
    public static Stm32Chip attached;

    public final byte[] flash = new byte[1024 * 1024];
    public final List<Integer> erasedSectors = new ArrayList<>();
    public int productId = 0x0413;
    public byte bootVersion = 0x31;
    public final UsbDevice device;
    private final ByteArrayOutputStream replies = new ByteArrayOutputStream();
    private byte[] lineCoding;
    private boolean synced;
    private int stage; // 0 a command, 1 erase pages, 2 write address, 3 write data
    private int writeAddress;

    private Stm32Chip() {
        Arrays.fill(flash, (byte) 0xFF);
        UsbInterface data = new UsbInterface(1, 0, "CDC data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "serial", 0x80, 50);
        configuration.setInterfaces(new UsbInterface[] {data});
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0483, 0x5740, UsbConstants.USB_CLASS_COMM, 0, 0,
                "STMicroelectronics", "USB serial cable", "1.0", new UsbConfiguration[] {configuration}, "1",
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
    }

    /** Plugs a new chip's cable in. */
    public static Stm32Chip attach() {
        attached = new Stm32Chip();
        shadowOf(usbManager()).addOrUpdateUsbDevice(attached.device, true);
        return attached;
    }

    /** Pulls the cable: the device leaves UsbManager and every transfer fails from now on. */
    public void unplug() {
        shadowOf(usbManager()).removeUsbDevice(device);
        attached = null;
    }

    private static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    /** The 7 bytes of the last CDC SET_LINE_CODING: baud rate (little-endian), stop bits, parity, data bits. */
    public synchronized byte[] lineCoding() {
        return lineCoding;
    }

    synchronized void setLineCoding(byte[] buffer, int length) {
        lineCoding = Arrays.copyOf(buffer, length);
    }

    /** Takes one transfer from the host, as the bootloader reads it on its USART. */
    synchronized void receive(byte[] in) {
        // Each transfer is taken here as one whole frame and checked by its length. The real
        // bootloader reads a byte stream, so a frame split over two writes works on the chip but
        // is refused here.
        int n = in.length;
        if (stage == 0) {
            if (n == 1 && in[0] == 0x7F && !synced) {
                // Only the first sync byte is taken; once synced, a lone 0x7F is refused.
                synced = true;
                reply(ACK);
            } else if (n != 2 || (in[0] ^ in[1]) != (byte) 0xFF) {
                reply(NACK);
            } else if (in[0] == 0x01) {
                reply(ACK, bootVersion, (byte) 0, (byte) 0, ACK);
            } else if (in[0] == 0x02) {
                reply(ACK, (byte) 1, (byte) (productId >> 8), (byte) productId, ACK);
            } else if (in[0] == 0x44 || in[0] == 0x31) {
                stage = in[0] == 0x44 ? 1 : 2;
                reply(ACK);
            } else {
                // Get (0x00), Read Memory (0x11), Go (0x21) and the bootloader's other commands
                // get a NACK here, though the real chip carries them out.
                reply(NACK);
            }
            return;
        }
        int current = stage;
        stage = 0;
        if (checksum(in, n - 1) != in[n - 1]) {
            reply(NACK);
        } else if (current == 1) {
            int count = ((in[0] & 0xFF) << 8 | (in[1] & 0xFF)) + 1;
            for (int i = 0; i < count; i++) {
                int sector = (in[2 + 2 * i] & 0xFF) << 8 | (in[3 + 2 * i] & 0xFF);
                int from = 0;
                for (int s = 0; s < sector; s++) {
                    from += SECTOR_KB[s] * 1024;
                }
                // Erase and write finish at once before the ACK; the real chip spends noticeable
                // time on each sector, so host time-outs are never reached here.
                Arrays.fill(flash, from, from + SECTOR_KB[sector] * 1024, (byte) 0xFF);
                erasedSectors.add(sector);
            }
            reply(ACK);
        } else if (current == 2) {
            writeAddress = (in[0] & 0xFF) << 24 | (in[1] & 0xFF) << 16 | (in[2] & 0xFF) << 8 | (in[3] & 0xFF);
            stage = 3;
            reply(ACK);
        } else {
            int count = (in[0] & 0xFF) + 1;
            System.arraycopy(in, 1, flash, writeAddress - FLASH_START, count);
            reply(ACK);
        }
    }

    /** Gives up to length pending reply bytes, 0 when there are none. */
    synchronized int send(byte[] buffer, int length) {
        byte[] pending = replies.toByteArray();
        int count = Math.min(length, pending.length);
        System.arraycopy(pending, 0, buffer, 0, count);
        replies.reset();
        replies.write(pending, count, pending.length - count);
        return count;
    }

    private static byte checksum(byte[] in, int length) {
        byte x = 0;
        for (int i = 0; i < length; i++) {
            x ^= in[i];
        }
        return x;
    }

    private void reply(byte... bytes) {
        replies.write(bytes, 0, bytes.length);
    }
}
