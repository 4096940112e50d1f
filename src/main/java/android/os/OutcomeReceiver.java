/*
 * Result callback whose error handler does nothing unless overridden.
 */
package android.os;

import androidx.annotation.NonNull;

public interface OutcomeReceiver<R, E extends Throwable> {
    void onResult(R result);

    default void onError(@NonNull E error) {}
}
