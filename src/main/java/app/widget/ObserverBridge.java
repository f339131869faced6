/*
 * Passes each activity result to the owning ResultCollector's listener, read fresh on every
 * delivery, and drops it when the listener is null.
 */
package app.widget;

import androidx.activity.result.ActivityResultCallback;

public final class ObserverBridge implements ActivityResultCallback {
    public final ResultCollector owner;

    @Override
    public final void onActivityResult(Object o) {
        ResultCollector.ResultListener listener = owner.listener;
        if (listener != null) {
            listener.onResult(o);
        }
    }

    public ObserverBridge(ResultCollector owner) {
        this.owner = owner;
    }
}
