/*
 * Defines a Binder contract for switching app functions on and off, either one by identifier or in
 * bulk by schema category, and for telling the service that the application was opened or closed.
 * Callers obtain an implementation through Stub.asInterface, which returns the Stub itself inside
 * the same process and a Proxy over the remote binder otherwise. The Proxy writes the interface
 * token, the optional string argument and the callback binder into a Parcel and sends it under a
 * fixed transaction code. Stub.onTransact reads those values back in the same order and calls the
 * matching abstract method. No reply parcel carries results: every outcome, failures included,
 * reaches the caller through the IAsyncResult callback.
 */
package com.yandex.tv.features.appfunctions.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.yandex.tv.services.common.ServiceException;
import com.yandex.tv.services.common.internal.IAsyncResult;

/**
 * Binder interface for enabling and disabling app functions.
 */
public interface IAppFunctionService extends IInterface {

  void enableAppFunction(String functionIdentifier, IAsyncResult asyncResult)
      throws RemoteException;

  void disableAppFunction(String functionIdentifier, IAsyncResult asyncResult)
      throws RemoteException;

  void enableAppFunctionsBySchemaCategory(
      String schemaCategory, IAsyncResult asyncResult) throws RemoteException;

  void disableAppFunctionsBySchemaCategory(
      String schemaCategory, IAsyncResult asyncResult) throws RemoteException;

  void applicationOpened(IAsyncResult asyncResult) throws RemoteException;

  void applicationClosed(IAsyncResult asyncResult) throws RemoteException;

  public static abstract class Stub extends Binder implements IAppFunctionService {

    /**
     * Token that the Proxy writes first in every call and that enforceInterface checks on arrival,
     * so both processes must use exactly this string; it is also the answer to
     * INTERFACE_TRANSACTION.
     */
    private static final String DESCRIPTOR =
        "com.yandex.tv.features.appfunctions.sdk.IAppFunctionService";

    /**
     * Codes that Proxy and Stub must agree on, one per method and all distinct. Binder accepts
     * user codes only from FIRST_CALL_TRANSACTION (1) to LAST_CALL_TRANSACTION (16777215); the
     * largest here, 12210020, lies inside that range.
     */
    static final int TRANSACTION_enableAppFunction = 12210020;
    static final int TRANSACTION_disableAppFunction = 7870405;
    static final int TRANSACTION_enableAppFunctionsBySchemaCategory = 5242528;
    static final int TRANSACTION_disableAppFunctionsBySchemaCategory = 2899947;
    static final int TRANSACTION_applicationOpened = 6061531;
    static final int TRANSACTION_applicationClosed = 10925865;

    /**
     * Registering this object under DESCRIPTOR lets queryLocalInterface in asInterface find it
     * when caller and service share a process.
     */
    public Stub() {
      this.attachInterface(this, DESCRIPTOR);
    }

    /**
     * Returns null for a null binder. A binder owned by this process resolves to its Stub
     * directly, so no parceling happens; any other binder is wrapped in a new Proxy.
     */
    public static IAppFunctionService asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (iin instanceof IAppFunctionService) {
        return (IAppFunctionService) iin;
      }
      return new Proxy(obj);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    /**
     * Runs on a Binder thread of the service process and returns true for every code this class
     * handles, whatever the outcome of the call.
     */
    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      String descriptor = DESCRIPTOR;
      switch (code) {
        case TRANSACTION_enableAppFunction: {
          // Throws before any argument is read if the token is missing or differs, so a caller
          // built against another interface is rejected.
          data.enforceInterface(descriptor);
          // Reads must follow the Proxy's write order, the string and then the callback binder, or
          // the values would be misread.
          String functionIdentifier = data.readString();
          IAsyncResult asyncResult = IAsyncResult.Stub.asInterface(data.readStrongBinder());
          // An exception thrown by the implementation is turned into a ServiceException and sent
          // to the caller's onError, so it never propagates through the Binder.
          try {
            this.enableAppFunction(functionIdentifier, asyncResult);
          } catch (Exception e) {
            asyncResult.onError(ServiceException.from(e));
          }

          return true;
        }
        case TRANSACTION_disableAppFunction: {
          data.enforceInterface(descriptor);
          String functionIdentifier = data.readString();
          IAsyncResult asyncResult = IAsyncResult.Stub.asInterface(data.readStrongBinder());
          try {
            this.disableAppFunction(functionIdentifier, asyncResult);
          } catch (Exception e) {
            asyncResult.onError(ServiceException.from(e));
          }

          return true;
        }
        case TRANSACTION_enableAppFunctionsBySchemaCategory: {
          data.enforceInterface(descriptor);
          String schemaCategory = data.readString();
          IAsyncResult asyncResult = IAsyncResult.Stub.asInterface(data.readStrongBinder());
          try {
            this.enableAppFunctionsBySchemaCategory(schemaCategory, asyncResult);
          } catch (Exception e) {
            asyncResult.onError(ServiceException.from(e));
          }

          return true;
        }
        case TRANSACTION_disableAppFunctionsBySchemaCategory: {
          data.enforceInterface(descriptor);
          String schemaCategory = data.readString();
          IAsyncResult asyncResult = IAsyncResult.Stub.asInterface(data.readStrongBinder());
          try {
            this.disableAppFunctionsBySchemaCategory(schemaCategory, asyncResult);
          } catch (Exception e) {
            asyncResult.onError(ServiceException.from(e));
          }

          return true;
        }
        // This call and applicationClosed carry only the callback binder, with no string before
        // it.
        case TRANSACTION_applicationOpened: {
          data.enforceInterface(descriptor);
          IAsyncResult asyncResult = IAsyncResult.Stub.asInterface(data.readStrongBinder());
          try {
            this.applicationOpened(asyncResult);
          } catch (Exception e) {
            asyncResult.onError(ServiceException.from(e));
          }
  
            return true;
        }
        case TRANSACTION_applicationClosed: {
          data.enforceInterface(descriptor);
          IAsyncResult asyncResult = IAsyncResult.Stub.asInterface(data.readStrongBinder());
          try {
            this.applicationClosed(asyncResult);
          } catch (Exception e) {
            asyncResult.onError(ServiceException.from(e));
          }
  
          return true;
        }
        // Answers the framework's descriptor query by writing DESCRIPTOR into the reply.
        case INTERFACE_TRANSACTION: {
          reply.writeString(descriptor);
          return true;
        }
      }
      // Codes not listed above go to Binder's default handling, which returns false for an unknown
      // code; on the calling side that false makes the Proxy report a contract violation.
      return super.onTransact(code, data, reply, flags);
    }

