/*
 * Defines a one-method Binder contract through which a caller asks a service to execute an app
 * function, passing a parcelable request, the caller's package name and a callback.
 * Stub.asInterface yields the Stub itself inside the same process and a Proxy otherwise. The Proxy
 * packs the token, request, package name and callback binder into a Parcel in that order, and
 * Stub.onTransact unpacks them in the same order before calling onExecuteFunction. Results and
 * errors return only through IAsyncResult.
 */
package com.yandex.tv.features.appfunctions.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.yandex.tv.features.appfunctions.sdk.ipc.ExecuteAppFunctionRequestIpc;
import com.yandex.tv.services.common.ServiceException;
import com.yandex.tv.services.common.internal.IAsyncResult;

/**
 * Binder interface for executing app functions.
 */
public interface IExecuteAppFunctionService extends IInterface {

  void onExecuteFunction(
      ExecuteAppFunctionRequestIpc request,
      String clientPackageName,
      IAsyncResult asyncResult)
      throws RemoteException;

  public static abstract class Stub extends Binder implements IExecuteAppFunctionService {

    private static final String DESCRIPTOR =
        "com.yandex.tv.features.appfunctions.sdk.IExecuteAppFunctionService";

    /**
     * Must match on both sides and stay within the Binder user range from 1 to 16777215.
     */
    static final int TRANSACTION_onExecuteFunction = 5165850;

    public Stub() {
      this.attachInterface(this, DESCRIPTOR);
    }

    public static IExecuteAppFunctionService asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (iin instanceof IExecuteAppFunctionService) {
        return (IExecuteAppFunctionService) iin;
      }
      return new Proxy(obj);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      String descriptor = DESCRIPTOR;
      switch (code) {
        case TRANSACTION_onExecuteFunction: {
          data.enforceInterface(descriptor);
          // The request class's own class loader is passed so the receiving process can
          // instantiate it. A null request written by the Proxy comes back as null.
          ExecuteAppFunctionRequestIpc request =
              data.readParcelable(ExecuteAppFunctionRequestIpc.class.getClassLoader());
          // The package name is whatever string the Proxy wrote and is passed on as received.
          String clientPackageName = data.readString();
          IAsyncResult asyncResult = IAsyncResult.Stub.asInterface(data.readStrongBinder());
          // Failures in the implementation reach the caller as onError, and the transaction still
          // reports success.
          try {
            this.onExecuteFunction(request, clientPackageName, asyncResult);
          } catch (Exception e) {
            asyncResult.onError(ServiceException.from(e));
          }

          return true;
        }
        case INTERFACE_TRANSACTION: {
          reply.writeString(descriptor);
          return true;
        }
      }
      return super.onTransact(code, data, reply, flags);
    }

    private static class Proxy implements IExecuteAppFunctionService {
      
      private IBinder mRemote;

      Proxy(IBinder remote) {
        mRemote = remote;
      }

      @Override
      public IBinder asBinder() {
        return mRemote;
      }

      public java.lang.String getInterfaceDescriptor() {
        return DESCRIPTOR;
      }
      
      @Override
      public void onExecuteFunction(
          ExecuteAppFunctionRequestIpc request,
          String clientPackageName,
          IAsyncResult asyncResult)
          throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          // Flags 0 write the request as a plain argument, not as a return value.
          data.writeParcelable(request, 0);
          data.writeString(clientPackageName);
          data.writeStrongBinder(asyncResult.asBinder());
          // Blocks until the remote onTransact returns. Only the handled flag is checked, and
          // false becomes a contract-violation error on the callback.
          boolean result =
              mRemote.transact(TRANSACTION_onExecuteFunction, data, null, 0);
          if (!result) {
            String message = "ExecuteAppFunctionService.onExecuteFunction transaction failed";
            asyncResult.onError(new ServiceException(ServiceException.ERROR_CODE_IPC_CONTRACT_VIOLATION, message));
          }
        } finally {
          // Releases the pooled parcel even when writing or transacting throws.
          data.recycle();
        }
      }
    }
  }
}
