package com.yandex.tv.features.appfunctions.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.RemoteException;

import androidx.annotation.NonNull;

import com.yandex.tv.features.appfunctions.sdk.ipc.ExecuteAppFunctionRequestIpc;
import com.yandex.tv.features.appfunctions.sdk.ipc.ExecuteAppFunctionResponseIpc;
import com.yandex.tv.services.common.ApiCallContext;
import com.yandex.tv.services.common.ServiceException;
import com.yandex.tv.services.common.internal.IAsyncResult;
import com.yandex.tv.services.common.internal.SdkLog;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Binder for IExecuteAppFunctionService.
 * Implements the AIDL interface and delegates to ExecuteAppFunctionServiceApi.
 */
public class ExecuteAppFunctionServiceBinder extends IExecuteAppFunctionService.Stub {

    private static final String UNKNOWN_PACKAGE = "unknown";

    private final ExecutorService executorService;
    private final ExecuteAppFunctionServiceApi serviceApi;
    private final Context context;

    public ExecuteAppFunctionServiceBinder(ExecuteAppFunctionServiceApi serviceApi) {
        this(serviceApi, Executors.newSingleThreadExecutor());
    }

    /**
     * Constructor with explicit executor.
     * @param serviceApi The implementation to delegate calls to
     * @param executorService ExecutorService for async operations
     */
    public ExecuteAppFunctionServiceBinder(
            @NonNull ExecuteAppFunctionServiceApi serviceApi,
            @NonNull ExecutorService executorService
    ) {
        this.context = null;
        this.serviceApi = Objects.requireNonNull(serviceApi);
        this.executorService = Objects.requireNonNull(executorService);
    }

    /**
     * Constructor with context.
     * Creates its own ExecutorService internally.
     * @param context Context for package name resolution
     * @param serviceApi The implementation to delegate calls to
     */
    public ExecuteAppFunctionServiceBinder(
            @NonNull Context context,
            @NonNull ExecuteAppFunctionServiceApi serviceApi
    ) {
        this.context = context;
        this.serviceApi = Objects.requireNonNull(serviceApi);
        this.executorService = Executors.newSingleThreadExecutor();
    }

    @Override
    public void onExecuteFunction(
            final ExecuteAppFunctionRequestIpc request,
            final String callingPackage,
            final IAsyncResult asyncResult
    ) {
        // The caller is the package of the calling uid, read here on the binder thread; the
        // package name that the client passes is not trusted.
        final int callingUid = getCallingUid();
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    Bundle bundle = new Bundle();
                    ExecuteAppFunctionResponseIpc response = serviceApi.onExecuteFunction(
                            request, createApiCallContext(callingUid).getCallerPackageName());
                    bundle.putParcelable(null, response);
                    asyncResult.onSuccess(bundle);
                } catch (RemoteException ignore) {
                } catch (Throwable t) {
                    try {
                        SdkLog.e("ExecuteAppFunctionService", "[Service] onExecuteFunction failed", t);
                        asyncResult.onError(ServiceException.from(t));
                    } catch (RemoteException ignore) {
                    }
                    if (t instanceof Error) {
                        throw t;
                    }
                }
            }
        });
    }

    /**
     * Lets queued calls finish, then ends the executor's thread. The service calls it when it is
     * destroyed.
     */
    public void shutdown() {
        executorService.shutdown();
    }

    /**
     * Creates ApiCallContext from the calling UID.
     * @param callingUid The calling UID from Binder.getCallingUid()
     * @return ApiCallContext with resolved package name
     */
    private ApiCallContext createApiCallContext(int callingUid) {
        return new ApiCallContext(getCallingPackageName(callingUid));
    }

    /**
     * Resolves the calling package name from UID.
     * Uses context to query PackageManager.
     * @param uid The calling UID
     * @return Package name or "unknown" if cannot be resolved
     */
    private String getCallingPackageName(int uid) {
        String result = UNKNOWN_PACKAGE;
        if (context != null) {
            try {
                PackageManager pm = context.getPackageManager();
                String[] packages = pm.getPackagesForUid(uid);
                if (packages != null && packages.length > 0) {
                    result = packages[0];
                }
            } catch (SecurityException e) {
                SdkLog.e("ExecuteAppFunctionService", "Security exception getting calling package", e);
            }
        }
        return result;
    }
}
