/*
 * Flashes a .bin or .hex image from the public Downloads folder to a chip over a USB serial port,
 * and shows the progress and status lines on one screen. onCreate points the SerialConnection and
 * ProgrammerProtocol singletons at this activity, fills the protocol's chip table and sets up the
 * file picker and update buttons. Once storage permissions are settled, onResume opens the first
 * USB serial port it finds and runs a bootloader handshake that sets protocol.chipIndex. The
 * update button starts an UpdateTask that only keeps the progress overlay visible, plus a worker
 * thread that reads the file and writes it in frames from the chip's flash start. The worker
 * reports through messageHandler and updateProgress, and the shared updateTask field and flashLock
 * decide which worker owns the overlay and the port.
 */
package com.evdaria.mflasher;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.ui.ReadPermissionListener;
import app.ui.SetTextRunnable;
import app.ui.WritePermissionListener;
import app.protocol.Logger;
import app.protocol.ProgrammerProtocol;
import app.usb.SerialConnection;
import app.widget.ItemAdapter;
import app.widget.ItemPopup;
import app.widget.ListItem;
import app.widget.ResultCollector;
import app.widget.ResultSubscriber;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class MainActivity extends AppCompatActivity {

    /**
     * Display size in pixels, read once in onCreate; the file popup uses half the width and the
     * height less 100.
     */
    public int screenWidth;
    public int screenHeight;
    /**
     * The last toast shown by the update button; it is cancelled before a new one is made, so
     * repeated taps replace the message instead of queueing it.
     */
    public Toast toast;
    public Context context;
    public EditText outputEditText;
    public ItemPopup filePopup;
    /**
     * Rebuilt on each tap of the select-file button and cleared when its popup is dismissed.
     */
    public ArrayList<ListItem> fileItems;
    /**
     * Null until the first pick and "" after a header row is picked; the update button refuses
     * both.
     */
    public String selectedFile;

    /**
     * Static and holding only a weak reference, so a queued message does not keep a destroyed
     * activity alive; when the referent is gone the message is dropped.
     */
    public static class MessageHandler extends Handler {
        public final WeakReference<MainActivity> mActivity;

        public MessageHandler(MainActivity activity) {
            mActivity = new WeakReference<MainActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = mActivity.get();
            // Only what 1000 carries output text; the worker posts its status lines with that code
            // and the String as obj.
            if (activity != null && msg.what == 1000) {
                activity.appendOutput((String) msg.obj);
            }
        }
    }

    public MessageHandler messageHandler;

    /**
     * Its background work only waits: it keeps the progress overlay up from onPreExecute until
     * running turns false, while the flash itself runs in a separate thread started by the update
     * button.
     */
    public class UpdateTask extends AsyncTask<Void, Void, Integer> {
        public boolean running;
        public boolean showStatusText;
        public String lastProgress;
        public final MainActivity outer = MainActivity.this;

        private UpdateTask() {
        }

        // Runs in UI before background thread is called
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            findViewById(bgImageId).setVisibility(View.VISIBLE);
            findViewById(progressBarId).setVisibility(View.VISIBLE);
            // The status text is cleared before it is shown, so a previous run's last value does
            // not appear.
            if (showStatusText) {
                ((TextView) findViewById(bgTextId)).setText("");
                findViewById(bgTextId).setVisibility(View.VISIBLE);
            }
            running = true;
        }

        // This is run in a background thread
        @Override
        protected Integer doInBackground(Void... params) {
            // Polls running every 100 ms; the loop also ends if the sleep is interrupted. Ending
            // this loop is what lets onPostExecute hide the overlay, and the worker ends it by
            // setting running to false.
            while (true) {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    break;
                }
                if ((!running) || (Thread.currentThread().isInterrupted())) break;
            }
            return 0;
        }

        // This runs in UI when background thread finishes
        @Override
        protected void onPostExecute(Integer result) {
            // A task replaced by a newer one leaves the overlay to it.
            if (updateTask != null && updateTask != this) return;
            // Reached when this task is still current or updateTask was already cleared to null,
            // as the finishing worker does.
            findViewById(progressBarId).setVisibility(View.INVISIBLE);
            findViewById(bgImageId).setVisibility(View.INVISIBLE);
            if (showStatusText) findViewById(bgTextId).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Set on the main thread by the update button and cleared by the worker that owns it; onResume
     * and updateProgress read it to tell whether a flash is in progress.
     */
    public UpdateTask updateTask;
    /** Held by a flash worker while it works, so a replaced worker ends before the next starts. */
    public final ReentrantLock flashLock = new ReentrantLock();

    /**
     * Overlay view ids, set in onCreate before any UpdateTask can look them up.
     */
    public int progressBarId;
    public int bgImageId;
    public int bgTextId;

    /**
     * Created during construction, before onCreate runs; checkPermissions swaps its callback
     * before each launch.
     */
    public ResultSubscriber<String, Boolean> permissionRequester =
        new ResultSubscriber<>(this, new ActivityResultContracts.RequestPermission(), null);

    {
        // Instance initializer; runs together with the field initializers when the activity is
        // constructed.
        new ResultCollector<>(this, new ActivityResultContracts.StartActivityForResult(), null);
    }

    /**
     * Registered in onCreate for the detach action only. The connection is closed on detach;
     * reopening is left to onResume, which opens a port whenever SerialConnection reports no
     * connection.
     */
    public BroadcastReceiver mUsbDetachReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.log("MainActivity", "BBBBBBBBBBBBBBBBBBBBBBBBB  detached" + action);
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                Logger.log("MainActivity", "mUsbDetachReceiver  detach");
                appendOutput(getString(R.string.txtMsgUsbDetachCable));
                SerialConnection.instance.close();
            }
        }
    };

    public int permissionAttempts = 0;
    public int permissionState = 0;

    /**
     * Appends one line at the end of the output box. It touches a view, so callers must be on the
     * main thread, as the handler, the receiver and onNewIntent are.
     */
    public void appendOutput(String appendMessage) {
        Editable etext = outputEditText.getText();
        int cursor = etext.length();
        etext.insert(cursor, appendMessage + "\n");
    }

    /**
     * Walks the storage permissions in order and records progress in permissionState: 0 while read
     * access is being requested, 1 while write access is being requested, 3 when both are granted.
     * Each request returns early and hands the result to a listener, and onResume does nothing
     * until the state reaches 3.
     */
    public void checkPermissions() {
        permissionAttempts++;
        // Give up after too many refused requests.
        if (permissionAttempts > 5) {
            Logger.log("MainActivity", "You need to allow permission.");
            finishAffinity();
            System.exit(0);
        }
        permissionState = 0;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            permissionRequester.callback = new ReadPermissionListener(this);
            permissionRequester.launcher.launch(Manifest.permission.READ_EXTERNAL_STORAGE, null);
            return;
        }
        permissionState = 1;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            permissionRequester.callback = new WritePermissionListener(this);
            permissionRequester.launcher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE, null);
            return;
        }
        permissionState = 3;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        context = this;

        messageHandler = new MessageHandler(this);

        progressBarId = R.id.pbMainAct;
        bgImageId = R.id.ivMainActPgBg;
        bgTextId = R.id.tvMainActPgBgText;

        // getDefaultDisplay and getSize are deprecated, hence the suppression on onCreate.
        WindowManager windowManager = getWindowManager();
        int sdkVersion = Build.VERSION.SDK_INT;
        Point outPoint = new Point();
        windowManager.getDefaultDisplay().getSize(outPoint);
        screenWidth = outPoint.x;
        screenHeight = outPoint.y;
        Logger.log("MainActivity", "disp w?" + screenWidth);
        Logger.log("MainActivity", "disp h?" + screenHeight);

        // Both singletons keep this activity as context and a listener. Only "printout" messages
        // reach the output box, posted to the main thread because they can come from the worker
        // thread; other types are ignored and 0 is returned.
        SerialConnection serialConnection = SerialConnection.instance;
        serialConnection.context = this;
        serialConnection.handler = new SerialConnection.MessageListener() {
            @Override
            public int onMessage(String type, String text, int usrCmd, byte[] data) {
                if (type.equals("printout"))
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Editable etext = outputEditText.getText();
                            int cursor = etext.length();
                            etext.insert(cursor, text + "\n");
                        }
                    });
                return 0;
            }
        };

        outputEditText = findViewById(R.id.ettextActMainOutput);

        // The version shown is the fixed string here.
        TextView tv = findViewById(R.id.tvActMainAppVersion);
        String appVersion = "1.0.0";
        tv.setText(appVersion);

        ProgrammerProtocol.ProgressListener messageHandlerProto = new ProgrammerProtocol.ProgressListener() {
            @Override
            public int onMessage(String type, String text, int usrCmd, byte[] data) {
                if (type.equals("printout"))
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Editable etext = outputEditText.getText();
                            int cursor = etext.length();
                            etext.insert(cursor, text + "\n");
                        }
                    });
                return 0;
            }
        };

        ProgrammerProtocol protocol = ProgrammerProtocol.instance;
        protocol.context = this;
        // Supported chips, matched by the product id the bootloader reports
        ProgrammerProtocol.ChipInfo[] chips = protocol.chips = new ProgrammerProtocol.ChipInfo[10];
        // The lookup in onResume takes the first entry whose id matches, and that entry's index
        // becomes protocol.chipIndex, so reordering entries changes which index an id maps to.
        chips[0] = protocol.new ChipInfo((short) 1043, "STM32F40xxx/41xxx", 536883200, 537001984, 134217728,
                135266304, 1, ProgrammerProtocol.f40xLayout, 536854528, 536854543, 536805376, 536836096, 0);
        chips[1] = protocol.new ChipInfo((short) 1049, "STM32F42xxx/43xxx", 536883200, 537067520, 134217728,
                136314880, 1, ProgrammerProtocol.f42xLayout, 536788992, 536854543, 536805376, 536836096, 0);
        chips[2] = protocol.new ChipInfo((short) 1059, "STM32F401xB(C)", 536883200, 536936448, 134217728,
                134479872, 1, ProgrammerProtocol.f40xLayout, 536854528, 536854543, 536805376, 536836096, 0);
        chips[3] = protocol.new ChipInfo((short) 1075, "STM32F401xD(E)", 536883200, 536969216, 134217728,
                134742016, 1, ProgrammerProtocol.f40xLayout, 536854528, 536854543, 536805376, 536836096, 0);
        chips[4] = protocol.new ChipInfo((short) 1112, "STM32F410xx", 536883200, 536903680, 134217728,
                134348800, 1, ProgrammerProtocol.f40xLayout, 536854528, 536854543, 536805376, 536836096, 0);
        chips[5] = protocol.new ChipInfo((short) 1073, "STM32F411xx", 536883200, 537001984, 134217728,
                134742016, 1, ProgrammerProtocol.f40xLayout, 536854528, 536854543, 536805376, 536836096, 0);
        chips[6] = protocol.new ChipInfo((short) 1089, "STM32F412xx", 536883200, 537133056, 134217728,
                135266304, 1, ProgrammerProtocol.f40xLayout, 536854528, 536854543, 536805376, 536836096, 0);
        chips[7] = protocol.new ChipInfo((short) 0, "unknown", 0, 0, 0, 0, 0, ProgrammerProtocol.f40xLayout,
                0, 0, 0, 0, 0);
        chips[8] = protocol.new ChipInfo((short) 0, "unknown", 0, 0, 0, 0, 0, ProgrammerProtocol.f40xLayout,
                0, 0, 0, 0, 0);
        chips[9] = protocol.new ChipInfo((short) 0, "unknown", 0, 0, 0, 0, 0, ProgrammerProtocol.f40xLayout,
                0, 0, 0, 0, 0);
        // Set after the table is filled; onResume prints the handshake result through this
        // listener.
        protocol.listener = messageHandlerProto;

        IntentFilter detachedFilter =
            new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // Unregistered in onDestroy, so the receiver lives as long as the activity.
        registerReceiver(mUsbDetachReceiver, detachedFilter);

        outputEditText.setText("");
        filePopup = null;
        Button btn = findViewById(R.id.btnActMainSelectFile);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses any popup from an earlier tap before building a new one, so only one
                // list is shown at a time.
                if (filePopup != null) {
                    PopupWindow pWin = filePopup.window;
                    if (pWin != null) {
                        pWin.dismiss();
                        filePopup.window = null;
                    }
                    filePopup = null;
                }
                fileItems = new ArrayList<ListItem>();
                // Lists the public Downloads folder, creating it when it is missing. listFiles
                // returns null on an I/O error, which leaves only the two header rows.
                String savepath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
                String filterStr[] = {".bin", ".hex"};
                ArrayList<String> dirLi = new ArrayList<String>();
                File d = new File(savepath);
                if (!d.isDirectory()) {
                    d.mkdirs();
                }
                File[] list = d.listFiles();
                if (list != null) for (File f : list) {
                    if (!f.isFile()) {
                        continue;
                    } else {
                        boolean isAllowFile = false;
                        // Only regular files whose name ends with .bin or .hex are kept; the match
                        // is case-sensitive, so "A.BIN" is skipped.
                        for (int ii = 0; ii < filterStr.length; ii++) {
                            if (f.getName().endsWith(filterStr[ii])) {
                                isAllowFile = true;
                            }
                            if (isAllowFile) {
                                dirLi.add(f.getName());
                                break;
                            }
                        }
                    }
                }
                // String.compareTo orders by UTF-16 code unit, so "Z.bin" comes before "a.bin".
                Collections.sort(dirLi, new Comparator<String>() {
                    @Override
                    public int compare(String o1, String o2) {
                        return o1.compareTo(o2);
                    }
                });
                // The two header rows come first; picking either clears the selection rather than
                // choosing a file.
                fileItems.add(new ListItem(">> " + getString(R.string.txtSelFile), false));
                fileItems.add(new ListItem(getString(R.string.txtReturn), false));
                for (int i = 0; i < dirLi.size(); i++) {
                    fileItems.add(new ListItem(dirLi.get(i), false));
                }
                filePopup = new ItemPopup(fileItems);
                filePopup.selectionListener = new ItemPopup.SelectionListener() {
                    @Override
                    public void onItemSelected(String selectedItem) {
                        Logger.log("MainActivity", "item val ? " + selectedItem);
                        // Null, "-1", "none" and the two header texts all mean no file; anything
                        // else is taken as a file name inside Downloads.
                        if ((selectedItem == null) || ("-1".equals(selectedItem)) || ("none".equals(selectedItem))
                                || (selectedItem.equals(">> " + getString(R.string.txtSelFile)))
                                || (selectedItem.equals(getString(R.string.txtReturn)))
                        ) {
                            selectedFile = "";
                            ((EditText) findViewById(R.id.ettextActMainSelFile)).setText("");
                        } else {
                            selectedFile = selectedItem;
                            ((EditText) findViewById(R.id.ettextActMainSelFile)).setText(selectedFile);
                        }
                    }
                };
                // Empties fileItems once the popup closes; the next tap builds a fresh list.
                filePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        fileItems.clear();
                    }
                });
                // Build the file list popup and show it under the progress background view
                ItemPopup popup = filePopup;
                View anchor = findViewById(R.id.ivMainActPgBg);
                // For a 1080 by 1920 screen the popup is 540 wide and 1820 high.
                int popupWidth = screenWidth >> 1;
                int popupHeight = screenHeight - 100;
                View contentView = LayoutInflater.from(context).inflate(R.layout.popwin_1, null);
                // Focusable, with a transparent background and outside touches enabled, so a tap
                // outside closes it; the ItemPopup itself is the window's dismiss listener.
                popup.window = new PopupWindow(contentView, popupWidth, popupHeight, true);
                popup.window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                popup.window.setOutsideTouchable(true);
                popup.window.setOnDismissListener(popup);
                popup.recyclerView = contentView.findViewById(R.id.rv_function_wash_time);
                popup.recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
                ItemAdapter adapter = new ItemAdapter(popup.items);
                popup.adapter = adapter;
                adapter.listener = popup;
                popup.recyclerView.setAdapter(adapter);
                // From Android N the list drops down below the overlay image view; older versions
                // place it at the top-left of the window.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    popup.window.showAsDropDown(anchor, 0, 0);
                } else {
                    popup.window.showAtLocation(anchor, Gravity.TOP | Gravity.LEFT, 0, 0);
                }
            }
        });
        btn = findViewById(R.id.btnActMainUpdate);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { // read the file
                // Null means nothing was ever picked and "" means the pick was cleared; both show
                // the same toast and start nothing.
                if (selectedFile == null) {
                    String info = getString(R.string.txtMsgSelFile);
                    if ((context != null) && (info != null)) {
                        if (toast != null) {
                            toast.cancel();
                            toast = null;
                        }
                        toast = Toast.makeText(context.getApplicationContext(), info, Toast.LENGTH_SHORT);
                        toast.show();
                    }
                    return;
                }
                if (selectedFile.equals("")) {
                    String info = getString(R.string.txtMsgSelFile);
                    if ((context != null) && (info != null)) {
                        if (toast != null) {
                            toast.cancel();
                            toast = null;
                        }
                        toast = Toast.makeText(context.getApplicationContext(), info, Toast.LENGTH_SHORT);
                        toast.show();
                    }
                    return;
                }
                // A previous task is told to stop. Its worker ends before its next frame, and the
                // new task's worker waits for it and keeps the overlay.
                if (updateTask != null) {
                    updateTask.running = false;
                    updateTask = null;
                }
                // The new task shows the overlay with status text. lastProgress starts as "", so
                // the "0" below is not filtered out as unchanged.
                updateTask = new UpdateTask();
                updateTask.showStatusText = true;
                updateTask.lastProgress = "";
                updateTask.execute();
                updateProgress("0");
                // Captured so the worker can later tell whether updateTask still points at its own
                // task or a newer tap replaced it.
                final UpdateTask ownTask = updateTask;
                new Thread(new Runnable() {
                    @Override
                    @SuppressWarnings("resource")
                    public void run() {
                        boolean slotOk = false;
                        String dispMsg = "";

                        // The file is looked up again in Downloads by name. If it is gone since it
                        // was picked, the worker waits 200 ms and ends its task, which hides the
                        // overlay.
                        File sfile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString()
                            + "/" + selectedFile);
                        if (!sfile.exists()) {
                            try {
                                Thread.sleep(200);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            UpdateTask task = updateTask;
                            if (task == ownTask) {
                                task.running = false;
                                updateTask = null;
                            }
                            return;
                        }
                        // Waits until any earlier worker has left its locked section, so two
                        // workers never write frames at the same time; the return inside the try
                        // still releases the lock in finally.
                        flashLock.lock();
                        try {
                            // A task replaced while this worker waited for the lock quits without
                            // touching the chip or updateTask.
                            if (!ownTask.running) return;
                            // Pad the image to a multiple of 4 bytes
                            int programSizeInBytes = ((int) sfile.length() + (4 - 1)) & ~(4 - 1);
                            byte[] programData = new byte[programSizeInBytes];
                            FileInputStream fis = new FileInputStream(sfile);
                            fis.read(programData, 0, (int) sfile.length());
                            fis.close();
                            // With 200-byte frames, 1004 bytes give 5 full frames (1000 bytes) and
                            // a remainder frame of 4 bytes.
                            int estChunkCount = programSizeInBytes / 200;
                            int reminChunk = programSizeInBytes - (estChunkCount * 200);
                            ProgrammerProtocol protocol = ProgrammerProtocol.instance;
                            int chipIndex = protocol.chipIndex;
                            int flashStart;
                            // chipIndex stays -1 until onResume's handshake matches a chip id.
                            // Then flashStart is -1, the whole transfer block below is skipped,
                            // and progress stops at 10.
                            if (chipIndex < 0) {
                                flashStart = -1;
                            } else {
                                flashStart = protocol.chips[chipIndex].flashStart;
                            }
                            int writeAddress = flashStart; // program entry
                            int eraseResult = 0;
                            slotOk = true;
                            updateProgress("10");
                            if (flashStart > 0) {
                                // The result is checked only for a negative value. A failure marks
                                // slotOk false, so the frame loop does not run.
                                eraseResult = protocol.sendLength(4);
                                if (eraseResult < 0) {
                                    slotOk = false;
                                    dispMsg = getString(R.string.txtMsgUpdateFile0);
                                    messageHandler.sendMessage(messageHandler.obtainMessage(1000, dispMsg));
                                }
                                updateProgress("20");
                                int index = 0, bytesCanBeSend = 0, p = 0;
                                // Frames cover progress 20 to 100. With 5 frames the step is 16,
                                // so after frames p = 0..4 the shown values are 20, 36, 52, 68 and
                                // 84, then 100 at the end.
                                float progressStep = 80.0f / estChunkCount;
                                for (p = 0; slotOk && p < estChunkCount; p++) {
                                    // Each frame sends 200 bytes of programData from index to
                                    // writeAddress; a result of 0 or less stops the loop with the
                                    // frame error message.
                                    bytesCanBeSend = protocol.writeFrame(writeAddress, programData, index, 200);
                                    // A worker whose task was replaced ends before the next frame.
                                    if (!ownTask.running) return;
                                    if (bytesCanBeSend > 0) {
                                        slotOk = true;
                                        updateProgress(String.valueOf((int) (p * progressStep) + 20));
                                    } else {
                                        slotOk = false;
                                        dispMsg = getString(R.string.txtMsgUpdateFile1);
                                        messageHandler.sendMessage(messageHandler.obtainMessage(1000, dispMsg));
                                        break;
                                    }
                                    // Address and buffer offset advance together, so byte i of the
                                    // image always goes to flashStart + i.
                                    writeAddress += 200;
                                    index += 200;
                                }
                                if (slotOk) {
                                    // The remainder frame goes to the address after the last full
                                    // frame; for 1004 bytes that is flashStart + 1000 with 4
                                    // bytes.
                                    if (reminChunk > 0) {
                                        bytesCanBeSend = protocol.writeFrame(writeAddress, programData, index, reminChunk);
                                        if (bytesCanBeSend > 0) {
                                            slotOk = true;
                                        } else {
                                            slotOk = false;
                                            dispMsg = getString(R.string.txtMsgUpdateFile2);
                                            messageHandler.sendMessage(messageHandler.obtainMessage(1000, dispMsg));
                                        }
                                    }
                                    if (slotOk) {
                                        dispMsg = getString(R.string.txtMsgUpdateOk0);
                                        messageHandler.sendMessage(messageHandler.obtainMessage(1000, dispMsg));
                                    }
                                }
                                // 100 is shown after success and failure alike; the posted
                                // messages say which one happened.
                                updateProgress("100");
                            }
                        } catch (Exception e) {
                            // File read errors and any exception from the protocol calls land here
                            // and post the general failure message.
                            dispMsg = getString(R.string.txtMsgUpdateFile3);
                            messageHandler.sendMessage(messageHandler.obtainMessage(1000, dispMsg));
                            e.printStackTrace();
                        } finally {
                            flashLock.unlock();
                        }
                        try {
                            Thread.sleep(200);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // After a 200 ms pause the worker ends its task only if it is still the
                        // current one. Clearing running lets doInBackground return, and clearing
                        // updateTask lets onPostExecute hide the overlay.
                        UpdateTask task = updateTask;
                        if (task == ownTask) {
                            task.running = false;
                            updateTask = null;
                        }
                    }
                }).start();
            }
        });

        // LOLLIPOP_MR1 is API 22, so from Android 6.0 the storage permissions are requested at run
        // time. Older versions grant them at install, and the state goes straight to 99, which
        // passes the check in onResume.
        if (sdkVersion > Build.VERSION_CODES.LOLLIPOP_MR1) checkPermissions();
        else permissionState = 99;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Nothing is opened until checkPermissions has set the state to 3, or 99 on older
        // versions.
        if (3 > permissionState) return;
        SerialConnection serial = SerialConnection.instance;
        if (!serial.isConnected()) {
            UsbSerialPort currentPort = serial.port;
            // A port that is still open but not reported as connected is left as it is, and only a
            // message is printed.
            if (currentPort != null && currentPort.isOpen()) {
                serial.handler.onMessage("printout", serial.context.getString(R.string.txtMsgUsbAlreadyConn), 0, null);
            } else {
                UsbManager usbManager = (UsbManager) serial.context.getSystemService(Context.USB_SERVICE);
                // Only the first driver found and its first port are used.
                List<UsbSerialDriver> drivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager);
                if (drivers.isEmpty()) {
                    Logger.log("CtrlComm", " not avail usb drv .....");
                    serial.handler.onMessage("printout", serial.context.getString(R.string.txtMsgUsbNotCable), 0, null);
                } else {
                    UsbSerialDriver driver = drivers.get(0);
                    // openDevice returns null when the device cannot be opened, for example
                    // without USB permission; that case gets the null-connection message.
                    UsbDeviceConnection connection = usbManager.openDevice(driver.getDevice());
                    if (connection != null) {
                        serial.port = driver.getPorts().get(0);
                        try {
                            serial.port.open(connection);
                            // 115200 baud, 8 data bits, 1 stop bit, even parity
                            serial.port.setParameters(115200, 8, 1, 2);
                            // The read endpoint's maximum packet size is stored in
                            // SerialConnection and printed.
                            serial.readPacketSize = serial.port.getReadEndpoint().getMaxPacketSize();
                            Logger.log("CtrlComm", " read buff sz ? " + serial.readPacketSize);
                            serial.handler.onMessage("printout",
                                    serial.context.getString(R.string.txtMsgUsbRxMaxsize) + ":" + serial.readPacketSize, 0, null);
                        } catch (Exception e) {
                            // Any failure while opening or configuring closes the port again and
                            // prints the connect-failure message.
                            serial.close();
                            Logger.log("CtrlComm", "usb + connect ");
                            serial.handler.onMessage("printout", serial.context.getString(R.string.txtMsgUsbConnFail), 0, null);
                            e.printStackTrace();
                        }
                    } else {
                        Logger.log("CtrlComm", " not conn usb drv .....");
                        serial.handler.onMessage("printout", serial.context.getString(R.string.txtMsgUsbConnNull), 0, null);
                    }
                }
            }
        }

        // While a flash runs, its worker keeps the port and the chip: a sync would break in.
        if (updateTask != null) return;
        // A flash in progress owns the port and the chip, so no handshake runs until its worker
        // clears updateTask.
        ProgrammerProtocol protocol = ProgrammerProtocol.instance;
        // Reset on each resume outside a flash, so an update cannot use a chip from an earlier
        // session until the sync below succeeds again.
        protocol.chipIndex = -1;
        // The handshake runs on the main thread, and each of its reads can wait out its timeout,
        // so a silent device delays the resume by up to three timeouts.
        if (serial.isConnected()) {
            byte[] txBuff = new byte[32];
            byte[] rxBuff = new byte[32];
            // Bootloader sync byte; 121 is the acknowledge reply
            txBuff[0] = 127;
            serial.write(txBuff, 1);
            String initMsg = null;
            // Only a reply other than 121 or 31 fails here. 31 (refused) comes from a bootloader
            // that is synced already, as on a later resume. If the read times out or returns
            // nothing, the code goes on to send the commands.
            if (serial.read(rxBuff, 1, 1000) > 0 && rxBuff[0] != 121 && rxBuff[0] != 31) {
                // The suffix names the failing step: -2 for the sync reply, -3 for the first
                // command, -4 for the second, and -100 when no table entry matches.
                initMsg = protocol.context.getString(R.string.txtMsgInitFail0) + "-2";
            } else {
                // A first-command read that returns nothing leaves initMsg null, so the id request
                // still runs.
                protocol.sendCommand((byte) 1);
                if (serial.read(rxBuff, 5, 1000) > 0) {
                    if (rxBuff[0] != 121) {
                        initMsg = protocol.context.getString(R.string.txtMsgInitFail0) + "-3";
                    } else {
                        // Byte 1 of the reply is kept as the boot version and printed.
                        protocol.bootVersion = rxBuff[1];
                        protocol.listener.onMessage("printout", "boot ver." + protocol.bootVersion, 0, null);
                    }
                }
                if (initMsg == null) {
                    protocol.chipIndex = -1;
                    protocol.sendCommand((byte) 2);
                    if (serial.read(rxBuff, 5, 1000) > 0) {
                        if (rxBuff[0] != 121) {
                            initMsg = protocol.context.getString(R.string.txtMsgInitFail0) + "-4";
                        } else {
                            // The id is big-endian in bytes 2 and 3: bytes 4 and 19 give 4 << 8 |
                            // 19 = 1043, which matches chips[0].
                            short chipId = (short) ((rxBuff[2] << 8 | rxBuff[3]) & 0xffff);
                            for (int i = 0; i < protocol.chips.length; i++) {
                                if (protocol.chips[i].id == chipId) {
                                    protocol.chipIndex = i;
                                    break;
                                }
                            }
                        }
                    }
                    if (initMsg == null) {
                        // An id reply that never arrived leaves chipIndex at -1 and ends here with
                        // the -100 message.
                        if (protocol.chipIndex >= 0) {
                            initMsg = protocol.context.getString(R.string.txtMsgInitOk0);
                        } else {
                            initMsg = protocol.context.getString(R.string.txtMsgInitFail0) + "-100";
                        }
                    }
                }
            }
            // initMsg is always set by this point, so each handshake prints exactly one status
            // line.
            protocol.listener.onMessage("printout", initMsg, 0, null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate; closing the serial connection as well keeps the
        // port from staying open after the activity is gone.
        unregisterReceiver(mUsbDetachReceiver);
        SerialConnection.instance.close();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only announces the device; the port is opened in onResume, which Android calls after
        // onNewIntent.
        if (intent != null && UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
            appendOutput(getString(R.string.txtMsgUsbAttachCable));
        }
    }

    /**
     * Shows the given progress text on the running update task, if it changed.
     **/
    public void updateProgress(String progress) {
        // Reads the field once, because the worker thread calls this while the main thread may
        // replace or clear updateTask.
        UpdateTask task = updateTask;
        if (task == null) return;
        if (!task.showStatusText) return;
        if (task.lastProgress.equals(progress)) return;
        // A value equal to lastProgress is not posted again. During a flash this runs on the
        // worker thread, so the text change is posted to the main thread.
        runOnUiThread(new SetTextRunnable(task, progress));
    }

}
