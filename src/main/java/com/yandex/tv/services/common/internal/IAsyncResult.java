/*
 * Defines a one-way Binder callback that reports a Bundle on success or a ServiceException on
 * failure, with the code that carries it between processes. Stub is the receiving side: onTransact
 * reads the marshalled argument and calls the implementation's onSuccess or onError. Proxy is the
 * sending side: it writes the interface token and the argument into a Parcel and transacts without
 * waiting for a reply. asInterface chooses between the local object and a Proxy, and _Parcel marks
 * null arguments so both sides agree on the layout.
 */
package com.yandex.tv.services.common.internal;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.yandex.tv.services.common.ServiceException;

/**
 * Callback to inform caller about finished action (or error).
 */
public interface IAsyncResult extends android.os.IInterface {

    /**
     * Proxy writes this as the interface token and Stub checks it, so both sides must use the same
     * string.
     */
    String DESCRIPTOR = "com.yandex.tv.services.common.internal.IAsyncResult";

    abstract class Stub extends android.os.Binder implements com.yandex.tv.services.common.internal.IAsyncResult {

        /**
         * These codes are shared by Proxy and Stub; they start at 1, which is
         * IBinder.FIRST_CALL_TRANSACTION, so the token check in onTransact applies to both.
         */
        static final int TRANSACTION_onSuccess = 1;
        static final int TRANSACTION_onError = 2;

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface find it when the
            // binder belongs to this process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.yandex.tv.services.common.internal.IAsyncResult interface,
         * generating a proxy if needed.
         */
        public static IAsyncResult asInterface(android.os.IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                // A binder from this process yields the object itself, so calls are direct; a
                // remote binder is wrapped in a Proxy that marshals each call.
                if (((iin != null) && (iin instanceof IAsyncResult))) {
                    return ((IAsyncResult) iin);
                } else {
                    return new IAsyncResult.Stub.Proxy(obj);
                }
            }
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(final int code, final android.os.Parcel data, final android.os.Parcel reply, final int flags) throws android.os.RemoteException {
            //originally this code was created by AIDL. Leave it as is.
            String descriptor = DESCRIPTOR;
            if (code >= android.os.IBinder.FIRST_CALL_TRANSACTION && code <= android.os.IBinder.LAST_CALL_TRANSACTION) {
                // Throws SecurityException if the parcel does not start with the matching token.
                data.enforceInterface(descriptor);
            }
            // Answers the framework's descriptor query without a token check, because that code
            // lies outside the call range.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(descriptor);
                return true;
            }
            switch (code) {
                case TRANSACTION_onSuccess:
                    final android.os.Bundle _arg0 = _Parcel.readTypedObject(data, android.os.Bundle.CREATOR);
                    this.onSuccess(_arg0);
                    break;
                case TRANSACTION_onError:
                    final com.yandex.tv.services.common.ServiceException _arg1 = _Parcel.readTypedObject(data, com.yandex.tv.services.common.ServiceException.CREATOR);
                    this.onError(_arg1);
                    break;
                default:
                    // Unknown codes are left to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
            // No reply is written for either call, which matches the one-way transact in Proxy.
            return true;
        }

        private static class Proxy implements com.yandex.tv.services.common.internal.IAsyncResult {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onSuccess(android.os.Bundle context) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _Parcel.writeTypedObject(_data, context, 0);
                    // With FLAG_ONEWAY, transact returns without waiting for the receiver, so no
                    // reply parcel is needed and the caller does not learn how the receiver
                    // handled the call.
                    mRemote.transact(Stub.TRANSACTION_onSuccess, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    // Recycling in finally returns the parcel to the pool even when transact
                    // throws.
                    _data.recycle();
                }
            }

            @Override
            public void onError(com.yandex.tv.services.common.ServiceException e) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _Parcel.writeTypedObject(_data, e, 0);
                    mRemote.transact(Stub.TRANSACTION_onError, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }


        }
    }

    /**
     * Inform underlying request about it successful result.
     */
    void onSuccess(Bundle context) throws RemoteException;

    /**
     * Inform underlying request about it error result.
     */
    void onError(ServiceException e) throws RemoteException;

    /**
     * No-op implementation; asBinder returns null, so it has no binder to pass between processes.
     */
    class Default implements com.yandex.tv.services.common.internal.IAsyncResult {
        @Override
        public void onSuccess(Bundle context) throws RemoteException {

        }

        @Override
        public void onError(ServiceException e) throws RemoteException {

        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    class _Parcel {

        // Reads an object from input parcel.
        private static <T> T readTypedObject(
                Parcel parcel, Parcelable.Creator<T> c) {
            // Reads the int marker written by writeTypedObject: 0 means null, and any other value
            // means an object follows.
            if (parcel.readInt() != 0) {
                return c.createFromParcel(parcel);
            } else {
                return null;
            }
        }

        // Writes an object into the parcel, preceded by a null marker.
        private static <T extends Parcelable> void writeTypedObject(
                Parcel parcel, T value, int parcelableFlags) {
            if (value != null) {
                // Marker 1 comes before the object's own fields, so the reader knows to unparcel
                // it.
                parcel.writeInt(1);
                value.writeToParcel(parcel, parcelableFlags);
            } else {
                parcel.writeInt(0);
            }
        }

    }
}
