/*
 * Holds the outcome of an asynchronous operation that other code settles by calling complete,
 * completeExceptionally or cancel. The outcome lives in one atomic State reference that moves only
 * once, from the shared running marker to a terminal state. completeWith makes that move, wakes
 * threads blocked in get on the reference's monitor, and hands the state to CallbackWrapper. The
 * wrapper runs the single pair of success and error callbacks once, whichever of registration and
 * completion happens last. The get methods read the terminal state and turn it into a value or an
 * exception.
 */
package com.yandex.tv.services.common.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.yandex.tv.services.common.ServiceFuture;

import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Completable implementation of {@link com.yandex.tv.services.common.ServiceFuture}.
 */
public class CompletableServiceFuture<T> implements ServiceFuture<T> {

    public boolean complete(@Nullable final T result) {
        // The isDone check only skips needless work; the compare-and-set in completeWith decides
        // which of several concurrent completions wins, and every losing call returns false.
        if (!isDone()) {
            return completeWith(new State(STATE_COMPLETED, result));
        }
        return false;
    }

    public boolean completeExceptionally(@NonNull Throwable t) {
        if (!isDone()) {
            // A null throwable is replaced, so the error state always carries a Throwable for
            // ExecutionException and for the error callback.
            if (t == null) {
                t = new NullPointerException();
            }
            return completeWith(new State(STATE_ERROR, t));
        }
        return false;
    }

    @Override
    public boolean cancel(final boolean mayInterruptIfRunning) {
        if (!isDone()) {
            // The stored CancellationException is the one get rethrows as is and the error
            // callback receives.
            return completeWith(new State(STATE_CANCELED, new CancellationException()));
        }
        return false;
    }

    @Override
    public boolean isCancelled() {
        return state.get().code == STATE_CANCELED;
    }

    @Override
    public boolean isDone() {
        // The state is compared by identity with the shared runningState instance, and every
        // terminal State is a new object.
        return state.get() != runningState;
    }

    @Nullable
    @Override
    public T get() throws InterruptedException, ExecutionException {
        if (!isDone()) {
            // The check is repeated under the monitor that completeWith notifies on, and after
            // every wakeup, so neither a completion between the two checks nor a wakeup without
            // one can end the wait wrongly.
            synchronized (state) {
                while (!isDone()) {
                    state.wait();
                }
            }
        }
        return getValueOrThrow(state.get());
    }

    @Nullable
    @Override
    public T get(final long timeout, final TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        if (!isDone()) {
            // An absolute deadline keeps the total wait within the timeout, however many times the
            // thread wakes early.
            final long deadline = System.nanoTime() + unit.toNanos(timeout);
            synchronized (state) {
                long remaining;
                // Waits again after any wakeup that came before completion and the deadline.
                // timedWait keeps the nanoseconds of a timeout below one millisecond.
                while (!isDone() && (remaining = deadline - System.nanoTime()) > 0) {
                    TimeUnit.NANOSECONDS.timedWait(state, remaining);
                }
            }
        }
        final CompletableServiceFuture.State state = this.state.get();
        // If the state is still the running marker after the wait, the deadline passed before
        // completion.
        if (state == runningState) {
            throw new TimeoutException();
        }
        return getValueOrThrow(state);
    }

    @Nullable
    @Override
    public T getSafely() {
        return getSafely(null);
    }

    @Nullable
    @Override
    public T getSafely(@Nullable T defaultValue) {
        // Interruption and failure yield the default value; a cancelled future makes get throw
        // CancellationException, which this method does not catch.
        try {
            return get();
        } catch (InterruptedException | ExecutionException ignored) {
            return defaultValue;
        }
    }

    @Nullable
    @Override
    public T getSafely(final long timeout, @NonNull final TimeUnit unit) {
        return getSafely(timeout, unit, null);
    }

    @Nullable
    @Override
    public T getSafely(final long timeout, @NonNull final TimeUnit unit, @Nullable T defaultValue) {
        try {
            return get(timeout, unit);
        } catch (InterruptedException | ExecutionException | TimeoutException ignored) {
            return defaultValue;
        }
    }

