/*
 * Tests AppFunctionSdk and AppFunctionServiceSdk2 against an AppFunctionHostService that is
 * reached through Robolectric's service binding. hostFor makes the service reachable for one
 * package and returns it, so each test can read what the service holds for this app through
 * stateOfThisApp. AppFunctionSdk calls run through Host.run. Inside inStartedProcess, a started
 * activity puts the process lifecycle in the started state. BindingContext fakes the answers to
 * bindService, so the error codes that reach callers can be checked: 2 after shutdown, 3 when no
 * package binds, and 5 on a connect timeout.
 */
package com.yandex.tv.features.appfunctions.sdk

import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.ServiceConnection
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.yandex.io.sdk.AppFunctionHostService
import com.yandex.tv.Host
import com.yandex.tv.features.appfunctions.sdk.util.bindFunctionToLifecycle
import com.yandex.tv.features.appfunctions.sdk.util.bindFunctionsToLifecycle
import com.yandex.tv.services.common.ServiceException
import com.yandex.tv.services.common.ServiceFuture
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutionException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AppFunctionSdkTest {
    private val app = Host.app

    /** Binds the remote service stand-in for [targetPackage] and hands back its state. */
    private fun hostFor(targetPackage: String = "com.yandex.io.sdk"): AppFunctionHostService {
        // Only a bind whose intent carries this action and package reaches the binder. The service
        // object is kept so that the test can read its api state directly.
        val intent = Host.bindIntent("com.yandex.tv.action.BIND_APP_FUNCTION_SERVICE", targetPackage)
        val service = Robolectric.buildService(AppFunctionHostService::class.java, intent).create().get()
        Host.bind(intent, AppFunctionHostService::class.java, service.onBind(intent))
        return service
    }

    /**
     * This is null until a call from this app has reached the service, as the early-call test
     * asserts.
     */
    private fun AppFunctionHostService.stateOfThisApp() = api.apps[app.packageName]

    /** Runs [block] with the process started, as an app in the foreground. */
    private fun inStartedProcess(block: () -> Unit) {
        // Stopping the activity in finally lets the process leave the started state even when an
        // assertion inside block fails.
        Host.attachProcessLifecycle()
        val activity = Host.startActivity()
        try {
            block()
        } finally {
            Host.stopActivity(activity)
        }
    }

    @Test
    fun enablesAndDisablesFunctionsById() {
        val host = hostFor()
        inStartedProcess {
            val sdk = AppFunctionSdk(app)
            Host.run {
                sdk.enableAppFunction("a")
                sdk.enableAppFunction("b")
                sdk.disableAppFunction("a")
            }
            // Enabling a and b and then disabling a leaves only {b}.
            assertEquals(setOf("b"), host.stateOfThisApp()!!.functionIds)
        }
    }

    @Test
    fun enablesAndDisablesFunctionsBySchemaCategory() {
        val host = hostFor()
        inStartedProcess {
            val sdk = AppFunctionSdk(app)
            Host.run {
                sdk.enableAppFunctionsBySchemaCategory("media")
                sdk.enableAppFunctionsBySchemaCategory("search")
                sdk.disableAppFunctionsBySchemaCategory("media")
            }
            // Enabling media and search and then disabling media leaves only {search}.
            assertEquals(setOf("search"), host.stateOfThisApp()!!.schemaCategories)
        }
    }

    @Test
    fun callsWaitForProcessStartAndTheServiceFollowsTheProcess() {
        val host = hostFor()
        Host.attachProcessLifecycle()
        val sdk = AppFunctionSdk(app)
        // The call runs on Dispatchers.Default because it waits for the process to start. Waiting
        // on the main thread would stop the looper from ever delivering the activity start.
        val call = CoroutineScope(Dispatchers.Default).async { sdk.enableAppFunction("early") }
        // A second of looper time and a short sleep give the call room to finish if it did not
        // wait. It must still be pending, and the service must still be untouched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        Thread.sleep(100)
        assertFalse(call.isCompleted)
        assertEquals(null, host.stateOfThisApp())

        val activity = Host.startActivity()
        Host.waitUntil { call.isCompleted }
        assertEquals(setOf("early"), host.stateOfThisApp()!!.functionIds)
        // isOpened follows the process: it is true after the activity starts, and it turns false
        // once the stopped activity lets the process stop.
        assertTrue(host.stateOfThisApp()!!.isOpened)

        Host.stopActivity(activity)
        Host.waitUntil { !host.stateOfThisApp()!!.isOpened }
    }

    @Test
    fun boundFunctionsFollowTheOwnersLifecycle() {
        val host = hostFor()
        inStartedProcess {
            val sdk = AppFunctionSdk(app)
            val owner = object : LifecycleOwner {
                override val lifecycle = LifecycleRegistry(this)
            }
            // Binding while the owner is only CREATED enables nothing. Moving to STARTED enables
            // the function and the category, and moving back to CREATED disables them.
            owner.lifecycle.currentState = Lifecycle.State.CREATED
            sdk.bindFunctionToLifecycle("f", owner)
            sdk.bindFunctionsToLifecycle("media", owner)

            owner.lifecycle.currentState = Lifecycle.State.STARTED
            // The state change only sets the calls going, so the test polls until the service
            // reflects them.
            Host.waitUntil {
                host.stateOfThisApp()?.functionIds == setOf("f") &&
                    host.stateOfThisApp()?.schemaCategories == setOf("media")
            }
            owner.lifecycle.currentState = Lifecycle.State.CREATED
            Host.waitUntil {
                host.stateOfThisApp()!!.functionIds.isEmpty() &&
                    host.stateOfThisApp()!!.schemaCategories.isEmpty()
            }
        }
    }

    /**
     * Answers bindService for the packages in [answers] without binding: false as when no such app
     * is installed, true as for a service that never connects. Others bind as usual.
     */
    private class BindingContext(base: Context, val answers: Map<String, Boolean>) : ContextWrapper(base) {
        /**
         * The mapped answer is returned without calling super, so no ServiceConnection callback
         * ever arrives. false reads as a failed bind, and true leaves the sdk waiting for a
         * connection.
         */
        override fun bindService(service: Intent, conn: ServiceConnection, flags: Int) =
            answers[service.getPackage()] ?: super.bindService(service, conn, flags)
    }

    private fun errorOf(future: ServiceFuture<*>): ServiceException {
        Host.waitUntil { future.isDone }
        // future.get wraps the sdk's failure in an ExecutionException. Its cause is expected to be
        // the ServiceException whose errorCode the tests compare.
        return assertThrows(ExecutionException::class.java) { future.get() }.cause as ServiceException
    }

    @Test
    fun bindFailuresFallbacksAndTimeout() {
        val nothing = BindingContext(app, mapOf("primary" to false, "fallback" to false))
        val unbound = AppFunctionServiceSdk2.Factory.create(nothing, "primary", listOf("fallback"))
        // Both the primary package and its only fallback refuse to bind, giving code 3.
        assertEquals(3, errorOf(unbound.enableAppFunction("x")).errorCode)

        val host = hostFor("fallback")
        // The primary refuses to bind, so the call goes on to the fallback, where the host service
        // is bound.
        val viaFallback = AppFunctionServiceSdk2.Factory.create(
            BindingContext(app, mapOf("primary" to false)), "primary", listOf("fallback"))
        val enabled = viaFallback.enableAppFunction("x")
        Host.waitUntil { enabled.isDone }
        assertEquals(setOf("x"), host.stateOfThisApp()!!.functionIds)

        val silent = AppFunctionServiceSdk2.Factory.create(BindingContext(app, mapOf("slow" to true)), "slow", emptyList())
        val waiting = silent.enableAppFunction("x")
        // The connect timeout runs on the sdk's own thread once the clock has moved 10 s past the bind.
        Host.waitUntil {
            // The clock is advanced inside the condition so the 10 s timeout can come due. Without
            // this the looper clock stays put and waitUntil gives up after five seconds of wall
            // time; with it, code 5 follows.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            waiting.isDone
        }
        assertEquals(5, errorOf(waiting).errorCode)
    }

    @Test
    fun shutdownAndServiceFailuresReachTheCaller() {
        val silent = AppFunctionServiceSdk2.Factory.create(BindingContext(app, mapOf("slow" to true)), "slow", emptyList())
        val queued = silent.enableAppFunction("x")
        // The queued call is still waiting for a connection that never comes, so shutdownNow fails
        // it with code 2.
        silent.shutdownNow()
        assertEquals(2, errorOf(queued).errorCode)

        val sdk = AppFunctionServiceSdk2.Factory.create(app, "com.yandex.io.sdk", emptyList())
        hostFor()
        val enabled = sdk.enableAppFunction("x")
        Host.waitUntil { enabled.isDone }
        sdk.shutdown()
        // After shutdown, a new call fails with code 2. The earlier call had already completed
        // before shutdown.
        assertEquals(2, errorOf(sdk.enableAppFunction("y")).errorCode)
        assertTrue(sdk.isShutdown)

        // Every method of this proxy throws, so the exception raised inside the service has to
        // come back to the client with its message intact.
        val failing = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(AppFunctionServiceApi::class.java)) { _, _, _ ->
            throw IllegalStateException("boom")
        } as AppFunctionServiceApi
        val intent = Host.bindIntent("com.yandex.tv.action.BIND_APP_FUNCTION_SERVICE", "failing")
        Host.bind(intent, AppFunctionHostService::class.java, AppFunctionServiceBinder(app, failing))
        val failed = AppFunctionServiceSdk2.Factory.create(app, "failing", emptyList())
        assertTrue(errorOf(failed.disableAppFunction("x")).message!!.contains("boom"))

        // With the remote service missing, a call throws, and a function bound to a lifecycle
        // logs the failure instead of crashing the app from the main thread.
        val crashes = CopyOnWriteArrayList<Throwable>()
        // Uncaught exceptions on the test thread, which also runs the main looper, are collected
        // here. A crash inside a lifecycle callback would therefore show up in crashes.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes += e }
        inStartedProcess {
            val absent = AppFunctionSdk(BindingContext(app, mapOf("com.yandex.io.sdk" to false)))
            // A direct call throws the ServiceException out of Host.run, with code 3 because the
            // only package refuses to bind.
            val error = assertThrows(ServiceException::class.java) { Host.run { absent.enableAppFunction("x") } }
            assertEquals(3, error.errorCode)

            val owner = object : LifecycleOwner {
                override val lifecycle = LifecycleRegistry(this)
            }
            owner.lifecycle.currentState = Lifecycle.State.STARTED
            absent.bindFunctionToLifecycle("f", owner)
            absent.bindFunctionsToLifecycle("media", owner)
            // There is one log entry per binding, since both the function and the schema category
            // fail to enable.
            Host.waitUntil {
                ShadowLog.getLogsForTag("AppFunctions").count { it.msg.startsWith("Failed to enable") } == 2
            }
        }
        // The handler is reset before the assertion, so a failing check does not leave it
        // installed.
        Thread.currentThread().uncaughtExceptionHandler = null
        assertEquals(emptyList<Throwable>(), crashes)
    }
}
