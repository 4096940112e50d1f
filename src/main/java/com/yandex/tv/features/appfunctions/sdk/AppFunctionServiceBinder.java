/*
 * Serves the app-function binder interface by handing each incoming call to an
 * AppFunctionServiceApi on a background executor and reporting the outcome through the caller's
 * IAsyncResult. Every IPC method reads the caller's UID on the binder thread. It then submits a
 * task that turns that UID into an ApiCallContext carrying a package name, invokes the matching
 * serviceApi method, and sends either onSuccess with an empty Bundle or onError with a
 * ServiceException. The binder call returns as soon as the task is queued. Package names are
 * resolved only when a Context was supplied; otherwise every call is attributed to "unknown".
 */
package com.yandex.tv.features.appfunctions.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.RemoteException;

import androidx.annotation.NonNull;

import com.yandex.tv.services.common.ApiCallContext;
import com.yandex.tv.services.common.ServiceException;
import com.yandex.tv.services.common.internal.IAsyncResult;
import com.yandex.tv.services.common.internal.SdkLog;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AppFunctionServiceBinder extends IAppFunctionService.Stub {

    /**
     * Package name reported when there is no Context, the UID maps to no package, or the lookup
     * throws a SecurityException.
     */
    private static final String UNKNOWN_PACKAGE = "unknown";

    /**
     * Null unless the Context constructor was used; a null context disables package lookup.
     */
    private final Context context;
    private final AppFunctionServiceApi serviceApi;
    /**
     * Runs every submitted call; with the default single-thread executors, calls execute one at a
     * time in submission order.
     */
    private final ExecutorService executorService;

    /**
     * Uses a new single-thread executor and no Context, so callers are always reported as unknown.
     */
    public AppFunctionServiceBinder(AppFunctionServiceApi serviceApi) {
        this(serviceApi, Executors.newSingleThreadExecutor());
    }

    /**
     * Context stays null here, so package resolution is skipped; the supplied executor decides
     * whether calls may overlap.
     */
    public AppFunctionServiceBinder(@NonNull AppFunctionServiceApi serviceApi, @NonNull ExecutorService executorService) {
        this.context = null;
        this.serviceApi = Objects.requireNonNull(serviceApi);
        this.executorService = Objects.requireNonNull(executorService);
    }

    /**
     * Only constructor that enables package lookup; context is not null-checked, and a null one
     * behaves like the other constructors.
     */
    public AppFunctionServiceBinder(@NonNull Context context, @NonNull AppFunctionServiceApi serviceApi) {
        this.context = context;
        this.serviceApi = Objects.requireNonNull(serviceApi);
        this.executorService = Executors.newSingleThreadExecutor();
    }

    @Override
    public void disableAppFunction(final String functionIdentifier, final IAsyncResult asyncResult) {
        // Read here on the binder thread: Binder.getCallingUid identifies the IPC caller only
        // during the incoming transaction, and on the executor thread it would report this process
        // instead.
        final int callingUid = getCallingUid();
        // The binder call returns once this task is queued; the client learns the outcome only
        // through asyncResult.
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                final Bundle bundle;
                try {
                    // Success carries no data, so an empty Bundle is sent.
                    bundle = new Bundle();
                    // Package lookup for the ApiCallContext happens here on the worker thread,
                    // using the UID captured above.
                    serviceApi.disableAppFunction(createApiCallContext(callingUid), functionIdentifier);
                    // Reached only when serviceApi returns normally; any throw skips it and goes
                    // to the catch blocks below.
                    asyncResult.onSuccess(bundle);
                } catch (RemoteException e) {
                    // Client process died - nothing to log, just return
                } catch (Throwable e) {
                    // Other failures are logged and converted with ServiceException.from before
                    // being sent back; a RemoteException while sending is dropped.
                    try {
                        SdkLog.e("AppFunctionService", "[Service] disableAppFunction failed", e);
                        asyncResult.onError(ServiceException.from(e));
                    } catch (RemoteException e2) {
                        // Client process died - nothing to log
                    }
                    // Errors are rethrown only after the client has been notified; exceptions end
                    // here once reported.
                    if(e instanceof Error) {
                        throw (Error) e;
                    }
                }
            }
        });
    }

    @Override
    public void enableAppFunction(final String functionIdentifier, final IAsyncResult asyncResult) {
        // Same flow as disableAppFunction: UID captured on the binder thread, work done on the
        // executor, outcome sent via asyncResult.
        final int callingUid = getCallingUid();
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                final Bundle bundle;
                try {
                    bundle = new Bundle();
                    serviceApi.enableAppFunction(createApiCallContext(callingUid), functionIdentifier);
                    asyncResult.onSuccess(bundle);
                } catch (RemoteException e) {
                    // Client process died - nothing to log, just return
                } catch (Throwable e) {
                    try {
                        SdkLog.e("AppFunctionService", "[Service] enableAppFunction failed", e);
                        asyncResult.onError(ServiceException.from(e));
                    } catch (RemoteException e2) {
                        // Client process died - nothing to log
                    }
                    if(e instanceof Error) {
                        throw (Error) e;
                    }
                }
            }
        });
    }

    @Override
    public void enableAppFunctionsBySchemaCategory(final String schemaCategory, final IAsyncResult asyncResult) {
        // Same pattern, applied to a schema category instead of one function identifier; the
        // string is passed through unchecked.
        final int callingUid = getCallingUid();
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                final Bundle bundle;
                try {
                    bundle = new Bundle();
                    serviceApi.enableAppFunctionsBySchemaCategory(createApiCallContext(callingUid), schemaCategory);
                    asyncResult.onSuccess(bundle);
                } catch (RemoteException e) {
                    // Client process died - nothing to log, just return
                } catch (Throwable e) {
                    try {
                        SdkLog.e("AppFunctionService", "[Service] enableAppFunctionsBySchemaCategory failed", e);
                        asyncResult.onError(ServiceException.from(e));
                    } catch (RemoteException e2) {
                        // Client process died - nothing to log
                    }
                    if(e instanceof Error) {
                        throw (Error) e;
                    }
                }
            }
        });
    }

    @Override
    public void disableAppFunctionsBySchemaCategory(final String schemaCategory, final IAsyncResult asyncResult) {
        // Mirror of enableAppFunctionsBySchemaCategory, differing only in the serviceApi method
        // called.
        final int callingUid = getCallingUid();
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                final Bundle bundle;
                try {
                    bundle = new Bundle();
                    serviceApi.disableAppFunctionsBySchemaCategory(createApiCallContext(callingUid), schemaCategory);
                    asyncResult.onSuccess(bundle);
                } catch (RemoteException e) {
                    // Client process died - nothing to log, just return
                } catch (Throwable e) {
                    try {
                        SdkLog.e("AppFunctionService", "[Service] disableAppFunctionsBySchemaCategory failed", e);
                        asyncResult.onError(ServiceException.from(e));
                    } catch (RemoteException e2) {
                        // Client process died - nothing to log
                    }
                    if(e instanceof Error) {
                        throw (Error) e;
                    }
                }
            }
        });
    }

    @Override
    public void applicationClosed(final IAsyncResult asyncResult) {
        // Takes only the callback; which app closed is known only from the package derived from
        // the captured UID.
        final int callingUid = getCallingUid();
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                final Bundle bundle;
                try {
                    bundle = new Bundle();
                    serviceApi.applicationClosed(createApiCallContext(callingUid));
                    asyncResult.onSuccess(bundle);
                } catch (RemoteException e) {
                    // Client process died - nothing to log, just return
                } catch (Throwable e) {
                    try {
                        SdkLog.e("AppFunctionService", "[Service] applicationClosed failed", e);
                        asyncResult.onError(ServiceException.from(e));
                    } catch (RemoteException e2) {
                        // Client process died - nothing to log
                    }
                    if(e instanceof Error) {
                        throw (Error) e;
                    }
                }
            }
        });
    }

    @Override
    public void applicationOpened(final IAsyncResult asyncResult) {
        // Counterpart of applicationClosed, with identical capture, dispatch and error reporting.
        final int callingUid = getCallingUid();
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                final Bundle bundle;
                try {
                    bundle = new Bundle();
                    serviceApi.applicationOpened(createApiCallContext(callingUid));
                    asyncResult.onSuccess(bundle);
                } catch (RemoteException e) {
                    // Client process died - nothing to log, just return
                } catch (Throwable e) {
                    try {
                        SdkLog.e("AppFunctionService", "[Service] applicationOpened failed", e);
                        asyncResult.onError(ServiceException.from(e));
                    } catch (RemoteException e2) {
                        // Client process died - nothing to log
                    }
                    if(e instanceof Error) {
                        throw (Error) e;
                    }
                }
            }
        });
    }

    /**
     * Called inside each task, so the PackageManager lookup runs on the worker thread rather than
     * the binder thread.
     */
    private ApiCallContext createApiCallContext(int callingUid) {
        return new ApiCallContext(getCallingPackageName(callingUid));
    }

    /**
     * Maps a UID to one package name, falling back to unknown when there is no Context, no package
     * or a SecurityException.
     */
    private String getCallingPackageName(int callingUid) {
        if (context == null) {
            return UNKNOWN_PACKAGE;
        }
        try {
            PackageManager pm = context.getPackageManager();
            String[] packages = pm.getPackagesForUid(callingUid);
            // A shared UID can hold several packages and the first is used: packages {a, b} give
            // a, while null or an empty array give unknown.
            return (packages != null && packages.length > 0) ? packages[0] : UNKNOWN_PACKAGE;
        } catch (SecurityException e) {
            // Denial is logged and treated like an unmapped UID rather than failing the call.
            SdkLog.e("AppFunctionService", "Security exception getting calling package", e);
            return UNKNOWN_PACKAGE;
        }
    }
}
