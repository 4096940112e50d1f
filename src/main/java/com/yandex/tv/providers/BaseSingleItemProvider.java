/*
 * Keeps one cached item that a subclass loads, reloads it on a background handler whenever its
 * content URI or any descendant changes, and pushes each new value to listeners. init registers
 * the observer and starts the first load; destroy unregisters it and drops listeners. Every load
 * goes through updateRunnable, so posted, observer-triggered and synchronous loads share
 * doUpdateItem. A failed load logs, keeps an existing item, or else uses the fallback, and
 * listeners hear only values that differ by equals.
 */
package com.yandex.tv.providers;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import androidx.annotation.AnyThread;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class BaseSingleItemProvider<TItem> {
    public interface Listener<TItem> {
        void onItem(@Nullable TItem item);
    }

    public interface ErrorLogger {
        void onLogError(@NonNull Exception e, @NonNull String msg);
    }

    @NonNull
    private final ContentObserver contentObserver;

    @NonNull
    private final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            doUpdateItem();
        }
    };

    @NonNull
    private final List<Listener<TItem>> listeners = new CopyOnWriteArrayList<>();

    @Nullable
    private ErrorLogger errorLogger = null;

    @Nullable
    private volatile TItem item = null;

    @NonNull
    private final Handler bgHandler;

    @NonNull
    protected final Context context;

    protected BaseSingleItemProvider(@NonNull Context context,
                                     @NonNull Handler bgHandler) {
        contentObserver = new SingleItemContentObserver(bgHandler);
        this.context = context;
        this.bgHandler = bgHandler;
    }

    protected BaseSingleItemProvider(@NonNull Context context,
                                     @NonNull Handler bgHandler,
                                     @NonNull ErrorLogger errorLogger) {
        this(context, bgHandler);
        this.errorLogger = errorLogger;
    }

    @Nullable
    public TItem getItem() {
        return item;
    }

    @MainThread
    public void init() {
        try {
            // If registration throws SecurityException, update is skipped too, so the item stays
            // null and no listener is fired.
            context.getContentResolver().registerContentObserver(getContentUri(), true, contentObserver);
            update();
        } catch (SecurityException e) {
            if (errorLogger != null) {
                errorLogger.onLogError(e, "Cannot connect to content provider");
            }
        }
    }

    @MainThread
    public void destroy() {
        try {
            context.getContentResolver().unregisterContentObserver(contentObserver);
            listeners.clear();
        } catch (IllegalStateException ignored) {
        }
    }

    @AnyThread
    private void fireListeners() {
        // Reading the volatile field once gives every listener in this pass the same value, even
        // if another load replaces it meanwhile.
        final TItem copy = item;
        for (Listener<TItem> listener: listeners) {
            listener.onItem(copy);
        }
    }

    @AnyThread
    public void addListener(@NonNull Listener<TItem> listener) {
        // A new listener joins the list, then gets the current value at once, which may be null,
        // so a load that replaces the item meanwhile still reaches it.
        listeners.add(listener);
        listener.onItem(item);
    }

    @AnyThread
    public void removeListener(@NonNull Listener<TItem> listener) {
        listeners.remove(listener);
    }

    @AnyThread
    public synchronized void update() {
        // Dropping a pending post first collapses a burst of change notifications into a single
        // load.
        bgHandler.removeCallbacks(updateRunnable);
        bgHandler.post(updateRunnable);
    }

    @AnyThread
    public synchronized void updateSync() {
        // Runs the load on the caller's thread and cancels any queued one, since that would only
        // repeat this load.
        bgHandler.removeCallbacks(updateRunnable);
        updateRunnable.run();
    }

    @WorkerThread
    private void doUpdateItem() {
        TItem newItem;
        try {
            newItem = tryLoadItem();
        } catch (Exception e) {
            if (errorLogger != null) {
                errorLogger.onLogError(e, "Failed to get item");
            }
            // The last good item survives a failure; the fallback applies only before anything has
            // loaded, e.g. a first load that throws sets item to getFallbackItem().
            if (item != null) {
                // Ignore error
                return;
            }
            newItem = getFallbackItem();
        }

        // Null-safe comparison: a load returning null while item is already null fires nothing.
        if (!Objects.equals(item, newItem)) {
            item = newItem;
            fireListeners();
        }
    }

    /**
     * May throw; any exception counts as a failed load, while a null return is a valid value.
     */
    @Nullable
    protected abstract TItem tryLoadItem();

    @Nullable
    protected abstract TItem getFallbackItem();

    @NonNull
    protected abstract Uri getContentUri();

    /**
     * Its callbacks are dispatched on the handler passed in, which is bgHandler.
     */
    private class SingleItemContentObserver extends ContentObserver {
        @WorkerThread
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            update();
        }

        public SingleItemContentObserver(Handler handler) {
            super(handler);
        }
    }
}
