package app.ui;

import app.protocol.Logger;
import app.widget.ResultSubscriber;

import com.evdaria.mflasher.MainActivity;

import java.util.Objects;

/**
 * Logs the boolean result and re-runs the activity's permission check, whether or not the
 * permission was granted.
 */
public final class ReadPermissionListener implements ResultSubscriber.ResultConsumer {
    public final MainActivity activity;

    @Override
    public final void onResult(Object o) {
        MainActivity act = this.activity;
        Boolean granted = (Boolean) o;
        Objects.requireNonNull(act);
        Logger.log("MainActivity", "hello perm read external~~~" + granted);
        act.checkPermissions();
    }

    public ReadPermissionListener(MainActivity activity) {
        this.activity = activity;
    }
}
