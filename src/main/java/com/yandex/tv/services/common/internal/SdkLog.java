/*
 * Sends log calls to Android Log only when a level fixed at class load allows them, and picks that
 * level from BuildConfig's build type. Error calls also forward the message and throwable to
 * IpcErrorTrackerHolder.
 */
package com.yandex.tv.services.common.internal;

import android.util.Log;

import androidx.annotation.NonNull;

import com.yandex.tv.services.common.IpcErrorTrackerHolder;
import com.yandex.tv.services.common.sdk.BuildConfig;

public class SdkLog {
    /**
     * The level is either ERROR (6) or VERBOSE (2). At ERROR, d (3) and w (5) print nothing and
     * only e prints.
     */
    private static final int LOG_LEVEL = (BuildConfig.BUILD_TYPE == "release") ? Log.ERROR : Log.VERBOSE;

    public static void d(@NonNull String tag, @NonNull String message) {
        if (LOG_LEVEL <= Log.DEBUG) {
            Log.d(tag, message);
        }
    }

    public static void d(@NonNull String tag, @NonNull String message, @NonNull Throwable throwable) {
        if (LOG_LEVEL <= Log.DEBUG) {
            Log.d(tag, message, throwable);
        }
    }

    public static void w(@NonNull String tag, @NonNull String message) {
        if (LOG_LEVEL <= Log.WARN) {
            Log.w(tag, message);
        }
    }

    public static void w(@NonNull String tag, @NonNull String message, @NonNull Throwable throwable) {
        if (LOG_LEVEL <= Log.WARN) {
            Log.w(tag, message, throwable);
        }
    }

    public static void e(@NonNull String tag, @NonNull String message) {
        if (LOG_LEVEL <= Log.ERROR) {
            Log.e(tag, message);
        }
        // The report sits outside the level check, so the tracker gets every error even when
        // nothing is printed.
        IpcErrorTrackerHolder.reportError(tag, message, null);
    }

    public static void e(@NonNull String tag, @NonNull String message, @NonNull Throwable throwable) {
        if (LOG_LEVEL <= Log.ERROR) {
            Log.e(tag, message, throwable);
        }
        IpcErrorTrackerHolder.reportError(tag, message, throwable);
    }
}
