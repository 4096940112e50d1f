package com.yandex.tv.services.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface IpcErrorTracker {
    /**
     * Gets the reporter's log tag, what failed and the failure, when there is one.
     */
    void onIpcError(@NonNull String tag, @NonNull String message, @Nullable Throwable error);
}
