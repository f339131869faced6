/*
 * Checks MainActivity's first screen and the order in which it asks for storage permissions, under
 * Robolectric. Read access is asked first and asked again after a refusal, and write access is
 * asked only once read is granted. The USB setup, seen through the output field, runs on resume
 * only after both are granted. Dialogs are answered through Start.answer.
 */
package com.evdaria.mflasher;

import android.Manifest;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.ui.ReadPermissionListener;
import app.ui.WritePermissionListener;
import app.usb.SerialConnection;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    @After
    public void closePort() {
        // Closes the static serial port so that a connection cannot outlive this test.
        SerialConnection.instance.close();
    }

    @Test
    public void screenOpensWithVersionButtonsAndHiddenOverlay() {
        // setup() takes the activity through create, start and resume but answers no dialog,
        // unlike Start.launch, so the screen is seen with permissions still pending.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("1.0.0", ((TextView) activity.findViewById(R.id.tvActMainAppVersion)).getText().toString());
        assertEquals("Select file", ((Button) activity.findViewById(R.id.btnActMainSelectFile)).getText().toString());
        assertEquals("Update", ((Button) activity.findViewById(R.id.btnActMainUpdate)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ettextActMainSelFile).getVisibility());
        assertEquals("", activity.outputEditText.getText().toString());
        // The overlay image, progress bar and progress text all start hidden; FlashTest shows them
        // only while an update runs.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.ivMainActPgBg).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.pbMainAct).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.tvMainActPgBgText).getVisibility());
    }

    @Test
    public void readThenWriteIsAskedAndUsbSetupWaitsForBoth() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(activity.permissionRequester.callback instanceof ReadPermissionListener);

        // A refusal re-runs the check, which asks again.
        Start.answer(activity, false);
        // Two attempts after one refusal: the first request and the repeat that the refusal
        // triggered.
        assertEquals(2, activity.permissionAttempts);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        Start.answer(activity, true);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(activity.permissionRequester.callback instanceof WritePermissionListener);
        // A resume while the write dialog is still unanswered is expected to print nothing, so no
        // USB setup runs yet.
        controller.pause().resume();
        assertEquals("", Start.output(activity));

        Start.answer(activity, true);
        assertEquals(3, activity.permissionState);
        controller.pause().resume();
        // Once both permissions are granted, a resume reaches the USB setup, which reports no
        // device because no chip is attached.
        assertEquals("No USB serial device found\n", Start.output(activity));
    }
}
