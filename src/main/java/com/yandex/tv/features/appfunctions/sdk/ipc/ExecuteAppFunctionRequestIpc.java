/*
 * Carries an app-function call across a binder as a Parcelable. The public constructor takes the
 * target package, the function identifier and a parameters document. writeToParcel writes them in
 * that order, and CREATOR rebuilds them through the private Parcel constructor. On the receiving
 * side, toExecuteAppFunctionRequest turns the three fields into an androidx
 * ExecuteAppFunctionRequest.
 */
package com.yandex.tv.features.appfunctions.sdk.ipc;

import android.app.appsearch.GenericDocument;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.appfunctions.ExecuteAppFunctionRequest;

/**
 * An app-function call as it crosses the binder: the target package, the function identifier and
 * the parameters.
 */
public final class ExecuteAppFunctionRequestIpc implements Parcelable {
    private final String targetPackageName;
    private final String functionIdentifier;
    private final GenericDocument functionParameters;

    public ExecuteAppFunctionRequestIpc(
            @NonNull String targetPackageName,
            @NonNull String functionIdentifier,
            @NonNull GenericDocument functionParameters
    ) {
        this.targetPackageName = targetPackageName;
        this.functionIdentifier = functionIdentifier;
        this.functionParameters = functionParameters;
    }

    private ExecuteAppFunctionRequestIpc(@NonNull Parcel in) {
        // Reads in the order writeToParcel wrote.
        targetPackageName = in.readString();
        functionIdentifier = in.readString();
        // The document is read with createFromParcel directly rather than readParcelable, because
        // writeToParcel wrote its fields straight into the parcel with no class name in front of
        // them.
        functionParameters = GenericDocument.createFromParcel(in);
    }

    @NonNull
    public ExecuteAppFunctionRequest toExecuteAppFunctionRequest() {
        // The two strings pass through unchanged; the parameters are unwrapped into the androidx
        // document form that the androidx request expects.
        return new ExecuteAppFunctionRequest(
                targetPackageName, functionIdentifier, functionParameters.getAndroidxDocument());
    }

    @Override
    public int describeContents() {
        // Reports that the parcel holds no special contents such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(targetPackageName);
        dest.writeString(functionIdentifier);
        functionParameters.writeToParcel(dest, flags);
    }

    public static final Parcelable.Creator<ExecuteAppFunctionRequestIpc> CREATOR =
            new Parcelable.Creator<ExecuteAppFunctionRequestIpc>() {
                @Override
                public ExecuteAppFunctionRequestIpc createFromParcel(Parcel in) {
                    return new ExecuteAppFunctionRequestIpc(in);
                }

                @Override
                public ExecuteAppFunctionRequestIpc[] newArray(int size) {
                    return new ExecuteAppFunctionRequestIpc[size];
                }
            };
}
