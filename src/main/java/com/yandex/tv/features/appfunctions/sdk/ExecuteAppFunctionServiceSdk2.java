/*
 * Client side of the execute-app-function service: a caller sends an ExecuteAppFunctionRequestIpc
 * with a package name and gets a future for the ExecuteAppFunctionResponseIpc. Factory builds the
 * bind intent and any fallback intents and returns ExecuteAppFunctionServiceRemoteSdk. Its single
 * call wraps the AIDL request in a RequestImpl that also receives the reply. The reply bundle
 * holds the response under a null key, the key ExecuteAppFunctionServiceBinder writes it with.
 */
package com.yandex.tv.features.appfunctions.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import androidx.annotation.NonNull;

import com.yandex.tv.features.appfunctions.sdk.ipc.ExecuteAppFunctionRequestIpc;
import com.yandex.tv.features.appfunctions.sdk.ipc.ExecuteAppFunctionResponseIpc;
import com.yandex.tv.services.common.ServiceException;
import com.yandex.tv.services.common.ServiceFuture;
import com.yandex.tv.services.common.ServiceSdk2;
import com.yandex.tv.services.common.internal.AbstractServiceRemoteSdk;
import com.yandex.tv.services.common.internal.CompletableServiceFuture;
import com.yandex.tv.services.common.internal.IAsyncResult;
import com.yandex.tv.services.common.internal.SdkLog;

import java.util.ArrayList;
import java.util.List;

public interface ExecuteAppFunctionServiceSdk2 extends ServiceSdk2 {

    ServiceFuture<ExecuteAppFunctionResponseIpc> onExecuteFunction(
            ExecuteAppFunctionRequestIpc requestIpc,
            String callingPackageName
    );

    final class Factory {
        public static @NonNull ExecuteAppFunctionServiceSdk2 create(
                @NonNull
                Context context
        ) {
            ArrayList<String> fallbackTargetPackageNames = new ArrayList<>(); // disabled fallback
            // Passes an empty target package name and an empty fallback list to the three-argument
            // create, so no fallback intents are built.
            return create(context, "", fallbackTargetPackageNames);
        }

        /**
         * Same construction as the app-function factory, but with the execute-specific bind
         * action; each fallback package gets its own intent, in list order.
         */
        public static @NonNull ExecuteAppFunctionServiceSdk2 create(
                @NonNull
                Context context,
                @NonNull
                String targetPackageName,
                @NonNull
                List<String> fallbackTargetPackageNames
        ) {
            final Intent intent = new Intent();
            intent.setPackage(targetPackageName);
            intent.setAction("com.yandex.tv.action.BIND_EXECUTE_APP_FUNCTION_SERVICE");

            final List<Intent> fallbackIntents = new ArrayList<>();
            for (String fallbackPackageName: fallbackTargetPackageNames) {
                final Intent fallbackIntent = new Intent();
                fallbackIntent.setPackage(fallbackPackageName);
                fallbackIntent.setAction("com.yandex.tv.action.BIND_EXECUTE_APP_FUNCTION_SERVICE");
                fallbackIntents.add(fallbackIntent);
            }
            return new ExecuteAppFunctionServiceRemoteSdk(context, "ExecuteAppFunctionService", intent, fallbackIntents);
        }
    }

    final class ExecuteAppFunctionServiceRemoteSdk extends AbstractServiceRemoteSdk<IExecuteAppFunctionService> implements ExecuteAppFunctionServiceSdk2 {

        ExecuteAppFunctionServiceRemoteSdk(
                Context context,
                String name,
                Intent bindIntent,
                List<Intent> fallbackBindIntents
        ) {
            super(context, name, bindIntent, fallbackBindIntents);
        }

        @Override
        protected ServiceException doConnect(boolean blockConnectAfterSdkShutdown) {
            return super.doConnect(blockConnectAfterSdkShutdown);
        }

        @Override
        public ServiceFuture<ExecuteAppFunctionResponseIpc> onExecuteFunction(ExecuteAppFunctionRequestIpc requestIpc, String callingPackageName) {
            SdkLog.d("ExecuteAppFunctionService", "[Service] onExecuteFunction call");
            final CompletableServiceFuture<ExecuteAppFunctionResponseIpc> future = new CompletableServiceFuture<>();
            // Acts as both the ServiceRequest and the IAsyncResult callback, so the reply arrives
            // on this object.
            final class RequestImpl extends IAsyncResult.Stub implements ServiceRequest<IExecuteAppFunctionService> {

                @Override
                public void execute(IExecuteAppFunctionService service) throws RemoteException {
                    service.onExecuteFunction(requestIpc, callingPackageName, this);
                }

                @Override
                public void onSuccess(Bundle bundle) {
                    // A null bundle becomes an ERROR_CODE_IPC_CONTRACT_VIOLATION routed through
                    // onError, so the future fails instead of hanging.
                    if (bundle == null) {
                        SdkLog.e("ExecuteAppFunctionService", "[Service] onExecuteFunction returned null bundle");
                        onError(new ServiceException(ServiceException.ERROR_CODE_IPC_CONTRACT_VIOLATION, "ExecuteAppFunctionService.onExecuteFunction returned null bundle"));
                        return;
                    }
                    // The class loader must be set before getParcelable so that the SDK response
                    // class can be unmarshalled.
                    bundle.setClassLoader(ExecuteAppFunctionServiceSdk2.class.getClassLoader());
                    // A bundle with nothing under the null key yields null, which completes the
                    // future successfully with a null response.
                    final ExecuteAppFunctionResponseIpc result = bundle.getParcelable(null);
                    future.complete(result);
                    SdkLog.d("ExecuteAppFunctionService", "[Service] onExecuteFunction done");
                }

                @Override
                public void onError(ServiceException e) {
                    // Replaces a null exception so the future always fails with a
                    // contract-violation ServiceException.
                    if (e == null) {
                        SdkLog.e("ExecuteAppFunctionService", "[Service] onExecuteFunction returned null exception");
                        e = new ServiceException(ServiceException.ERROR_CODE_IPC_CONTRACT_VIOLATION, "ExecuteAppFunctionService.onExecuteFunction returned null exception");
                    }
                    future.completeExceptionally(e);
                    SdkLog.d("ExecuteAppFunctionService", "[Service] onExecuteFunction exception", e);
                }
            }
            // The future is returned at once; only the callbacks above complete it.
            submit(new RequestImpl());
            return future;
        }

        @Override
        protected IExecuteAppFunctionService getTypedService(IBinder binder) {
            return IExecuteAppFunctionService.Stub.asInterface(binder);
        }
    }
}
