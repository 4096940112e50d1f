/*
 * Client side of a remote app-function service reached by Android service binding. Callers can
 * enable or disable one function by identifier, or functions by schema category, and can report
 * the application opening or closing. Factory builds an explicit bind intent with a fixed action
 * and target package, plus one fallback intent per fallback package, and passes them to
 * AppFunctionServiceRemoteSdk. Each call creates a future and wraps the AIDL call in a local
 * RequestImpl, which is both the request and the IAsyncResult callback, then submits it to the
 * inherited AbstractServiceRemoteSdk. The future completes with null on a non-null reply bundle
 * and fails with a ServiceException otherwise.
 */
package com.yandex.tv.features.appfunctions.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import androidx.annotation.NonNull;

import com.yandex.tv.services.common.ServiceException;
import com.yandex.tv.services.common.ServiceFuture;
import com.yandex.tv.services.common.ServiceSdk2;
import com.yandex.tv.services.common.internal.AbstractServiceRemoteSdk;
import com.yandex.tv.services.common.internal.CompletableServiceFuture;
import com.yandex.tv.services.common.internal.IAsyncResult;
import com.yandex.tv.services.common.internal.SdkLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Every operation is asynchronous and returns a ServiceFuture<Void>: success carries no value, and
 * failure carries a ServiceException.
 */
public interface AppFunctionServiceSdk2 extends ServiceSdk2 {

    /**
     * functionIdentifier is forwarded unchanged to the service's disableAppFunction; nothing on
     * this side checks it.
     */
    ServiceFuture<Void> disableAppFunction(String functionIdentifier);

    ServiceFuture<Void> enableAppFunction(String functionIdentifier);

    /**
     * Works by schema category instead of by function identifier; the category string is forwarded
     * as is.
     */
    ServiceFuture<Void> enableAppFunctionsBySchemaCategory(String schemaCategory);

    ServiceFuture<Void> disableAppFunctionsBySchemaCategory(String schemaCategory);

    /**
     * The two lifecycle notifications take no argument; their futures complete only when the
     * service replies.
     */
    ServiceFuture<Void> applicationClosed();

    ServiceFuture<Void> applicationOpened();

    /**
     * Static helpers that build AppFunctionServiceRemoteSdk instances; callers need them because
     * that class's constructor is package-private.
     */
    final class Factory {

        public static @NonNull AppFunctionServiceSdk2 create(@NonNull Context context) {
            // An empty list makes the loop in the three-argument create build no fallback intents,
            // so only the primary intent is handed on.
            ArrayList<String> fallbackTargetPackageNames = new ArrayList<>(); // disabled fallback
            return create(context, "com.yandex.io.sdk", fallbackTargetPackageNames);
        }

        /**
         * Builds an explicit intent for targetPackageName with the bind action, then one more
         * intent with the same action for each fallback package, in list order. For example, two
         * fallback names give a fallbackIntents list of size two, and an empty list gives an empty
         * one.
         */
        public static @NonNull AppFunctionServiceSdk2 create(
                @NonNull
                Context context,
                @NonNull
                String targetPackageName,
                @NonNull
                List<String> fallbackTargetPackageNames
        ) {
            Intent intent = new Intent();
            // Setting the package makes the intent explicit, which Android requires when binding
            // to a service.
            intent.setPackage(targetPackageName);
            // The service must declare this action for the intent to resolve; the fallback intents
            // use the same string, so both places must change together.
            intent.setAction("com.yandex.tv.action.BIND_APP_FUNCTION_SERVICE");

            final List<Intent> fallbackIntents = new ArrayList<>();
            for (String fallbackPackageName: fallbackTargetPackageNames) {
                final Intent fallbackIntent = new Intent();
                fallbackIntent.setPackage(fallbackPackageName);
                fallbackIntent.setAction("com.yandex.tv.action.BIND_APP_FUNCTION_SERVICE");
                fallbackIntents.add(fallbackIntent);
            }
            // The service name matches the log tag used throughout the remote class.
            return new AppFunctionServiceRemoteSdk(context, "AppFunctionService", intent, fallbackIntents);
        }
    }

