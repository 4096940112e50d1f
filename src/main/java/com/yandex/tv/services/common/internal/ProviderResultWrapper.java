/*
 * Carries the outcome of a provider call across IPC as either a result Bundle or a
 * ServiceException, and every factory sets exactly one of the two. Producers build it with the
 * static success, successValue or failure factories and serialize it with toBundle. Consumers
 * restore it with Factory.fromBundle, which turns a null, mistyped or empty bundle into a
 * contract-violation failure instead of throwing. The successValue variants put their value under
 * the null key, so readers fetch it with a null key.
 */
package com.yandex.tv.services.common.internal;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.yandex.tv.services.common.Bundlable;
import com.yandex.tv.services.common.ServiceException;

import java.util.Objects;

public class ProviderResultWrapper implements Bundlable {
    private final Bundle success;
    private final ServiceException failure;

    private static final String KEY_SUCCESS = "success";
    private static final String KEY_FAILURE = "failure";

    private ProviderResultWrapper(final Bundle success, final ServiceException failure) {
        this.success = success;
        this.failure = failure;
    }

    public boolean isSuccess() {
        // Success depends only on the failure being absent; the private constructor is reached
        // only through factories that leave exactly one field non-null.
        return failure == null;
    }

    @Nullable
    public Bundle getSuccess() {
        return success;
    }

    @Nullable
    public ServiceException getFailure() {
        return failure;
    }

    @Override
    @NonNull
    public Bundle toBundle() {
        Bundle b = new Bundle();
        // Only one key is ever written, so fromBundle sees either a failure or a success, never
        // both.
        if (failure != null) {
            b.putParcelable(KEY_FAILURE, failure);
        } else {
            b.putBundle(KEY_SUCCESS, success);
        }
        return b;
    }

    public static class Factory {
        @NonNull
        public static ProviderResultWrapper fromBundle(@Nullable Bundle bundle) {
            if (bundle == null) {
                return ProviderResultWrapper.failure(
                        new ServiceException(ServiceException.ERROR_CODE_IPC_CONTRACT_VIOLATION, "Null bundle")
                );
            }
            // Without this class loader the bundle could not unmarshal the ServiceException
            // parcelable stored under the failure key.
            bundle.setClassLoader(ProviderResultWrapper.class.getClassLoader());

            // Failure is checked before success, so a bundle carrying both keys restores as a
            // failure.
            Parcelable failure = bundle.getParcelable(KEY_FAILURE);
            if (failure != null) {
                if (failure instanceof ServiceException) {
                    return ProviderResultWrapper.failure((ServiceException) failure);
                } else {
                    return ProviderResultWrapper.failure(
                            new ServiceException(ServiceException.ERROR_CODE_IPC_CONTRACT_VIOLATION,
                                    "Failure type mismatch. Expected: ServiceException, actual: " +
                                            failure.getClass().getCanonicalName()
                            )
                    );
                }
            } else if (bundle.containsKey(KEY_SUCCESS)) {
                Bundle success = bundle.getBundle(KEY_SUCCESS);
                return ProviderResultWrapper.success(success);
            }

            return ProviderResultWrapper.failure(
                    new ServiceException(ServiceException.ERROR_CODE_IPC_CONTRACT_VIOLATION, "Bundle contains neither success nor failure")
            );
        }
    }

    public static ProviderResultWrapper success(@NonNull Bundle item) {
        Objects.requireNonNull(item);
        return new ProviderResultWrapper(item, null);
    }

    public static ProviderResultWrapper successValue(@NonNull Bundlable result) {
        Objects.requireNonNull(result);
        final Bundle item = new Bundle();
        // The nested result sits under the null key; a reader gets it back with getBundle(null).
        item.putBundle(null, result.toBundle());
        return new ProviderResultWrapper(item, null);
    }

    public static ProviderResultWrapper successValue(boolean result) {
        final Bundle item = new Bundle();
        // Stored under the null key, read back with getBoolean(null).
        item.putBoolean(null, result);
        return new ProviderResultWrapper(item, null);
    }

    public static ProviderResultWrapper successValue(String result) {
        final Bundle item = new Bundle();
        // Stored under the null key; a null string is kept as a null value under that key.
        item.putString(null, result);
        return new ProviderResultWrapper(item, null);
    }

    public static ProviderResultWrapper failure(@NonNull ServiceException exception) {
        Objects.requireNonNull(exception);
        return new ProviderResultWrapper(null, exception);
    }
}
