/*
 * Process-wide static slot for one IpcErrorTracker; init replaces it, and reports are dropped
 * until it is set.
 */
package com.yandex.tv.services.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class IpcErrorTrackerHolder {
    private static volatile IpcErrorTracker errorTracker = null;

    public static void init(@NonNull IpcErrorTracker errorTracker) {
        IpcErrorTrackerHolder.errorTracker = errorTracker;
    }

    public static void reportError(@NonNull String tag, @NonNull String message, @Nullable Throwable error) {
        // One read of the volatile field ensures the null check and the call use the same tracker.
        IpcErrorTracker tracker = errorTracker;
        if (tracker != null) {
            tracker.onIpcError(tag, message, error);
        }
    }
}
