/*
 * Android bound service that returns one shared binder for every bind, wrapping a proxy set up
 * with Dispatchers.Default as the worker context and Dispatchers.Main as the main context. On
 * destroy, the delegate is torn down first, then the binder, then the base service.
 */
package com.yandex.tv.features.appfunctions.sdk

import android.app.Service
import android.content.Intent
import android.os.IBinder
import kotlinx.coroutines.Dispatchers

class ExecuteAppFunctionService : Service() {

    /**
     * Lazy, so Dependencies resolve on first bind. onDestroy also reads this, which builds the
     * proxy and binder even if the service was never bound.
     */
    private val executeAppFunctionServiceDelegate: AppFunctionServiceDelegateProxy by lazy {
        AppFunctionServiceDelegateProxy(
            this,
            Dispatchers.Default,
            Dispatchers.Main,
            Dependencies.aggregatedAppFunctionInventory,
            Dependencies.aggregatedAppFunctionInvoker,
            Dependencies.translatorSelector
        )
    }

    /** One binder for every bind, built on first use; its executor is shut down with the service. */
    private val binder by lazy { ExecuteAppFunctionServiceBinder(this, executeAppFunctionServiceDelegate) }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onDestroy() {
        executeAppFunctionServiceDelegate.onDestroy()
        binder.shutdown()
        super.onDestroy()
    }
}
