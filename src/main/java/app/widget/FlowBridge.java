package app.widget;

/**
 * Forwards each value to the subscriber's callback, read at delivery time. A null callback drops
 * the value.
 */
public final class FlowBridge implements a.a.e.b_2 {
    public final ResultSubscriber owner;

    @Override
    public final void a(Object o) {
        ResultSubscriber.ResultConsumer callback = owner.callback;
        if (callback != null) {
            callback.onResult(o);
        }
    }

    public FlowBridge(ResultSubscriber owner) {
        this.owner = owner;
    }
}
