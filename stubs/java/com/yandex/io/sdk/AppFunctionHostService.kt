/*
 * Stand-in for the remote app-function service app (package com.yandex.io.sdk, action
 * com.yandex.tv.action.BIND_APP_FUNCTION_SERVICE), another app that is not part of this project.
 * It serves calls through the project's own AppFunctionServiceBinder over an in-memory
 * AppFunctionServiceApi that keeps, for each caller package, its enabled function ids, its
 * enabled schema categories and whether the app is open.
 */
package com.yandex.io.sdk

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.yandex.tv.features.appfunctions.sdk.AppFunctionServiceApi
import com.yandex.tv.features.appfunctions.sdk.AppFunctionServiceBinder
import com.yandex.tv.services.common.ApiCallContext
import java.util.concurrent.ConcurrentHashMap

class AppFunctionHostService : Service() {
    val api = InMemoryAppFunctionServiceApi()

    override fun onBind(intent: Intent?): IBinder = AppFunctionServiceBinder(this, api)
}

class InMemoryAppFunctionServiceApi : AppFunctionServiceApi {

    class AppState {
        val functionIds: MutableSet<String> = ConcurrentHashMap.newKeySet()
        val schemaCategories: MutableSet<String> = ConcurrentHashMap.newKeySet()
        @Volatile
        var isOpened = false

        override fun toString() =
            "functions=$functionIds, categories=$schemaCategories, opened=$isOpened"
    }

    /** The state of each caller package. */
    val apps = ConcurrentHashMap<String, AppState>()

    private fun app(apiCallContext: ApiCallContext) =
        apps.getOrPut(apiCallContext.callerPackageName) { AppState() }

    override fun enableAppFunction(apiCallContext: ApiCallContext, functionIdentifier: String) {
        app(apiCallContext).functionIds += functionIdentifier
    }

    override fun disableAppFunction(apiCallContext: ApiCallContext, functionIdentifier: String) {
        app(apiCallContext).functionIds -= functionIdentifier
    }

    override fun enableAppFunctionsBySchemaCategory(
        apiCallContext: ApiCallContext,
        schemaCategory: String,
    ) {
        app(apiCallContext).schemaCategories += schemaCategory
    }

    override fun disableAppFunctionsBySchemaCategory(
        apiCallContext: ApiCallContext,
        schemaCategory: String,
    ) {
        app(apiCallContext).schemaCategories -= schemaCategory
    }

    override fun applicationOpened(apiCallContext: ApiCallContext) {
        app(apiCallContext).isOpened = true
    }

    override fun applicationClosed(apiCallContext: ApiCallContext) {
        app(apiCallContext).isOpened = false
    }
}
