package app.widget;

public class ResultSubscriber<Input, Result> {
    public ResultConsumer<Result> callback;
    public final a.a.e.d<Input> subscription;

    public interface ResultConsumer<O> {
        void onResult(O result);
    }

    /**
     * Keeps what hub.d returns. Setting callback to null later silences further results.
     */
    public ResultSubscriber(a.a.e.c hub, a.a.e.g.a_2<Input, Result> key, ResultConsumer<Result> callback) {
        this.callback = callback;
        this.subscription = hub.d(key, new FlowBridge(this));
    }
}
