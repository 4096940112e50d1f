/*
 * Parcelable value carrying a caller's package name across IPC. The name must be non-null when
 * built directly or read from a parcel, and equality and hashing depend on it alone.
 */
package com.yandex.tv.services.common;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.Objects;

public final class ApiCallContext implements Parcelable {
    private final String callerPackageName;

    public ApiCallContext(@NonNull String callerPackageName) {
        this.callerPackageName = Objects.requireNonNull(callerPackageName);
    }

    @NonNull
    public String getCallerPackageName() {
        return callerPackageName;
    }

    @Override
    public int describeContents() {
        // Zero: the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(callerPackageName);
    }

    private ApiCallContext(@NonNull Parcel in) {
        // Reads the single string writeToParcel writes; a null read throws NullPointerException
        // here.
        callerPackageName = Objects.requireNonNull(in.readString());
    }

    public static final Parcelable.Creator<ApiCallContext> CREATOR = new Parcelable.Creator<ApiCallContext>() {
        @Override
        public ApiCallContext createFromParcel(Parcel in) {
            return new ApiCallContext(in);
        }

        @Override
        public ApiCallContext[] newArray(int size) {
            return new ApiCallContext[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ApiCallContext that = (ApiCallContext) o;
        return Objects.equals(callerPackageName, that.callerPackageName);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(callerPackageName);
    }

    @Override
    @NonNull
    public String toString() {
        return "ApiCallContext{" +
                "callerPackageName='" + callerPackageName + '\'' +
                '}';
    }
}