    /**
     * Implements each interface call the same way. The type parameter ties the inherited binding
     * code to IAppFunctionService, which getTypedService produces from the bound binder.
     */
    final class AppFunctionServiceRemoteSdk extends AbstractServiceRemoteSdk<IAppFunctionService> implements AppFunctionServiceSdk2 {

        AppFunctionServiceRemoteSdk(
                Context context,
                String serviceName,
                Intent bindIntent,
                List<Intent> fallbackBindIntents
        ) {
            super(context, serviceName, bindIntent, fallbackBindIntents);
        }

        @Override
        protected ServiceException doConnect(boolean blockConnectAfterSdkShutdown) {
            return super.doConnect(blockConnectAfterSdkShutdown);
        }

        @Override
        public ServiceFuture<Void> disableAppFunction(String functionIdentifier) {
            SdkLog.d("AppFunctionService", "[Service] disableAppFunction call");
            // Created before the request so that RequestImpl can capture it; it goes back to the
            // caller at once and is completed later from onSuccess or onError.
            final CompletableServiceFuture<Void> future = new CompletableServiceFuture<>();
            // One object serves as both the request and the reply channel: execute passes this as
            // the IAsyncResult, so the service answers by calling onSuccess or onError on the same
            // object.
            class RequestImpl extends IAsyncResult.Stub implements ServiceRequest<IAppFunctionService> {
                @Override
                public void execute(IAppFunctionService service) throws RemoteException {
                    // functionIdentifier is captured from the enclosing method; a RemoteException
                    // thrown here leaves execute and goes to the inherited submit code.
                    service.disableAppFunction(functionIdentifier, this);
                }
                @Override
                public void onSuccess(Bundle bundle) {
                    // A null bundle breaks the reply contract. It becomes an
                    // ERROR_CODE_IPC_CONTRACT_VIOLATION routed through onError, so the future
                    // still completes, but exceptionally.
                    if (bundle == null) {
                        SdkLog.e("AppFunctionService", "[Service] disableAppFunction returned null bundle");
                        onError(new ServiceException(ServiceException.ERROR_CODE_IPC_CONTRACT_VIOLATION, "AppFunctionService.disableAppFunction returned null bundle"));
                        return;
                    }
                    // The result type is Void, so nothing is read from the bundle after its class
                    // loader is set.
                    bundle.setClassLoader(AppFunctionServiceSdk2.class.getClassLoader());
                    // Null is the only success value for a Void future; any non-null bundle counts
                    // as success, whatever it contains.
                    future.complete(null);
                    SdkLog.d("AppFunctionService", "[Service] disableAppFunction done");
                }
                @Override
                public void onError(ServiceException e) {
                    // Replaces a null exception from the remote side, so completeExceptionally
                    // always receives a ServiceException carrying a contract-violation code.
                    if (e == null) {
                        SdkLog.e("AppFunctionService", "[Service] disableAppFunction returned null exception");
                        e = new ServiceException(ServiceException.ERROR_CODE_IPC_CONTRACT_VIOLATION, "AppFunctionService.disableAppFunction returned null exception");
                    }
                    future.completeExceptionally(e);
                    SdkLog.d("AppFunctionService", "[Service] disableAppFunction exception", e);
                }
            }
            // submit is inherited from AbstractServiceRemoteSdk; the returned future is not
            // completed here, only by the callbacks above.
            submit(new RequestImpl());
            return future;
        }

