/*
 * Runs content-provider calls on one thread shared by all instances, and tracks registered content
 * observers so they can be dropped on teardown. submit either runs a call at once, when already on
 * that thread, or posts MSG_SUBMIT to SdkExecutionHandler, which queues and drains it. shutdown
 * and shutdownNow move the atomic state from FUNCTIONING to SHUTDOWN to DESTROYED and post
 * messages handled on the same looper. The request queue and denyNewRequests are used by the
 * handler's message methods, so they carry no lock. A graceful shutdown lets queued calls finish,
 * then destroys; destroy fails whatever is left and unregisters observers.
 */
package com.yandex.tv.providers.common;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import androidx.annotation.NonNull;

import com.yandex.tv.services.common.ServiceException;
import com.yandex.tv.services.common.ServiceSdk2;
import com.yandex.tv.services.common.internal.SdkLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicInteger;

public final class BaseContentProviderSdk implements ServiceSdk2 {
    private static final int STATE_FUNCTIONING = 1;
    private static final int STATE_SHUTDOWN = 2;
    private static final int STATE_DESTROYED = 3;

    public interface ContentProviderCall {
        void call(@NonNull ContentProviderClient client) throws RemoteException;

        void onError(@NonNull ServiceException e);

        @NonNull
        Uri getUri();
    }

    /**
     * The holder starts the thread only when the class is first used, and the static looper is
     * shared by every instance.
     */
    private static class LooperHolder {
        static final Looper sharedExecutionLooper;
        static {
            HandlerThread thread = new HandlerThread("sdk-providers-execution-thread");
            thread.start();
            sharedExecutionLooper = thread.getLooper();
        }
    }

    private final ContentResolver contentResolver;
    /**
     * Weak references keep this list from holding observers alive; a collected one is skipped on
     * destroy.
     */
    private final List<WeakReference<ContentObserver>> observersRefs = new ArrayList<>();
    private final Object observersLock = new Object();

    protected final String contentProviderName;


    final SdkExecutionHandler executionHandler;
    private final AtomicInteger state = new AtomicInteger(STATE_FUNCTIONING);
    private final Queue<ContentProviderCall> requests = new LinkedList<>();
    private boolean denyNewRequests = false;

    public BaseContentProviderSdk(Context context, String contentProviderName) {
        executionHandler = new SdkExecutionHandler(LooperHolder.sharedExecutionLooper);
        this.contentProviderName = contentProviderName;
        this.contentResolver = context.getContentResolver();
    }


    public void submit(ContentProviderCall request) {
        // Running directly avoids waiting behind the message now being handled; this path skips
        // the queue and the shutdown check.
        if (Looper.myLooper() == LooperHolder.sharedExecutionLooper) {
            SdkLog.d(contentProviderName, "Execute request right away since we're already in execution thread");
            doExecuteRequest(request);
        } else {
            executionHandler.obtainMessage(SdkExecutionHandler.MSG_SUBMIT, request).sendToTarget();
        }
    }

    @Override
    public boolean isShutdown() {
        // True in both SHUTDOWN and DESTROYED, the two values at or above STATE_SHUTDOWN.
        return state.get() >= STATE_SHUTDOWN;
    }

    @Override
    public void shutdown() {
        // Only the first call from FUNCTIONING posts MSG_SHUTDOWN; later calls, or calls after
        // destroy, do nothing.
        if (state.compareAndSet(STATE_FUNCTIONING, STATE_SHUTDOWN)) {
            executionHandler.sendEmptyMessage(SdkExecutionHandler.MSG_SHUTDOWN);
        }
    }

    @Override
    public void shutdownNow() {
        // Either live state may move to DESTROYED, but only once, so MSG_DESTROY is posted at most
        // once per instance.
        if (state.compareAndSet(STATE_FUNCTIONING, STATE_DESTROYED) ||
                state.compareAndSet(STATE_SHUTDOWN, STATE_DESTROYED)) {
            executionHandler.sendEmptyMessage(SdkExecutionHandler.MSG_DESTROY);
        }
    }

    void doSubmit(ContentProviderCall request) {
        // After shutdown or destroy has been processed, nothing would run or fail a queued request.
        if (denyNewRequests) {
            request.onError(new ServiceException(ServiceException.ERROR_CODE_ILLEGAL_SDK_STATE, "sdk was shutdown before request executed"));
            return;
        }
        requests.add(request);
        doExecPendingRequests();
    }

