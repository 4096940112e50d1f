/*
 * Wraps ServiceFuture callbacks so they run on a chosen Handler's thread, by default the main
 * thread, and supplies one shared no-op consumer.
 */
package com.yandex.tv.services.common;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.Objects;

public final class ServiceFutureCallbacks {

    private ServiceFutureCallbacks() {
    }

    /**
     * Created when the class loads and bound to the main Looper, so the wrappers can post to it
     * from any thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static final ServiceFuture.Consumer emptyConsumer = new ServiceFuture.Consumer() {
        @Override
        public void accept(Object value) {
        }
    };

    @NonNull
    public static <T> ServiceFuture.Consumer<T> onMainHandler(
        @NonNull ServiceFuture.Consumer<T> callback
    ) {
        return onHandler(mainHandler, callback);
    }

    @NonNull
    public static <T> ServiceFuture.Consumer<T> onHandler(
        @NonNull Handler handler,
        @NonNull ServiceFuture.Consumer<T> callback
    ) {
        // The null check happens at wrap time, so a null callback fails here rather than later on
        // the handler thread.
        Objects.requireNonNull(callback);
        return new ServiceFuture.Consumer<T>() {
            @Override
            public void accept(final T t) {
                // Each accept posts a task and returns at once. The value is delivered later, in
                // posting order, on the handler's Looper thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.accept(t);
                    }
                });
            }
        };
    }

    @NonNull
    public static <T> ServiceFuture.Consumer<T> emptyConsumer() {
        // One raw instance serves every T, which works because it ignores its argument.
        return emptyConsumer;
    }
}
