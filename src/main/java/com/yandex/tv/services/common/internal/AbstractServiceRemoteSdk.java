package com.yandex.tv.services.common.internal;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import androidx.annotation.NonNull;

import com.yandex.tv.services.common.ServiceException;
import com.yandex.tv.services.common.ServiceSdk2;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This abstract class provides infrastructure for implementing transparent communication with service module.
 * Make sure you fully understand the way service is bound before using this class.
 * The main functionality of this class is to maintain bound service and execute all {@link ServiceRequest}s sequentially.
 * Every request is executed if and only if requested service is bound to this {@link AbstractServiceRemoteSdk}.
 * You can send multiple requests and they will be buffered and your requests will be executed as soon as possible.
 * <p>
 * This is base SDK for all SDKs that uses remote services.
 */
public abstract class AbstractServiceRemoteSdk<S> implements ServiceSdk2 {

    /**
     * These values only increase, and isShutdown() relies on that by comparing with >=
     * STATE_SHUTDOWN.
     */
    private static final int STATE_FUNCTIONING = 1;
    private static final int STATE_SHUTDOWN = 2;
    private static final int STATE_DESTROYED = 3;

    /**
     * internal interface for SDK to be able to make requests to any service.
     * To be able to work with new service add new method here.
     */
    protected interface ServiceRequest<S> extends IAsyncResult {
        /**
         * Invoke service in any way in I/O thread.
         * @param service service itself. This may be any. This interface allows perform any conversions to actual service type
         * @throws RemoteException in case of I/O exception
         */
        void execute(S service) throws RemoteException;
    }

    /**
     * Lazy initialization of shared executor thread
     */
    private static class LooperHolder {
        final static Looper sharedExecutionLooper;
        static {
            // There is one thread for every SDK instance. It starts on first use of LooperHolder,
            // and class initialization makes sure that happens only once.
            final HandlerThread thread = new HandlerThread("sdk2-execution-thread");
            thread.start();
            sharedExecutionLooper = thread.getLooper();
        }
    }

    /**
     * This handler is responsible for all SDK actions to be sequential and thread safe.
     * Its looper is shared between all SDK instances, so all this code is executed on one shared thread,
     * including the calls to the service itself.
     */
    private class SdkExecutionHandler extends Handler {
        final static int MSG_SUBMIT = 1;
        final static int MSG_ON_CONNECTED = 2;
        final static int MSG_ON_DISCONNECTED = 3;
        final static int MSG_ON_CONNECT_TIMEOUT = 4;
        final static int MSG_ON_AUTO_RECONNECT_TIMEOUT = 5;
        final static int MSG_SHUTDOWN = 6;
        final static int MSG_DESTROY = 7;

