package app.ui;

import app.protocol.Logger;
import app.widget.ResultSubscriber;

import com.evdaria.mflasher.MainActivity;

import java.util.Objects;

/**
 * Logs the boolean result and re-runs the activity's permission check, whether or not the
 * permission was granted.
 */
public final class WritePermissionListener implements ResultSubscriber.ResultConsumer {
    public final MainActivity activity;

    @Override
    public final void onResult(Object o) {
        MainActivity act = activity;
        Boolean granted = (Boolean) o;
        Objects.requireNonNull(act);
        Logger.log("MainActivity", "hello perm write external~~~" + granted);
        act.checkPermissions();
    }

    public WritePermissionListener(MainActivity activity) {
        this.activity = activity;
    }
}
