/*
 * Registers a contract with hub, keeps the launcher that starts the request, and sends results
 * through FlowBridge to the current callback.
 */
package app.widget;

import androidx.activity.result.ActivityResultCaller;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;

public class ResultSubscriber<Input, Result> {
    public ResultConsumer<Result> callback;
    /**
     * Calling launch on it starts the request; its result later comes back through FlowBridge.
     */
    public final ActivityResultLauncher<Input> launcher;

    public interface ResultConsumer<O> {
        void onResult(O result);
    }

    /**
     * Keeps what hub.registerForActivityResult returns. Setting callback to null later silences
     * further results.
     */
    public ResultSubscriber(ActivityResultCaller hub, ActivityResultContract<Input, Result> key, ResultConsumer<Result> callback) {
        this.callback = callback;
        // AndroidX requires this registration before hub's lifecycle reaches STARTED, so a
        // ResultSubscriber must be built during setup.
        this.launcher = hub.registerForActivityResult(key, new FlowBridge(this));
    }
}
