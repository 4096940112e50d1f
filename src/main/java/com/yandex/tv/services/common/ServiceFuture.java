package com.yandex.tv.services.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * This interface extends {@link Future} and provides additional methods for calling with
 * callbacks.
 */
public interface ServiceFuture<T> extends Future<T> {

    /**
     * Return a value if it was completed successfully, otherwise null.
     */
    @Nullable
    T getSafely();


    /**
     * Return a value if it was completed successfully, otherwise null.
     *
     * @param timeout timeout to wait a result.
     * @param unit unit of time.
     */
    @Nullable
    T getSafely(long timeout, @NonNull TimeUnit unit);

    /**
     * Return a value if it was completed successfully, otherwise {@code defaultValue}.
     *
     * @param defaultValue value to return on any error.
     */
    @Nullable
    T getSafely(@Nullable T defaultValue);

    /**
     * Return a value if it was completed successfully, otherwise {@code defaultValue}.
     *
     * @param timeout timeout to wait a result.
     * @param unit unit of time.
     * @param defaultValue value to return on any error.
     */
    @Nullable
    T getSafely(long timeout, @NonNull TimeUnit unit, @Nullable T defaultValue);


    /**
     * Registers one consumer for the value and one for the failure. The thread they run on is not
     * fixed here; wrap them with ServiceFutureCallbacks to choose a handler.
     */
    boolean setCallbacks(
        @NonNull Consumer<T> onSuccess,
        @NonNull Consumer<Throwable> onError
    );

    /**
     * Single-method callback, so it can be given as a lambda.
     */
    interface Consumer<T> {
        void accept(T result);
    }

}