    /**
     * Client-side implementation that turns each method call into one transaction on the remote
     * binder.
     */
    private static class Proxy implements IAppFunctionService {
      
      private IBinder mRemote;

      Proxy(IBinder remote) {
        mRemote = remote;
      }

      @Override
      public IBinder asBinder() {
        // Returns the wrapped remote binder rather than the proxy, so the same remote object can
        // be handed on or compared.
        return mRemote;
      }

      public java.lang.String getInterfaceDescriptor() {
        return DESCRIPTOR;
      }

      @Override
      public void enableAppFunction(String functionIdentifier, IAsyncResult asyncResult)
          throws RemoteException {
        // Pooled parcel. The argument order written here, token, identifier and then callback, is
        // the order the Stub reads in.
        Parcel data = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeString(functionIdentifier);
          data.writeStrongBinder(asyncResult.asBinder());
          // Flags 0 make the call block until the remote onTransact returns, but with a null reply
          // nothing comes back except the handled flag. False means the remote did not recognise
          // the code and is reported through onError. A RemoteException, for example from a dead
          // remote process, propagates to the caller instead of reaching the callback.
          boolean result = mRemote.transact(TRANSACTION_enableAppFunction, data, null, 0);
          if (!result) {
            String message = "AppFunctionService.enableAppFunction transaction failed";
            asyncResult.onError(new ServiceException(ServiceException.ERROR_CODE_IPC_CONTRACT_VIOLATION, message));
          }
        } finally {
          // Recycling in finally returns the parcel to the pool even when transact throws.
          data.recycle();
        }
      }

      @Override
      public void disableAppFunction(String functionIdentifier, IAsyncResult asyncResult)
          throws RemoteException {
        // Same framing as enableAppFunction, sent under the disable code.
        Parcel data = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeString(functionIdentifier);
          data.writeStrongBinder(asyncResult.asBinder());
          boolean result = mRemote.transact(TRANSACTION_disableAppFunction, data, null, 0);
          if (!result) {
            String message = "AppFunctionService.disableAppFunction transaction failed";
            asyncResult.onError(new ServiceException(ServiceException.ERROR_CODE_IPC_CONTRACT_VIOLATION, message));
          }
        } finally {
          data.recycle();
        }
      }

      @Override
      public void enableAppFunctionsBySchemaCategory(
          String schemaCategory, IAsyncResult asyncResult) throws RemoteException {
        // Same framing, but the string is a schema category, so one call can affect several
        // functions.
        Parcel data = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeString(schemaCategory);
          data.writeStrongBinder(asyncResult.asBinder());
          boolean result =
              mRemote.transact(TRANSACTION_enableAppFunctionsBySchemaCategory, data, null, 0);
          if (!result) {
            String message = "AppFunctionService.enableAppFunctionsBySchemaCategory transaction failed";
            asyncResult.onError(new ServiceException(ServiceException.ERROR_CODE_IPC_CONTRACT_VIOLATION, message));
          }
        } finally {
          data.recycle();
        }
      }

      @Override
      public void disableAppFunctionsBySchemaCategory(
          String schemaCategory, IAsyncResult asyncResult) throws RemoteException {
        // Mirror of the enable-by-category call, sent under its own code.
        Parcel data = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeString(schemaCategory);
          data.writeStrongBinder(asyncResult.asBinder());
          boolean result =
              mRemote.transact(TRANSACTION_disableAppFunctionsBySchemaCategory, data, null, 0);
          if (!result) {
            String message = "AppFunctionService.disableAppFunctionsBySchemaCategory transaction failed";
            asyncResult.onError(new ServiceException(ServiceException.ERROR_CODE_IPC_CONTRACT_VIOLATION, message));
          }
        } finally {
          data.recycle();
        }
      }

      @Override
      public void applicationClosed(IAsyncResult asyncResult) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          // Only the token and callback are written, because the Stub's applicationClosed case
          // reads nothing else.
          data.writeStrongBinder(asyncResult.asBinder());
          boolean result =
              mRemote.transact(TRANSACTION_applicationClosed, data, null, 0);
          if (!result) {
            String message = "AppFunctionService.applicationClosed transaction failed";
            asyncResult.onError(new ServiceException(ServiceException.ERROR_CODE_IPC_CONTRACT_VIOLATION, message));
          }
        } finally {
          data.recycle();
        }
      }

      @Override
      public void applicationOpened(IAsyncResult asyncResult) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          // Same two-value layout as applicationClosed, sent under the opened code.
          data.writeStrongBinder(asyncResult.asBinder());
          boolean result =
              mRemote.transact(TRANSACTION_applicationOpened, data, null, 0);
          if (!result) {
            String message = "AppFunctionService.applicationOpened transaction failed";
            asyncResult.onError(new ServiceException(ServiceException.ERROR_CODE_IPC_CONTRACT_VIOLATION, message));
          }
        } finally {
          data.recycle();
        }
      }
    }
  }
}
