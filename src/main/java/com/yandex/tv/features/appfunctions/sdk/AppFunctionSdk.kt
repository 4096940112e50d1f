package com.yandex.tv.features.appfunctions.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.annotation.Keep
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.yandex.tv.services.common.ServiceFuture
import kotlin.coroutines.resume
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.suspendCancellableCoroutine

@Keep
class AppFunctionSdk(private val context: Context) {

    /**
     * Created on first use, either by a public call or by the first lifecycle event.
     */
    private val appFunctionsServiceSdk2 by lazy {
        AppFunctionServiceSdk2.Factory.create(context)
    }

    /**
     * Stays false until the first ON_START arrives, so calls made before then wait.
     */
    private val isApplicationOpened = MutableStateFlow(false)

    init {
        bindToAppLifecycle()
    }

    /**
     * Enables appfunctions with the given function identifier.
     *
     * @param functionIdentifier The identifier of the app functions to enable.
     */
    suspend fun enableAppFunction(functionIdentifier: String) {
        ensureApplicationOpened()
        await(appFunctionsServiceSdk2.enableAppFunction(functionIdentifier)).getOrThrow()
    }

    /**
     * Disables appFunctions with the given function identifier.
     *
     * @param functionIdentifier The identifier of the app function to disable.
     */
    suspend fun disableAppFunction(functionIdentifier: String) {
        ensureApplicationOpened()
        await(appFunctionsServiceSdk2.disableAppFunction(functionIdentifier)).getOrThrow()
    }

    /**
     * Enables all appFunctions that correspond to the given schema category identifier.
     *
     * @param schemaCategory schema category
     */
    suspend fun enableAppFunctionsBySchemaCategory(schemaCategory: String) {
        ensureApplicationOpened()
        await(appFunctionsServiceSdk2.enableAppFunctionsBySchemaCategory(schemaCategory)).getOrThrow()
    }

    /**
     * Disables all appFunctions that correspond to the given schema category identifier.
     *
     * @param schemaCategory schema category
     */
    suspend fun disableAppFunctionsBySchemaCategory(schemaCategory: String) {
        ensureApplicationOpened()
        await(appFunctionsServiceSdk2.disableAppFunctionsBySchemaCategory(schemaCategory)).getOrThrow()
    }

    private suspend fun ensureApplicationOpened() {
        // Suspends until the process is started; if it never starts, the caller waits until it is
        // cancelled.
        isApplicationOpened.first { it }
    }

    // Delivers the future's outcome as a Result instead of throwing on failure.
    private suspend fun <T: Any?> await(future: ServiceFuture<T>): Result<T> {
        return suspendCancellableCoroutine { continuation ->
            continuation.invokeOnCancellation {
                // Cancelling the waiting coroutine also cancels the pending service call.
                future.cancel(true)
            }

            future.setCallbacks(
                ServiceFuture.Consumer { result -> continuation.resume(Result.success(result)) },
                ServiceFuture.Consumer { error -> continuation.resume(Result.failure(error)) }
            )
        }
    }

    private fun bindToAppLifecycle() {
        // Observers must be added on the main thread; posting lets the constructor run on any
        // thread, but no event is seen until this post runs.
        Handler(Looper.getMainLooper()).post {
            ProcessLifecycleOwner.get().lifecycle.addObserver(AppFunctionLifecycleObserver())
        }
    }

    private inner class AppFunctionLifecycleObserver: LifecycleEventObserver {
        override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
            when (event) {
                Lifecycle.Event.ON_START -> {
                    // The service is told first, so calls released by the flag below reach it only
                    // after applicationOpened.
                    appFunctionsServiceSdk2.applicationOpened()
                    isApplicationOpened.update { true }
                }

                Lifecycle.Event.ON_STOP -> {
                    appFunctionsServiceSdk2.applicationClosed()
                    isApplicationOpened.update { false }
                }

                else -> { /* no-op*/ }
            }
        }
    }
}
