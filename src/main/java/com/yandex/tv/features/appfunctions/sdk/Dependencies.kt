/*
 * Holds process-wide lazy singletons for the three library dependencies, each built by findImpl
 * from an interface class and two name strings. Each value resolves on first read and is then
 * cached. The inventory and invoker have no fallback, so a findImpl exception reaches their first
 * reader.
 */
package com.yandex.tv.features.appfunctions.sdk

import android.annotation.SuppressLint
import android.util.Log
import androidx.appfunctions.internal.TranslatorSelector
import androidx.appfunctions.service.internal.AggregatedAppFunctionInventory
import androidx.appfunctions.service.internal.AggregatedAppFunctionInvoker
import com.yandex.tv.features.appfunctions.sdk.util.findImpl

@SuppressLint("RestrictedApi")
internal object Dependencies {

    internal val aggregatedAppFunctionInventory by lazy {
        findImpl(
            AggregatedAppFunctionInventory::class.java,
            "$",
            "_Impl"
        )
    }

    internal val aggregatedAppFunctionInvoker by lazy {
        findImpl(
            AggregatedAppFunctionInvoker::class.java,
            "$",
            "_Impl"
        )
    }

    /**
     * Only this dependency catches Exception. It falls back to a selector that returns no
     * translator for every schema.
     */
    internal val translatorSelector by lazy {
        try {
            findImpl(
                TranslatorSelector::class.java,
                "",
                "Impl",
            )
        } catch (e: Exception) {
            Log.d("AppFunctions", "Cannot find TranslatorSelectorImpl")
            NullTranslatorSelector()
        }
    }

}
