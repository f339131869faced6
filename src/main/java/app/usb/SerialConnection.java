/*
 * Wraps one shared UsbSerialPort. write clears pending input and then sends, and read gathers
 * bytes until a minimum count or a timeout. Both return -1 when no port is open. On an exception
 * they close the port, send a "printout" message to handler and return -99, so handler and context
 * must be set before any I/O fails.
 */
package app.usb;

import android.content.Context;

import app.protocol.Logger;

import com.evdaria.mflasher.R;
import com.hoho.android.usbserial.driver.UsbSerialPort;

public class SerialConnection {
    public static final SerialConnection instance = new SerialConnection();
    /**
     * Size of the scratch buffers that write and read use for each port read.
     */
    public int readPacketSize;
    public Context context;
    public MessageListener handler;
    public UsbSerialPort port;

    public interface MessageListener {
        int onMessage(String type, String text, int usrCmd, byte[] data);
    }

    public void close() {
        try {
            UsbSerialPort p = this.port;
            if (p != null) {
                p.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The port is cleared even if close threw, so isConnected gives false from then on.
        this.port = null;
    }

    public int write(byte[] src, int length) {
        UsbSerialPort p = this.port;
        if (p != null && p.isOpen()) {
            // -2 for an empty or negative length, before anything is read or written.
            if (length <= 0) {
                return -2;
            }
            try {
                byte[] buf = new byte[readPacketSize];
                // discard any pending input before sending
                try {
                    // Reads with a 1 ms timeout until none come back, so stale input is not taken
                    // as the reply to this write. If draining throws, the port is closed and
                    // cleared and the write below fails too, returning -99.
                    while (this.port.read(buf, 1) > 0) {
                    }
                } catch (Exception e) {
                    close();
                    e.printStackTrace();
                }
                // Copies only the first length bytes, because the port write sends the whole array
                // it is given.
                byte[] chunk = new byte[length];
                System.arraycopy(src, 0, chunk, 0, length);
                this.port.write(chunk, 2000);
                return length;
            } catch (Exception e) {
                close();
                Logger.log("CtrlComm", "usb + send2 " + e.getMessage());
                handler.onMessage("printout", context.getString(R.string.txtMsgSendErrDisconn), 0, null);
                e.printStackTrace();
                return -99;
            }
        }
        Logger.log("CtrlComm", "not connected");
        return -1;
    }

    public SerialConnection() {
        this.handler = null;
        this.readPacketSize = 1024;
    }

    public boolean isConnected() {
        UsbSerialPort p = this.port;
        return p != null && p.isOpen();
    }

    /**
     * Returns the byte count gathered, which may be below minLength (even 0) once timeoutMs
     * passes. Example: minLength 1 and 1000 ms returns as soon as one byte arrives, or 0 after a
     * final 1 ms read.
     */
    public int read(byte[] buffer, int minLength, int timeoutMs) {
        UsbSerialPort p = this.port;
        if (p != null && p.isOpen()) {
            byte[] buf = new byte[readPacketSize];
            long start = System.currentTimeMillis();
            int total = 0;
            while (true) {
                try {
                    // After the timeout, one last short read runs and whatever has been gathered
                    // is returned.
                    if (timeoutMs < System.currentTimeMillis() - start) {
                        int read = this.port.read(buf, 1);
                        if (read > 0) {
                            // buffer needs room for every byte gathered, which can exceed
                            // minLength by up to one readPacketSize read.
                            System.arraycopy(buf, 0, buffer, total, read);
                            total += read;
                        }
                    } else {
                        // Before the timeout, reads wait up to 50 ms each and loop until minLength
                        // bytes are gathered.
                        int read = this.port.read(buf, 50);
                        if (read > 0) {
                            System.arraycopy(buf, 0, buffer, total, read);
                            total += read;
                        }
                        if (total < minLength) {
                            continue;
                        }
                    }
                    return total;
                } catch (Exception e) {
                    close();
                    Logger.log("CtrlComm", "usb + read err? ");
                    handler.onMessage("printout", context.getString(R.string.txtMsgRecvdErrDisconn), 0, null);
                    e.printStackTrace();
                    return -99;
                }
            }
        }
        Logger.log("CtrlComm", "not connected");
        return -1;
    }
}