    @Override
    public boolean setCallbacks(@NonNull Consumer<T> onSuccess, @NonNull Consumer<Throwable> onError) {
        Objects.requireNonNull(onSuccess);
        Objects.requireNonNull(onError);
        // Only the first pair is accepted; if the future is already done, the matching callback
        // runs at once on this thread.
        return callbackWrapper.setCallbacks(onSuccess, onError);
    }


    // inners

    private static class State {
        int code;
        Object data;

        State(int code, Object data) {
            this.code = code;
            this.data = data;
        }
    }

    private static final int STATE_RUNNING = 0;
    private static final int STATE_COMPLETED = 1;
    private static final int STATE_CANCELED = 2;
    private static final int STATE_ERROR = 3;

    /**
     * Shared by all instances as the not-yet-done marker; only its identity matters.
     */
    private static final State runningState = new State(STATE_RUNNING, null);

    private final AtomicReference<State> state = new AtomicReference<>(runningState);
    private final CallbackWrapper<T> callbackWrapper = new CallbackWrapper<>();

    private boolean completeWith(final State update) {
        // Only the call that replaces runningState notifies waiters and passes the state to the
        // callbacks, so both happen at most once per future.
        final boolean stateChanged = state.compareAndSet(runningState, update);
        if (stateChanged) {
            synchronized (state) {
                state.notifyAll();
            }
            callbackWrapper.setTerminalState(update);
        }
        return stateChanged;
    }

    @Nullable
    private static <T> T getValueOrThrow(final State state) throws ExecutionException {
        switch (state.code) {
            case STATE_COMPLETED:
                return (T) state.data;
            case STATE_CANCELED:
                throw (CancellationException) state.data;
            case STATE_ERROR:
                throw new ExecutionException((Throwable) state.data);
            default:
                throw new IllegalStateException("unexpected state: " + state.code);
        }
    }

    /**
     * Pairs a callback registration with a terminal state under its own monitor. The callback
     * runs, with that monitor held, on the thread of whichever of setCallbacks and
     * setTerminalState comes second. For example, if setCallbacks is called on the main thread and
     * complete later on a worker, onSuccess runs on the worker.
     */
    private static class CallbackWrapper<T> {
        private ServiceFuture.Consumer<T> onSuccess = null;
        private ServiceFuture.Consumer<Throwable> onError = null;
        private State state = null;
        private boolean executed = false;

        synchronized boolean setCallbacks(@NonNull ServiceFuture.Consumer<T> onSuccess, @NonNull ServiceFuture.Consumer<Throwable> onError) {
            if (this.onSuccess == null && !executed) {
                this.onSuccess = onSuccess;
                this.onError = onError;
                if (this.state != null) {
                    executeCallback();
                }
                return true;
            }
            return false;
        }

        synchronized void setTerminalState(@NonNull State state) {
            if (this.state == null && !executed) {
                this.state = state;
                // If callbacks already set it is a moment to execute them
                if (this.onSuccess != null) {
                    executeCallback();
                } // Otherwise wait for callbacks

            }
            // Else state either is already set or callback has been executed, then nothing to do
        }

        private void executeCallback() {
            final ServiceFuture.Consumer<T> oldOnSuccess = this.onSuccess;
            final ServiceFuture.Consumer<Throwable> oldOnError = this.onError;
            final State oldState = this.state;
            onSuccess = null;
            onError = null;
            state = null;
            // Clearing the fields and setting executed makes both entry points refuse any later
            // call, so the callback never runs twice.
            executed = true;

            // A cancelled future reaches onError with its CancellationException; an exception
            // thrown by a callback is logged and not passed on to the completing thread.
            try {
                switch (oldState.code) {
                    case STATE_COMPLETED:
                        oldOnSuccess.accept((T) oldState.data);
                        break;
                    case STATE_CANCELED:
                    case STATE_ERROR:
                        oldOnError.accept((Throwable) oldState.data);
                        break;
                }
            } catch (Exception e) {
                SdkLog.e("ServiceFuture", "exception in callback", e);
            }
        }
    }
}
