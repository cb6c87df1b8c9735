// Plain stand-in for GeckoView's GeckoResult (not the engine): a one-shot value or exception whose
// callbacks run on the main looper (right away when already on it).
package org.mozilla.geckoview;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class GeckoResult<T> {
    public interface Consumer<T> {
        void accept(T t);
    }

    private boolean done;
    private T value;
    private Throwable exception;
    private final List<Runnable> waiting = new ArrayList<>();

    public GeckoResult() {
    }

    public static <U> GeckoResult<U> fromValue(final U value) {
        final GeckoResult<U> result = new GeckoResult<>();
        result.complete(value);
        return result;
    }

    public void complete(final T value) {
        finish(value, null);
    }

    public void completeExceptionally(final Throwable exception) {
        finish(null, exception);
    }

    private void finish(final T value, final Throwable exception) {
        final List<Runnable> run;
        synchronized (this) {
            if (done) throw new IllegalStateException("result is already complete");
            done = true;
            this.value = value;
            this.exception = exception;
            run = new ArrayList<>(waiting);
            waiting.clear();
        }
        for (final Runnable r : run) dispatch(r);
    }

    /** Calls onValue or onException once this result completes; answers when that call has run. */
    public GeckoResult<Void> accept(final Consumer<T> onValue, final Consumer<Throwable> onException) {
        final GeckoResult<Void> next = new GeckoResult<>();
        final Runnable deliver = () -> {
            if (exception == null) {
                if (onValue != null) onValue.accept(value);
            } else if (onException != null) {
                onException.accept(exception);
            }
            next.complete(null);
        };
        synchronized (this) {
            if (!done) {
                waiting.add(deliver);
                return next;
            }
        }
        dispatch(deliver);
        return next;
    }

    /**
     * This stub always delivers callbacks on the main looper and runs them at once when already on
     * it. GeckoView's GeckoResult instead dispatches to the looper of the thread that created the
     * result.
     */
    private static void dispatch(final Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else new Handler(Looper.getMainLooper()).post(r);
    }
}
