package com.yandex.tv.example

import com.yandex.io.sdk.AppFunctionHostService
import com.yandex.tv.Host
import com.yandex.tv.features.appfunctions.sdk.AppFunctionSdk
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The README's example: an app switches its app functions on and off through AppFunctionSdk.
 * Run it with `mvn -q test -Dtest=AppFunctionSdkExample`.
 */
@RunWith(RobolectricTestRunner::class)
class AppFunctionSdkExample {
    @Test
    fun main() {
        // The host's part: Android binds the remote service and brings the app to the foreground.
        val intent = Host.bindIntent("com.yandex.tv.action.BIND_APP_FUNCTION_SERVICE", "com.yandex.io.sdk")
        val remote = Robolectric.buildService(AppFunctionHostService::class.java, intent).create().get()
        Host.bind(intent, AppFunctionHostService::class.java, remote.onBind(intent))
        Host.attachProcessLifecycle()
        val activity = Host.startActivity()

        // The app's part.
        val appFunctions = AppFunctionSdk(Host.app)
        Host.run {
            appFunctions.enableAppFunction("createNote")
            appFunctions.enableAppFunction("deleteNote")
            appFunctions.disableAppFunction("deleteNote")
            appFunctions.enableAppFunctionsBySchemaCategory("notes")
        }
        println("The remote service now holds: ${remote.api.apps}")
        Host.stopActivity(activity)
    }
}
