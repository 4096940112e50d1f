/*
 * Defines numeric error codes for service failures, their display names, and ways to wrap any
 * Throwable as a ServiceException. Only the code and the message cross a Parcel, so a copy read
 * back has no cause and no original stack trace.
 */
package com.yandex.tv.services.common;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * Exception carrying an error code; it is {@link Parcelable} so the code and message can be
 * passed over IPC.
 */
public final class ServiceException extends RuntimeException implements Parcelable {

    public static final int ERROR_CODE_UNKNOWN = 0;

    public static final int ERROR_CODE_IPC_CONTRACT_VIOLATION = 1;

    public static final int ERROR_CODE_ILLEGAL_SDK_STATE = 2;

    public static final int ERROR_CODE_CANNOT_BIND_SERVICE = 3;

    public static final int ERROR_CODE_CANNOT_GET_CONTENT_PROVIDER_CLIENT = 4;

    public static final int ERROR_CODE_BIND_TIMEOUT = 5;

    /**
     * Unknown codes still produce a readable name; for example, 7 gives "UNEXPECTED CODE 7".
     */
    public static String codeToString(int errorCode) {
        switch (errorCode) {
            case ERROR_CODE_UNKNOWN:
                return "UNKNOWN";
            case ERROR_CODE_IPC_CONTRACT_VIOLATION:
                return "IPC_CONTRACT_VIOLATION";
            case ERROR_CODE_ILLEGAL_SDK_STATE:
                return "ILLEGAL_SDK_STATE";
            case ERROR_CODE_CANNOT_BIND_SERVICE:
                return "CANNOT_BIND_SERVICE";
            case ERROR_CODE_CANNOT_GET_CONTENT_PROVIDER_CLIENT:
                return "CANNOT_GET_CONTENT_PROVIDER_CLIENT";
            case ERROR_CODE_BIND_TIMEOUT:
                return "BIND_TIMEOUT";
            default:
                return "UNEXPECTED CODE " + errorCode;
        }
    }

    /**
     * An existing ServiceException is returned unchanged so its code survives. Anything else
     * becomes UNKNOWN, with the throwable's toString as the message and no cause.
     */
    public static ServiceException from(@NonNull Throwable t) {
        if (t instanceof ServiceException) {
            return (ServiceException) t;
        }
        return new ServiceException(ERROR_CODE_UNKNOWN, t.toString());
    }

    /**
     * Like from, but keeps the original throwable as the cause for local stack traces; the cause
     * is still not written to a Parcel.
     */
    public static ServiceException fromWithCause(@NonNull Throwable t) {
        if (t instanceof ServiceException) {
            return (ServiceException) t;
        }
        return new ServiceException(ERROR_CODE_UNKNOWN, t.toString(), t);
    }

    private final int errorCode;

    /**
     * The message defaults to the code's name; for example, new ServiceException(3) has the
     * message CANNOT_BIND_SERVICE.
     */
    public ServiceException(int errorCode) {
        this(errorCode, codeToString(errorCode));
    }

    public ServiceException(int errorCode, String message) {
        super(message, null);
        this.errorCode = errorCode;
    }

    public ServiceException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in createFromParcel: the int code first, then
        // the message.
        dest.writeInt(errorCode);
        dest.writeString(getMessage());
    }

    public static final Parcelable.Creator<ServiceException> CREATOR =
        new Parcelable.Creator<ServiceException>() {
            @Override
            public ServiceException createFromParcel(Parcel in) {
                return new ServiceException(in.readInt(), in.readString());
            }

            @Override
            public ServiceException[] newArray(int size) {
                return new ServiceException[size];
            }
        };
}