        @Override
        public ServiceFuture<Void> enableAppFunction(String functionIdentifier) {
            SdkLog.d("AppFunctionService", "[Service] enableAppFunction call");
            final CompletableServiceFuture<Void> future = new CompletableServiceFuture<>();
            class RequestImpl extends IAsyncResult.Stub implements ServiceRequest<IAppFunctionService> {
                @Override
                public void execute(IAppFunctionService service) throws RemoteException {
                    service.enableAppFunction(functionIdentifier, this);
                }

                @Override
                public void onSuccess(Bundle bundle) {
                    if (bundle == null) {
                        SdkLog.e("AppFunctionService", "[Service] enableAppFunction returned null bundle");
                        onError(new ServiceException(ServiceException.ERROR_CODE_IPC_CONTRACT_VIOLATION, "AppFunctionService.enableAppFunction returned null bundle"));
                        return;
                    }
                    bundle.setClassLoader(AppFunctionServiceSdk2.class.getClassLoader());
                    future.complete(null);
                    SdkLog.d("AppFunctionService", "[Service] enableAppFunction done");
                }
                @Override
                public void onError(ServiceException e) {
                    if (e == null) {
                        SdkLog.e("AppFunctionService", "[Service] enableAppFunction returned null exception");
                        e = new ServiceException(ServiceException.ERROR_CODE_IPC_CONTRACT_VIOLATION, "AppFunctionService.enableAppFunction returned null exception");
                    }
                    future.completeExceptionally(e);
                    SdkLog.d("AppFunctionService", "[Service] enableAppFunction exception", e);
                }
            }
            submit(new RequestImpl());
            return future;
        }

        @Override
        public ServiceFuture<Void> enableAppFunctionsBySchemaCategory(String schemaCategory) {
            SdkLog.d("AppFunctionService", "[Service] enableAppFunctionsBySchemaCategory call");
            final CompletableServiceFuture<Void> future = new CompletableServiceFuture<>();
            class RequestImpl extends IAsyncResult.Stub implements ServiceRequest<IAppFunctionService> {
                @Override
                public void execute(IAppFunctionService service) throws RemoteException {
                    service.enableAppFunctionsBySchemaCategory(schemaCategory, this);
                }

                @Override
                public void onSuccess(Bundle bundle) {
                    if (bundle == null) {
                        SdkLog.e("AppFunctionService", "[Service] enableAppFunctionsBySchemaCategory returned null bundle");
                        onError(new ServiceException(ServiceException.ERROR_CODE_IPC_CONTRACT_VIOLATION, "AppFunctionService.enableAppFunctionsBySchemaCategory returned null bundle"));
                        return;
                    }
                    bundle.setClassLoader(AppFunctionServiceSdk2.class.getClassLoader());
                    future.complete(null);
                    SdkLog.d("AppFunctionService", "[Service] enableAppFunctionsBySchemaCategory done");
                }
                @Override
                public void onError(ServiceException e) {
                    if (e == null) {
                        SdkLog.e("AppFunctionService", "[Service] enableAppFunctionsBySchemaCategory returned null exception");
                        e = new ServiceException(ServiceException.ERROR_CODE_IPC_CONTRACT_VIOLATION, "AppFunctionService.enableAppFunctionsBySchemaCategory returned null exception");
                    }
                    future.completeExceptionally(e);
                    SdkLog.d("AppFunctionService", "[Service] enableAppFunctionsBySchemaCategory exception", e);
                }
            }
            submit(new RequestImpl());
            return future;
        }

        @Override
        public ServiceFuture<Void> disableAppFunctionsBySchemaCategory(String schemaCategory) {
            SdkLog.d("AppFunctionService", "[Service] disableAppFunctionsBySchemaCategory call");
            final CompletableServiceFuture<Void> future = new CompletableServiceFuture<>();
            class RequestImpl extends IAsyncResult.Stub implements ServiceRequest<IAppFunctionService> {
                @Override
                public void execute(IAppFunctionService service) throws RemoteException {
                    service.disableAppFunctionsBySchemaCategory(schemaCategory, this);
                }
                @Override
                public void onSuccess(Bundle bundle) {
                    if (bundle == null) {
                        SdkLog.e("AppFunctionService", "[Service] disableAppFunctionsBySchemaCategory returned null bundle");
                        onError(new ServiceException(ServiceException.ERROR_CODE_IPC_CONTRACT_VIOLATION, "AppFunctionService.disableAppFunctionsBySchemaCategory returned null bundle"));
                        return;
                    }
                    bundle.setClassLoader(AppFunctionServiceSdk2.class.getClassLoader());
                    future.complete(null);
                    SdkLog.d("AppFunctionService", "[Service] disableAppFunctionsBySchemaCategory done");
                }
                @Override
                public void onError(ServiceException e) {
                    if (e == null) {
                        SdkLog.e("AppFunctionService", "[Service] disableAppFunctionsBySchemaCategory returned null exception");
                        e = new ServiceException(ServiceException.ERROR_CODE_IPC_CONTRACT_VIOLATION, "AppFunctionService.disableAppFunctionsBySchemaCategory returned null exception");
                    }
                    future.completeExceptionally(e);
                    SdkLog.d("AppFunctionService", "[Service] disableAppFunctionsBySchemaCategory exception", e);
                }
            }
            submit(new RequestImpl());
            return future;
        }

