/*
 * Shared entry points for the other tests, plus start(), which can be run on its own. launch()
 * answers two dialogs in turn, because the app asks for read and then write access, and then
 * pauses and resumes the activity. answer() feeds a grant or refusal back through the
 * activity-result path. output() runs pending main-looper work before reading the field.
 */
package com.evdaria.mflasher;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.evdaria.mflasher.standin.Stm32Chip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its host, Robolectric, does: MainActivity through onCreate and onResume, with
 * the stand-in chip on the cable and the storage permissions granted at their dialogs. Run with
 * mvn -q test -Dtest=Start; it prints the lines that the output field shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        // The chip is attached before launch so the USB setup at resume finds a device.
        Stm32Chip.attach();
        System.out.println("--- output field ---\n" + output(launch().get()));
    }

    /** Creates and resumes MainActivity, answering both permission dialogs with Allow. */
    public static ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Each call answers whichever request is open at that moment; the second request exists
        // only because granting read makes the app ask for write.
        answer(controller.get(), true);
        answer(controller.get(), true);
        // The dialog has closed: the activity resumes.
        return controller.pause().resume();
    }

    /** Answers the open permission dialog as Android hands the answer back to the activity. */
    public static void answer(Activity activity, boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (allow) {
            // The grant is recorded on the shadow application so later permission checks see it; a
            // refusal stores nothing.
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        // The results array holds one entry, which fits the single-permission requests that
        // ScreenTest shows the app making.
        Intent data = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[] {allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // Android's Activity treats a result whose who string starts with this prefix as a
        // permission answer and passes it to onRequestPermissionsResult.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                Activity.RESULT_OK, data);
    }

    public static String output(MainActivity activity) {
        // Runs queued main-looper messages first, so lines posted from other threads are already
        // in the field.
        shadowOf(activity.getMainLooper()).idle();
        return activity.outputEditText.getText().toString();
    }
}
