package com.evdaria.mflasher;

import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.usb.SerialConnection;
import app.widget.ListItem;

import com.evdaria.mflasher.standin.Stm32Chip;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FlashTest {
    @After
    public void closePort() {
        // SerialConnection.instance is static, so an open port would otherwise carry into the next
        // test; @After runs even when the test fails.
        SerialConnection.instance.close();
    }

    private static void download(String name, byte[] data) throws IOException {
        // Downloads is the folder the popup lists, as the first test shows with these files.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
        // mkdirs creates the folder on first use so the stream can open, and does nothing when the
        // folder exists.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    /** Opens the file list and taps the row with the given text, as a user would. */
    private static void choose(MainActivity activity, String row) {
        activity.findViewById(R.id.btnActMainSelectFile).performClick();
        RecyclerView list = activity.filePopup.recyclerView;
        // A RecyclerView that has never been laid out has no view holders, so
        // findViewHolderForAdapterPosition would return null without this fixed 480 by 800 layout.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Adapter position i is looked up in filePopup.items at the same index, so the loop
            // relies on both having one order; every row with matching text is tapped, and a
            // missing row taps nothing.
            if (activity.filePopup.items.get(i).text.equals(row)) {
                list.findViewHolderForAdapterPosition(i).itemView.performClick();
            }
        }
        // Moves the main looper's clock 450 ms ahead and runs what falls due, so work the tap
        // posts with a delay of up to that has run before the caller reads the screen.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(450));
    }

    private static String selected(MainActivity activity) {
        return ((EditText) activity.findViewById(R.id.ettextActMainSelFile)).getText().toString();
    }

    @Test
    public void popupListsSortedFirmwareFilesAndTheTapIsShown() throws IOException {
        download("a.bin", new byte[4]);
        download("B.hex", new byte[4]);
        download("c.txt", new byte[4]);
        // c.txt and the folder d.bin are both expected to be left out of the list below: the first
        // by its extension, the second because it is not a file.
        new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "d.bin").mkdirs();
        MainActivity activity = Start.launch().get();

        activity.findViewById(R.id.btnActMainSelectFile).performClick();
        assertTrue(activity.filePopup.window.isShowing());
        List<String> rows = new ArrayList<>();
        for (ListItem item : activity.filePopup.items) {
            rows.add(item.text);
        }
        // B.hex comes before a.bin because the sort is case-sensitive: 'B' is 0x42 and 'a' is
        // 0x61.
        assertEquals(Arrays.asList(">> Select a firmware file", "Return", "B.hex", "a.bin"), rows);

        choose(activity, "a.bin");
        assertEquals("a.bin", selected(activity));
        assertEquals(null, activity.filePopup.window);

        choose(activity, "Return");
        assertEquals("", selected(activity));

        choose(activity, "a.bin");
        // With a.bin selected, reopening the popup and dismissing it without a tap is expected to
        // empty the field as well.
        activity.findViewById(R.id.btnActMainSelectFile).performClick();
        activity.filePopup.window.dismiss();
        assertEquals("", selected(activity));
    }

    @Test
    public void updateWithoutAFileShowsAToastAndSendsNothing() {
        Stm32Chip chip = Stm32Chip.attach();
        MainActivity activity = Start.launch().get();

        activity.findViewById(R.id.btnActMainUpdate).performClick();

        // With no file chosen the tap ends at a toast: the overlay never shows and no erase
        // reaches the chip.
        assertEquals("Please select a firmware file first", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.ivMainActPgBg).getVisibility());
        assertTrue(chip.erasedSectors.isEmpty());
    }

    /** Taps Update and waits, as the screen does, until the overlay has hidden again. */
    private static String update(MainActivity activity) throws InterruptedException {
        // Cleared first so the returned text holds only this update's lines.
        activity.outputEditText.setText("");
        activity.findViewById(R.id.btnActMainUpdate).performClick();
        return finish(activity);
    }

    private static String finish(MainActivity activity) throws InterruptedException {
        // The overlay is expected to be up as soon as the click returns, before any main-looper
        // message has run.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ivMainActPgBg).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvMainActPgBgText).getVisibility());
        // Polls every 50 ms for at most 300 rounds, about 15 seconds, while the flash runs off the
        // main thread.
        for (int i = 0; i < 300 && activity.findViewById(R.id.ivMainActPgBg).getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(50);
            // Running the queued main-looper messages is how the worker's posts reach the views.
            shadowOf(activity.getMainLooper()).idle();
        }
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.pbMainAct).getVisibility());
        return Start.output(activity);
    }

    @Test
    public void chosenFileIsErasedAndWrittenInFramesFromTheFlashStart() throws Exception {
        // 1004 bytes fill only part of the 16 KB sector 0, yet the test expects sectors 0 to 3 to
        // be erased. The seeded Random gives the same bytes on every run.
        byte[] firmware = new byte[1004];
        new Random(7).nextBytes(firmware);
        download("fw.bin", firmware);
        Stm32Chip chip = Stm32Chip.attach();
        MainActivity activity = Start.launch().get();
        choose(activity, "fw.bin");

        assertEquals("Update OK\n", update(activity));

        assertEquals(Arrays.asList(0, 1, 2, 3), chip.erasedSectors);
        assertArrayEquals(firmware, Arrays.copyOf(chip.flash, 1004));
        // Byte 1004, the first past the file, keeps the 0xFF that Stm32Chip starts with, so
        // nothing is written past the file's end.
        assertEquals((byte) 0xFF, chip.flash[1004]);
        assertEquals("100", ((TextView) activity.findViewById(R.id.tvMainActPgBgText)).getText().toString());
    }

    /** Taps Update on a 60000-byte file and returns it once the worker is writing its frames. */
    private static byte[] flashing(MainActivity activity, Stm32Chip chip) throws Exception {
        // 60000 bytes fit in sectors 0 to 3 (4 × 16 KB = 65536). They need at least 235 frames of
        // at most 256 bytes (60000 / 256 = 234.4), which is long enough for a test to act
        // mid-flash.
        byte[] firmware = new byte[60000];
        new Random(9).nextBytes(firmware);
        download("fw.bin", firmware);
        choose(activity, "fw.bin");
        activity.findViewById(R.id.btnActMainUpdate).performClick();
        // Waits at most 5000 rounds of at least 1 ms for the first erase to reach the chip, and
        // returns the firmware either way.
        for (int i = 0; i < 5000 && chip.erasedSectors.isEmpty(); i++) {
            Thread.sleep(1);
        }
        return firmware;
    }

    @Test
    public void aSecondTapRestartsTheFlashAfterTheFirstWorkerStops() throws Exception {
        Stm32Chip chip = Stm32Chip.attach();
        MainActivity activity = Start.launch().get();
        byte[] firmware = flashing(activity, chip);

        // The second tap comes while the first flash is still running. The output is still
        // expected to be a single Update OK, and the chip is expected to hold the whole image.
        assertEquals("Update OK\n", update(activity));
        assertArrayEquals(firmware, Arrays.copyOf(chip.flash, 60000));
    }

    @Test
    public void aResumeDuringTheFlashLeavesItsFramesAlone() throws Exception {
        Stm32Chip chip = Stm32Chip.attach();
        ActivityController<MainActivity> controller = Start.launch();
        MainActivity activity = controller.get();
        byte[] firmware = flashing(activity, chip);
        activity.outputEditText.setText("");
        // With the port open, a resume otherwise re-identifies the chip, as UsbTest expects.
        // Mid-flash, only Update OK and an unbroken image are expected, so no bootloader command
        // may land between the frames.
        controller.pause().resume();

        assertEquals("Update OK\n", finish(activity));
        assertArrayEquals(firmware, Arrays.copyOf(chip.flash, 60000));
    }

    @Test
    public void unpluggedChipGivesTheEraseFailureLineAndNoFrames() throws Exception {
        download("fw.bin", new byte[400]);
        Stm32Chip chip = Stm32Chip.attach();
        MainActivity activity = Start.launch().get();
        choose(activity, "fw.bin");
        // The chip is unplugged after the file is chosen, so the failure comes at the first send,
        // and both the port error and the erase line are expected.
        chip.unplug();

        assertEquals("Send error, USB port closed\nUpdate failed: erase\n", update(activity));
    }
}