        @Override
        public ServiceFuture<Void> applicationClosed() {
            SdkLog.d("AppFunctionService", "[Service] applicationClosed call");
            final CompletableServiceFuture<Void> future = new CompletableServiceFuture<>();
            final class RequestImpl extends IAsyncResult.Stub implements ServiceRequest<IAppFunctionService> {
                @Override
                public void execute(IAppFunctionService service) throws RemoteException {
                    service.applicationClosed(this);
                }
                @Override
                public void onSuccess(Bundle bundle) {
                    if (bundle == null) {
                        SdkLog.e("AppFunctionService", "[Service] applicationClosed returned null bundle");
                        onError(new ServiceException(ServiceException.ERROR_CODE_IPC_CONTRACT_VIOLATION, "AppFunctionService.applicationClosed returned null bundle"));
                        return;
                    }
                    bundle.setClassLoader(AppFunctionServiceSdk2.class.getClassLoader());
                    future.complete(null);
                    SdkLog.d("AppFunctionService", "[Service] applicationClosed done");
                }
                @Override
                public void onError(ServiceException e) {
                    if (e == null) {
                        SdkLog.e("AppFunctionService", "[Service] applicationClosed returned null exception");
                        e = new ServiceException(ServiceException.ERROR_CODE_IPC_CONTRACT_VIOLATION, "AppFunctionService.applicationClosed returned null exception");
                    }
                    future.completeExceptionally(e);
                    SdkLog.d("AppFunctionService", "[Service] applicationClosed exception", e);
                }
            }
            submit(new RequestImpl());
            return future;
        }

        @Override
        public ServiceFuture<Void> applicationOpened() {
            SdkLog.d("AppFunctionService", "[Service] applicationOpened call");
            final CompletableServiceFuture<Void> future = new CompletableServiceFuture<>();
            final class RequestImpl extends IAsyncResult.Stub implements ServiceRequest<IAppFunctionService> {
                @Override
                public void execute(IAppFunctionService service) throws RemoteException {
                    service.applicationOpened(this);
                }
                @Override
                public void onSuccess(Bundle bundle) {
                    if (bundle == null) {
                        SdkLog.e("AppFunctionService", "[Service] applicationOpened returned null bundle");
                        onError(new ServiceException(ServiceException.ERROR_CODE_IPC_CONTRACT_VIOLATION, "AppFunctionService.applicationOpened returned null bundle"));
                        return;
                    }
                    bundle.setClassLoader(AppFunctionServiceSdk2.class.getClassLoader());
                    future.complete(null);
                    SdkLog.d("AppFunctionService", "[Service] applicationOpened done");
                }
                @Override
                public void onError(ServiceException e) {
                    if (e == null) {
                        SdkLog.e("AppFunctionService", "[Service] applicationOpened returned null exception");
                        e = new ServiceException(ServiceException.ERROR_CODE_IPC_CONTRACT_VIOLATION, "AppFunctionService.applicationOpened returned null exception");
                    }
                    future.completeExceptionally(e);
                    SdkLog.d("AppFunctionService", "[Service] applicationOpened exception", e);
                }
            }
            submit(new RequestImpl());
            return future;
        }

        /**
         * Called by the inherited code with the bound IBinder; Stub.asInterface returns the local
         * object when the service runs in this process and a proxy otherwise.
         */
        @Override
        protected IAppFunctionService getTypedService(IBinder binder) {
            return IAppFunctionService.Stub.asInterface(binder);
        }
    }
}
