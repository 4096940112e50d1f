package com.yandex.tv.services.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface IpcErrorTracker {
    /**
     * The URI is passed as a string.
     */
    void onIpcError(@NonNull String msg, @NonNull String uri, @Nullable Throwable error);
}
