package app.widget;

public class ResultCollector<Input, Result> {
    public ResultListener<Result> listener;

    public interface ResultListener<O> {
        void onResult(O result);
    }

    /**
     * The bridge reads listener on each call, so replacing listener later takes effect.
     */
    public ResultCollector(a.a.e.c hub, a.a.e.g.a_2<Input, Result> key, ResultListener<Result> listener) {
        this.listener = listener;
        hub.d(key, new ObserverBridge(this));
    }
}
