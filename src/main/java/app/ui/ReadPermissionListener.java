/*
 * Takes a Boolean permission result passed on by ResultSubscriber, logs it and makes MainActivity
 * check permissions again, whether or not permission was granted.
 */
package app.ui;

import app.protocol.Logger;
import app.widget.ResultSubscriber;

import com.evdaria.mflasher.MainActivity;

public final class ReadPermissionListener implements ResultSubscriber.ResultConsumer<Boolean> {
    public final MainActivity activity;

    @Override
    public final void onResult(Boolean granted) {
        Logger.log("MainActivity", "hello perm read external~~~" + granted);
        activity.checkPermissions();
    }

    public ReadPermissionListener(MainActivity activity) {
        this.activity = activity;
    }
}
