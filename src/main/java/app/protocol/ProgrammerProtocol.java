/*
 * Builds request frames and sends them over the shared SerialConnection.instance. Each method
 * returns -1 at once if the port is closed and begins with a command byte followed by its bitwise
 * complement. Requests with several stages wait for a 'y' (0x79) reply before each next stage and
 * give -1 when the reply is missing or different. Payloads of more than one byte end with an XOR
 * checksum of those bytes.
 */
package app.protocol;

import android.content.Context;

import app.usb.SerialConnection;

public class ProgrammerProtocol {
    public static final ProgrammerProtocol instance = new ProgrammerProtocol();
    /**
     * Byte counts in order, ending in a 0 entry; f42xLayout holds the f40xLayout entries, then two
     * more 131072 entries, then the same entries again.
     */
    public static final int[] f40xLayout = {16384, 16384, 16384, 16384, 65536, 131072, 0};
    public static final int[] f42xLayout = {16384, 16384, 16384, 16384, 65536, 131072, 131072, 131072, 16384, 16384, 16384, 16384, 65536, 131072, 0};
    public Context context;
    public ChipInfo[] chips;
    public int chipIndex;
    public int chipTotal;
    public byte bootVersion;
    public ProgressListener listener;

    public ProgrammerProtocol() {
        this.listener = null;
    }

    public interface ProgressListener {
        int onMessage(String type, String text, int usrCmd, byte[] data);
    }

    /**
     * Writes just the two bytes and returns 0 without waiting for a reply, whatever write reports,
     * so the caller must read any acknowledgement itself.
     */
    public int sendCommand(byte value) {
        SerialConnection conn = SerialConnection.instance;
        if (!conn.isConnected()) {
            return -1;
        }
        byte[] buf = new byte[32];
        buf[0] = value;
        buf[1] = (byte) ((value ^ 255) & 0xFF); // invert value
        conn.write(buf, 2);
        return 0;
    }

    /**
     * Sends 'D' and waits up to 1 s for 'y', then sends a count pair, each number 0..length-1 as
     * two big-endian bytes, and an XOR of all of them, then waits up to 10 s for 'y'. The 32-byte
     * buffer needs 2*length+3 bytes, so a length above 14 overflows it.
     */
    public int sendLength(int length) {
        int pos;
        int idx;
        byte checksum;
        byte xor;

        SerialConnection conn = SerialConnection.instance;
        if (!conn.isConnected()) {
            return -1;
        }

        byte[] buf = new byte[32];
        byte[] resp = new byte[32];

        buf[0] = 68; // Command 'D'
        buf[1] = (byte) ((buf[0] ^ 255) & 0xFF);
        // The count pair goes in buf[0..1], so the numbers start at index 2.
        pos = 2;
        conn.write(buf, 2);

        if (conn.read(resp, 1, 1000) > 0 && resp[0] == 121) { // 'y' response
            xor = 0;
            buf[0] = 0; // high byte of count minus one
            xor = (byte)(xor ^ buf[0]);

            // Only the low byte of length-1 is sent; length 0 gives 0xFF here.
            buf[1] = (byte)(length - 1); // low byte of count minus one
            xor = (byte)(xor ^ buf[1]);

            checksum = xor;

            // Example, length 2: bytes 00 01 | 00 00 | 00 01, then checksum 00^01^00^00^00^01 =
            // 00, so 7 bytes are written.
            for (idx = 0; idx < length; idx++) {
                buf[pos] = (byte)((idx >> 8) & 0xFF);
                checksum = (byte)(checksum ^ buf[pos]);
                pos++;
                buf[pos] = (byte)(idx & 0xFF);
                checksum = (byte)(checksum ^ buf[pos]);
                pos++;
            }
            buf[pos] = checksum;
            pos++;

            conn.write(buf, pos);

            if (conn.read(resp, 1, 10000) > 0 && resp[0] == 121) { // 'y'
                return 0; // Success
            }
        }
        return -1; // Failure or no response/wrong response
    }

    /**
     * Returns length once all three stages are acknowledged within 1 s each, else -1. The 512-byte
     * buffer takes length+2 bytes, so length may be at most 510.
     */
    public int writeFrame(int address, byte[] data, int offset, int length) {
        SerialConnection conn = SerialConnection.instance;
        if (!conn.isConnected()) {
            return -1;
        }
        byte[] buf = new byte[512]; // Buffer for command and data
        byte[] resp = new byte[32]; // Buffer for response

        // Send command to start writing data
        buf[0] = 0x31;
        buf[1] = (byte) (~buf[0] & 0xFF);
        conn.write(buf, 2);

        if (conn.read(resp, 1, 1000) > 0 && resp[0] == 0x79) {
            // Send address
            buf[0] = (byte) (address >> 24);
            buf[1] = (byte) (address >> 16);
            buf[2] = (byte) (address >> 8);
            buf[3] = (byte) address;
            // Example: address 0x00012345 is sent as 00 01 23 45 with checksum 00^01^23^45 = 0x67.
            byte checksum = (byte) (buf[0] ^ buf[1] ^ buf[2] ^ buf[3]);
            buf[4] = (byte) (checksum & 0xFF);
            conn.write(buf, 5);

            if (conn.read(resp, 1, 1000) > 0 && resp[0] == 0x79) {
                // Send length and data
                checksum = (byte) ((length - 1) & 0xFF);
                buf[0] = checksum;
                for (int i = 0; i < length; i++) {
                    checksum = (byte) (checksum ^ data[offset + i]);
                    buf[i + 1] = data[offset + i];
                }
                buf[length + 1] = checksum;
                conn.write(buf, length + 2);

                if (conn.read(resp, 1, 1000) > 0 && resp[0] == 0x79) {
                    return length;
                }
            }
        }
        return -1;
    }

    /**
     * Keeps the product id and the flash start.
     */
    public class ChipInfo {
        public int flashStart;
        public short id;

        /**
         * As an inner class, a ChipInfo can only be created through a ProgrammerProtocol object
         * such as instance.
         */
        public ChipInfo(short id, String name, int ramStart, int ramEnd, int flashStart, int flashEnd, int pagesPerSector, int[] sectorSizes, int optionStart, int optionEnd, int systemMemoryStart, int systemMemoryEnd, int flags) {
            this.id = id;
            this.flashStart = flashStart;
        }
    }
}