        public SdkExecutionHandler(final Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(final Message msg) {
            final ServiceRequest<S> req;
            switch (msg.what) {
                case MSG_SUBMIT:
                    // This unchecked cast holds because only submit() posts MSG_SUBMIT, and it
                    // always passes a ServiceRequest<S>.
                    req = (ServiceRequest<S>) msg.obj;
                    doSubmit(req);
                    break;
                case MSG_ON_CONNECTED:
                    doOnConnected((IBinder) msg.obj);
                    break;
                case MSG_ON_DISCONNECTED:
                    doOnDisconnected();
                    break;
                case MSG_ON_CONNECT_TIMEOUT:
                    doOnConnectTimeout();
                    break;
                case MSG_ON_AUTO_RECONNECT_TIMEOUT:
                    doOnAutoReconnectTimeout();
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

    /**
     * This is context reference that is used to bind service.
     * This weak reference prevents from context leak since SDK can be created and forgot (not deleted)
     * See documentation about {@link Context} leaks.
     */
    private final WeakReference<Context> context;
    private final ServiceConnection connection = new SdkServiceConnection();
    /**
     * state may change from any thread through compareAndSet. The fields below it are touched only
     * on the execution thread.
     */
    private final AtomicInteger/*STATE constants*/ state = new AtomicInteger(STATE_FUNCTIONING);
    final SdkExecutionHandler executionHandler = new SdkExecutionHandler(LooperHolder.sharedExecutionLooper);
    /**
     * This LinkedList has no locking, so it must be read and changed only on the execution thread.
     */
    private final Queue<ServiceRequest<S>> requests = new LinkedList<>();
    private boolean connectionRequested = false;
    private boolean denyNewRequests = false;
    /**
     * This is remote service itself. <b>Always access with care!</b>
     * Access only normally in responses from message handler of this class {@link #executionHandler}.
     * This execution handler has only one thread so concurrent access is guarantied to be sequential even without locking.
     */
    private S service = null;
    protected final String serviceName;
    @NonNull
    private final Intent bindIntent;
    @NonNull
    private final List<Intent> fallbackBindIntents;

    private final List<ServiceConnectionObserver> connectionObservers = new CopyOnWriteArrayList<>();

    /**
     * Use it on your own risk. Add service connection observer that will be executed on connect / disconnect outside this sdk.
     * Use it as state listener only! Don't perform any actions on service,
     * Perform only read operations like "is connected" kind of checks.
     * Keep it while {@link Context} context is alive.
     * Otherwise that will cause {@link Context} leak.
     */
    @Deprecated
    public void addServiceConnectionObserver(@NonNull final ServiceConnectionObserver serviceConnectionObserver) {
        this.connectionObservers.add(serviceConnectionObserver);
    }

    @Deprecated
    public boolean removeConnectionObserver(@NonNull final ServiceConnectionObserver serviceConnectionObserver) {
        return this.connectionObservers.remove(serviceConnectionObserver);
    }

    /**
     * Observer callbacks are posted here, so observer code never runs on the shared execution
     * thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    protected AbstractServiceRemoteSdk(
            final Context context,
            final String serviceName,
            @NonNull final Intent bindIntent,
            @NonNull final List<Intent> fallbackBindIntents
    ) {
        this.context = new WeakReference<>(context);
        this.serviceName = serviceName;
        this.bindIntent = bindIntent;
        this.fallbackBindIntents = fallbackBindIntents;
    }

    /**
     * Method to communicate with service. It accept instances of service action / method to be executed on service side.
     * Keep in mind that this method always returns immediately so no blocking actions needs to be done in ui thread.
     * Avoid requests with short timeouts. SDK does not control request execution time...
     */
    protected void submit(final ServiceRequest<S> request) {
        // The request is handled later on the execution thread. A request sent after shutdown is
        // still posted, and doSubmit then fails it.
        executionHandler.obtainMessage(SdkExecutionHandler.MSG_SUBMIT, request).sendToTarget();
    }

    /**
     * inform every single observer about just connected service
     */
    private void onConnected() {
        for (final ServiceConnectionObserver observer: this.connectionObservers) {
            // CopyOnWriteArrayList iterates over a snapshot. An observer removed during this loop
            // still gets the callback that was already posted.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    observer.onServiceConnected();
                }
            });
        }
    }