    void doExecPendingRequests() {
        ContentProviderCall request;
        // The request stays at the head while it runs; if the state turns DESTROYED, the loop
        // returns and leaves the rest for doDestroy to fail.
        while ((request = requests.peek()) != null) {
            if (state.get() == STATE_DESTROYED) {
                return;
            }
            doExecuteRequest(request);
            requests.poll();
        }

        // A shutdown handled earlier finishes here: once the queue drains, shutdownNow moves the
        // state to DESTROYED and posts MSG_DESTROY.
        if (denyNewRequests) {
            shutdownNow();
        }
    }

    void doExecuteRequest(ContentProviderCall request) {
        Uri uri = request.getUri();
        // Try-with-resources closes the client after the call; a null client means no provider was
        // found for the URI.
        try (ContentProviderClient client = contentResolver.acquireUnstableContentProviderClient(uri)) {
            if (client != null) {
                try {
                    request.call(client);
                } catch (RemoteException e) {
                    request.onError(ServiceException.fromWithCause(e));
                }
            } else {
                request.onError(new ServiceException(ServiceException.ERROR_CODE_CANNOT_GET_CONTENT_PROVIDER_CLIENT,
                        "Cannot obtain ContentProvider for uri " + uri));
            }
        } catch (SecurityException e) {
            request.onError(new ServiceException(ServiceException.ERROR_CODE_CANNOT_GET_CONTENT_PROVIDER_CLIENT,
                    "Cannot obtain ContentProvider for uri " + uri, e));
        } catch (RuntimeException e) {
            request.onError(ServiceException.fromWithCause(e));
        }
    }

    /**
     * With requests pending, destroy is deferred until doExecPendingRequests drains the queue.
     */
    void doShutdown() {
        denyNewRequests = true;
        if (requests.isEmpty()) {
            shutdownNow();
        }
    }

    void doDestroy() {
        denyNewRequests = true;
        ContentProviderCall request;
        while ((request = requests.poll()) != null) {
            request.onError(new ServiceException(ServiceException.ERROR_CODE_ILLEGAL_SDK_STATE,
                    "sdk was shutdown before request executed"));
        }

        // The size is read before taking observersLock, so it may differ from what the loop sees.
        SdkLog.d(contentProviderName, "unregister observers " + observersRefs.size());
        synchronized (observersLock) {
            for (WeakReference<ContentObserver> observerRef : observersRefs) {
                ContentObserver observer = observerRef.get();
                if(observer != null) {
                    try {
                        contentResolver.unregisterContentObserver(observer);
                    } catch (IllegalStateException ignored) {
                    }
                }
            }
            observersRefs.clear();
        }
    }

    /**
     * The resolver registration comes first; the weak reference is recorded only if it succeeds,
     * and once per observer instance.
     */
    public void registerContentObserver(Uri uri, boolean notifyForDescendants, ContentObserver observer) {
        try {
            contentResolver.registerContentObserver(uri, notifyForDescendants, observer);
        } catch (RuntimeException e) {
            SdkLog.e(contentProviderName, "Failed to register observer", e);
            return;
        }

        synchronized (observersLock) {
            //if observer is already here
            for (WeakReference<ContentObserver> observerRef : observersRefs) {
                if (observerRef.get() == observer) {
                    SdkLog.d(contentProviderName, "Already has observer");
                    return;
                }
            }
            observersRefs.add(new WeakReference<>(observer));

        }
    }

    /**
     * Removes every entry for this instance by identity, then unregisters it once from the
     * resolver outside the lock.
     */
    public void unregisterContentObserver(ContentObserver observer) {
        //We must unregister all observers for that contentObserver - in case if we register more than once
        {
            ArrayList<WeakReference<ContentObserver>> observersToRemove = new ArrayList<>();
            synchronized (observersLock) {
                for (WeakReference<ContentObserver> observerRef : observersRefs) {
                    if (observerRef.get() == observer) {
                        observersToRemove.add(observerRef);
                    }
                }

                // Matches are collected first because removing inside the for-each would throw
                // ConcurrentModificationException.
                observersRefs.removeAll(observersToRemove);
            }

        }

        try {
            contentResolver.unregisterContentObserver(observer);
        } catch (RuntimeException e) {
            SdkLog.e(contentProviderName, "Failed to unregister observer", e);
        }
    }

    private class SdkExecutionHandler extends Handler {
        static final int MSG_SUBMIT = 1;
        static final int MSG_SHUTDOWN = 2;
        static final int MSG_DESTROY = 3;

        public SdkExecutionHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages with other codes are ignored.
            switch (msg.what) {
                case MSG_SUBMIT:
                    doSubmit((ContentProviderCall) msg.obj);
                    break;
                case MSG_SHUTDOWN:
                    doShutdown();
                    break;
                case MSG_DESTROY:
                    doDestroy();
                    break;
            }
        }
    }
}
