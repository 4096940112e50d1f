/*
 * Contract for types that convert to a Bundle, and for factories that rebuild them and may return
 * null.
 */
package com.yandex.tv.services.common;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface Bundlable {
    @NonNull
    Bundle toBundle();

    interface Factory<T> {
        @Nullable
        T fromBundle(@Nullable Bundle bundle);
    }
}
