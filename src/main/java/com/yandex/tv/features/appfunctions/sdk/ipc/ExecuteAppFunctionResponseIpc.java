package com.yandex.tv.features.appfunctions.sdk.ipc;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * The answer to an app-function call as it crosses the binder. It carries no data: the service
 * hands results to a callback instead.
 */
public final class ExecuteAppFunctionResponseIpc implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
    }

    public static final Parcelable.Creator<ExecuteAppFunctionResponseIpc> CREATOR =
            new Parcelable.Creator<ExecuteAppFunctionResponseIpc>() {
                @Override
                public ExecuteAppFunctionResponseIpc createFromParcel(Parcel in) {
                    return new ExecuteAppFunctionResponseIpc();
                }

                @Override
                public ExecuteAppFunctionResponseIpc[] newArray(int size) {
                    return new ExecuteAppFunctionResponseIpc[size];
                }
            };
}
