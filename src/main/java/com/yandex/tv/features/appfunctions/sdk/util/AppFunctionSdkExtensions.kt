package com.yandex.tv.features.appfunctions.sdk.util

import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.yandex.tv.features.appfunctions.sdk.AppFunctionSdk
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val TAG = "AppFunctions"

/**
 * Enables and disables (on lifecycle) AppFunction with [functionIdentifier].
 */
fun AppFunctionSdk.bindFunctionToLifecycle(
    functionIdentifier: String,
    lifecycleOwner: LifecycleOwner
) {
    lifecycleOwner.lifecycleScope.launch {
        // Runs the block on every move to STARTED and cancels it on dropping below, so each start
        // enables and each stop disables.
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            try {
                Log.d(TAG, "Enabling $functionIdentifier function")
                enableAppFunction(functionIdentifier)
                // Keeps the function enabled until cancellation; that, or a failed enable, lands
                // in the catch.
                awaitCancellation()
            } catch (e: Throwable) {
                // The coroutine is already cancelled here; NonCancellable lets disabling still
                // finish. A failed call is logged, not thrown out of lifecycleScope, where it
                // would crash the app; a failed enable is tried again at the next start.
                withContext(NonCancellable) {
                    runCatching { disableAppFunction(functionIdentifier) }
                        .onSuccess { Log.d(TAG, "Disabled $functionIdentifier function") }
                        .onFailure { Log.e(TAG, "Failed to disable $functionIdentifier function", it) }
                }
                if (e is CancellationException) throw e
                Log.e(TAG, "Failed to enable $functionIdentifier function", e)
            }
        }
    }
}

/**
 * Enables and disables (on lifecycle) all AppFunctions with [schemaCategory].
 */
fun AppFunctionSdk.bindFunctionsToLifecycle(
    schemaCategory: String,
    lifecycleOwner: LifecycleOwner
) {
    lifecycleOwner.lifecycleScope.launch {
        // Same enable-on-start, disable-on-stop pairing, for the whole category.
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            try {
                Log.d(TAG, "Enabling all functions by $schemaCategory category")
                enableAppFunctionsBySchemaCategory(schemaCategory)
                awaitCancellation()
            } catch (e: Throwable) {
                withContext(NonCancellable) {
                    runCatching { disableAppFunctionsBySchemaCategory(schemaCategory) }
                        .onSuccess { Log.d(TAG, "Disabled all functions by $schemaCategory category") }
                        .onFailure { Log.e(TAG, "Failed to disable all functions by $schemaCategory category", it) }
                }
                if (e is CancellationException) throw e
                Log.e(TAG, "Failed to enable all functions by $schemaCategory category", e)
            }
        }
    }
}
