/*
 * Registers a contract with hub and sends results through ObserverBridge to listener. The launcher
 * returned by registration is not kept, so this class cannot start the request itself.
 */
package app.widget;

import androidx.activity.result.ActivityResultCaller;
import androidx.activity.result.contract.ActivityResultContract;

public class ResultCollector<Input, Result> {
    public ResultListener<Result> listener;

    public interface ResultListener<O> {
        void onResult(O result);
    }

    public ResultCollector(ActivityResultCaller hub, ActivityResultContract<Input, Result> key, ResultListener<Result> listener) {
        this.listener = listener;
        hub.registerForActivityResult(key, new ObserverBridge(this));
    }
}
