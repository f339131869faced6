/*
 * Passes each activity result to the owning ResultSubscriber's callback, read fresh on every
 * delivery so a replacement callback gets later results.
 */
package app.widget;

import androidx.activity.result.ActivityResultCallback;

public final class FlowBridge implements ActivityResultCallback {
    public final ResultSubscriber owner;

    @Override
    public final void onActivityResult(Object o) {
        ResultSubscriber.ResultConsumer callback = owner.callback;
        if (callback != null) {
            callback.onResult(o);
        }
    }

    public FlowBridge(ResultSubscriber owner) {
        this.owner = owner;
    }
}