    /**
     * inform every single observer about just disconnected service
     */
    private void onDisconnected() {
        for (final ServiceConnectionObserver observer: this.connectionObservers) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    observer.onServiceDisconnected();
                }
            });
        }
    }

    @Override
    public boolean isShutdown() {
        //request shutdown or destroy state
        return this.state.get() >= STATE_SHUTDOWN;
    }

    @Override
    public void shutdown() {
        // Only the first call posts MSG_SHUTDOWN. The call does nothing once the SDK is already
        // shut down or destroyed.
        if (this.state.compareAndSet(STATE_FUNCTIONING, STATE_SHUTDOWN)) {
            //if this is first shutdown request - then invoke real shutdown
            //in any other case do nothing
            executionHandler.sendEmptyMessage(SdkExecutionHandler.MSG_SHUTDOWN);
        }
    }

    @Override
    public void shutdownNow() {
        // Trying both source states means MSG_DESTROY is posted at most once, whatever the earlier
        // state.
        if (this.state.compareAndSet(STATE_FUNCTIONING, STATE_DESTROYED)
                || this.state.compareAndSet(STATE_SHUTDOWN, STATE_DESTROYED)) {
            //whenever we were running or in shutdown mode - move to destroyed state
            executionHandler.sendEmptyMessage(SdkExecutionHandler.MSG_DESTROY);
        }
    }

    //this section contains real message handler callbacks.


    /**
     * This is actual place where submitted requests are scheduled.
     * Whenever request is submitted it is placed into execution queue and executed as soon as
     * service is bound.
     */
    void doSubmit(final ServiceRequest<S> request) {
        // Submits posted before MSG_SHUTDOWN are handled before it and still get queued. Later
        // ones are refused here with error code 2.
        final ServiceException bindException = doConnect(true);
        if (bindException != null) {
            // either request was submitted after sdk shutdown or
            // binding has failed
            try {
                request.onError(bindException);
            } catch (RemoteException e) {
                SdkLog.e(this.serviceName, "unexpected exception", e);
            }
        } else {
            // The request is queued even when nothing is connected yet. doExecPendingRequests
            // returns early until doOnConnected runs.
            requests.add(request);
            doExecPendingRequests();
        }
    }

    /**
     * This is actual place where connection is performed from service.
     * This method is invoked only when we have been connected to service successfully.
     */
    void doOnConnected(final IBinder rawService) {
        SdkLog.d(serviceName, "[Service] connected");
        // service must be set before pending requests run, because doExecPendingRequests does
        // nothing while it is null.
        this.service = getTypedService(rawService);
        this.onConnected();
        // Both timeout handlers would return early now that service is set. Removing them just
        // skips that work.
        this.executionHandler.removeMessages(SdkExecutionHandler.MSG_ON_CONNECT_TIMEOUT);
        this.executionHandler.removeMessages(SdkExecutionHandler.MSG_ON_AUTO_RECONNECT_TIMEOUT);
        doExecPendingRequests();
    }

    void doOnDisconnected() {
        SdkLog.d(serviceName, "[Service] disconnected");
        final boolean wasConnected = this.service != null;
        this.service = null;
        if (wasConnected) {
            this.onDisconnected();
        }
        // The system may reconnect by itself. If no connection arrives within 2 s,
        // doOnAutoReconnectTimeout rebinds manually.
        this.executionHandler.sendEmptyMessageDelayed(SdkExecutionHandler.MSG_ON_AUTO_RECONNECT_TIMEOUT, AUTO_RECONNECT_TIMEOUT_MS);
    }

    protected abstract S getTypedService(IBinder rawService);

    /**
     * Auto reconnect timeout performs manual unbind + bind procedure.
     */
    void doOnAutoReconnectTimeout() {
        if (this.service != null) {
            return;
        }
        // After shutdown, if no requests are pending, there is nothing left to reconnect for.
        if (this.denyNewRequests && this.requests.isEmpty()) {
            return;
        }
        SdkLog.d(serviceName, "[Service] auto-reconnect timeout, trying manually");
        doDisconnect();
        // false lets this rebind go ahead after shutdown, so requests that are already queued can
        // still finish.
        final ServiceException bindException = doConnect(false);
        if (bindException != null) {
            SdkLog.w(serviceName, "cannot reconnect", bindException);
        }
    }

    void doOnConnectTimeout() {
        if (this.service != null) {
            return;
        }
        if (this.denyNewRequests && this.requests.isEmpty()) {
            return;
        }

        SdkLog.d(serviceName, "[Service] connection timeout, no response received at all");
        doDisconnect();
        SdkLog.d(serviceName, "[Service] connection clear all requests");
        // doDisconnect has reset connectionRequested, so the next submit starts a fresh bind.
        doFailPendingRequestsWithTimeoutError();
    }

    private void doFailPendingRequestsWithTimeoutError() {
        ServiceRequest<S> req;
        // poll() empties the queue, so each request gets onError once, with code 5.
        while ((req = this.requests.poll()) != null) {
            try {
                req.onError(new ServiceException(ServiceException.ERROR_CODE_BIND_TIMEOUT, "bind timeout"));
            } catch (RemoteException e) {
                SdkLog.e(serviceName, "unexpected exception", e);
            }
        }
    }

    /**
     * This performing execution of all pending requests in queue. If a {@link RemoteException} occurs
     * in any of executed requests, it is logged and the failed request stays in the queue together
     * with the rest of pending requests.
     */
    void doExecPendingRequests() {
        if (this.service == null) {
            return;
        }

        ServiceRequest<S> req;
        try {
            // A request is removed only after execute() returns. If it throws, the request stays
            // at the head and runs again on the next connect or submit.
            while ((req = requests.peek()) != null) {
                //shutdown state can not be interrupted by manipulations with handler messages,
                //since we're running inside handler thread
                if (this.state.get() == STATE_DESTROYED) {
                    //destroyed state stop execution in any moment, shutdown state completes started
                    //request set and stops new submitted
                    return;
                }
                req.execute(this.service);
                requests.poll();
            }
            if (this.denyNewRequests) {
                // Shutdown completes here, once the queue has drained. It then moves to destroyed,
                // which unbinds.
                shutdownNow();
            }
        } catch (RemoteException e) {
            // Log exception and keep pending requests queue as it is.
            SdkLog.w(serviceName, "[Service] RemoteException", e);
        }
    }

    void doShutdown() {
        // From now on doConnect(true) refuses new submits.
        this.denyNewRequests = true;
        //there might be no messages expected in future. So checked service
        //message queue, if it is empty - perform force shutdown.
        if (this.requests.isEmpty()) {
            // If nothing is pending, no later message would ever complete the shutdown, so destroy
            // right away.
            shutdownNow();
        }

        //in other case shutdown now is invoked once
        //pending requests are executed; new requests won't be
        //executed.
    }

    void doDestroy() {
        this.denyNewRequests = true;
        doDisconnect();
        // Cleared after doDisconnect, so observers still get the final disconnected callback it
        // posts.
        this.connectionObservers.clear();
        ServiceRequest<S> req;
        while ((req = requests.poll()) != null) {
            try {
                // Every request still queued gets code 2, the same code a submit after shutdown
                // gets.
                req.onError(new ServiceException(ServiceException.ERROR_CODE_ILLEGAL_SDK_STATE, "sdk was shutdown before request executed"));
            } catch (RemoteException e) {
                SdkLog.e(this.serviceName, "unexpected exception", e);
            }
        }
    }

    /**
     * Requests binding to the service (or its fallbacks) unless it was requested already,
     * and schedules the connection timeout.
     *
     * @param blockConnectAfterSdkShutdown fail if the sdk is shutting down
     * @return null if binding was requested or already requested, otherwise the error
     * <p>
     * @see #executionHandler
     */
    protected ServiceException doConnect(final boolean blockConnectAfterSdkShutdown) {
        final Context context = this.context.get();
        // && binds tighter than ||. A dead context always fails, while shutdown fails only when
        // blockConnectAfterSdkShutdown is true.
        if (context == null || this.denyNewRequests && blockConnectAfterSdkShutdown) {
            if (context == null) {
                SdkLog.e(serviceName, "[Service] cannot submit: dead context. That means that SDK was used after activity/application was destroyed");
                // Without a context the SDK can never bind again, so it destroys itself.
                shutdownNow();
            }
            return new ServiceException(ServiceException.ERROR_CODE_ILLEGAL_SDK_STATE, "submit() called after sdk shutdown");
        }
        // Binding is requested only once until doDisconnect resets the flag. Repeated submits just
        // queue behind it.
        if (!this.connectionRequested) {
            //okay we don't have active connection
            //init or reinit request check
            SdkLog.d(serviceName, "[Service] bind request " + bindIntent.getPackage());

            Throwable securityException = null;
            try {
                // bindService can return false or throw SecurityException. Either way the
                // fallbacks are tried next.
                this.connectionRequested = context.bindService(bindIntent, this.connection, Context.BIND_AUTO_CREATE);
            } catch (SecurityException exp) {
                securityException = exp;
            }
            // Fallbacks are tried in list order and the first that binds wins. securityException
            // keeps the last exception thrown and becomes the cause of the code 3 error.
            if (!this.connectionRequested && !fallbackBindIntents.isEmpty()) {
                for (Intent intent : fallbackBindIntents) {
                    SdkLog.d(serviceName, "[Service] bind fallback request " + intent.getPackage());
                    try {
                        this.connectionRequested = context.bindService(intent, this.connection, Context.BIND_AUTO_CREATE);
                    } catch (SecurityException exp) {
                        securityException = exp;
                    }
                    if (this.connectionRequested) {
                        break;
                    }
                }
            }

            if (!this.connectionRequested) {
                return new ServiceException(ServiceException.ERROR_CODE_CANNOT_BIND_SERVICE, "Service is not found or you don't have permission to bind to it", securityException);
            } else if (this.executionHandler.hasMessages(SdkExecutionHandler.MSG_ON_CONNECT_TIMEOUT)) {
                //this message is maybe here but it was scheduled not by this submit, but some other to this sdk object
                SdkLog.d(serviceName, "[Service] connection timeout already set");
            } else {
                SdkLog.d(serviceName, "[Service] launch connection timeout");
                this.executionHandler.sendEmptyMessageDelayed(SdkExecutionHandler.MSG_ON_CONNECT_TIMEOUT, CONNECT_TIMEOUT_MS);
            }
        }
        return null;
    }

    /**
     * Forced disconnect.
     * When {@link SdkServiceConnection#onServiceDisconnected(ComponentName)} invoked it only notify system about service disconnection and system can either
     * reconnect to service (maybe binder is still alive) or bind to new service. For us meanwhile, in regard to {@link #service}
     * there is no difference whether previous connection was just broken or another service is bound.
     */
    private void doDisconnect() {
        // Unbind only after a bind reported success. unbindService on a connection that was never
        // bound throws IllegalArgumentException.
        if (this.connectionRequested) {
            final Context context = this.context.get();
            if (context == null) {
                SdkLog.e(serviceName, "[Service] possible ServiceConnection leak. Context was destroyed so there is no Context to call unbindService");
            } else {
                SdkLog.d(serviceName, "[Service] unbind");
                try {
                    context.unbindService(this.connection);
                } catch (IllegalArgumentException exp) {
                    //service was unbound already by system, so simply to prevent continuous service leak inside sdk
                    SdkLog.w(serviceName, "[Service] cannot unbind service. Possibly the connection was leaked and unbound by the system");
                }
            }
            // Reset even when the context is gone, so a later doConnect does not skip binding.
            this.connectionRequested = false;
        }
        // This runs even without an active bind, so observers hear about any live service being
        // dropped.
        final boolean wasConnected = this.service != null;
        this.service = null;
        if (wasConnected) {
            onDisconnected();
        }
    }

    private class SdkServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // ServiceConnection callbacks arrive on the main thread. They are forwarded so that
            // service is touched only on the execution thread.
            executionHandler.obtainMessage(SdkExecutionHandler.MSG_ON_CONNECTED, service).sendToTarget();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            executionHandler.sendEmptyMessage(SdkExecutionHandler.MSG_ON_DISCONNECTED);
        }
    }

    /**
     * After 10 s with no connection, queued requests fail. 2 s after a disconnect, a manual rebind
     * is tried.
     */
    private final static long CONNECT_TIMEOUT_MS = 10000;
    private final static long AUTO_RECONNECT_TIMEOUT_MS = 2000;
}
