/*
 * Tests the execute path. A client made by ExecuteAppFunctionServiceSdk2.Factory sends an
 * ExecuteAppFunctionRequestIpc to a binder registered for the execute-service action, and the test
 * waits for the future it returns. The first test uses a real ExecuteAppFunctionService, whose
 * calls reach the generated invoker and are recorded in NoteFunctions; destroying the service
 * cancels a call that is still running. The second builds the delegate proxy by hand and sends a
 * function that is not in the inventory. The third puts a recording API behind a binder with no
 * local interface, so the request has to be parcelled.
 */
package com.yandex.tv.features.appfunctions.sdk

import android.app.appsearch.GenericDocument
import android.os.IBinder
import android.os.IInterface
import androidx.appfunctions.service.internal.NoteFunctions
import com.yandex.tv.Host
import com.yandex.tv.features.appfunctions.sdk.ipc.ExecuteAppFunctionRequestIpc
import com.yandex.tv.features.appfunctions.sdk.ipc.ExecuteAppFunctionResponseIpc
import com.yandex.tv.services.common.ServiceFuture
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExecuteAppFunctionServiceTest {
    private val app = Host.app

    /**
     * A string and a long property, so the tests can check that both kinds arrive intact.
     */
    private fun params(title: String) =
        GenericDocument.Builder<GenericDocument.Builder<*>>("notes", "params", "CreateNoteParams")
            .setPropertyString("title", title)
            .setPropertyLong("count", 2)
            .build()

    /** Binds [binder] as the execute service of [targetPackage] and calls [function] there. */
    private fun execute(
        targetPackage: String,
        binder: IBinder,
        function: String,
        parameters: GenericDocument,
    ): ServiceFuture<ExecuteAppFunctionResponseIpc> {
        val intent = Host.bindIntent("com.yandex.tv.action.BIND_EXECUTE_APP_FUNCTION_SERVICE", targetPackage)
        // Only this action and package reach binder; the client created next binds with an intent
        // of the same action and package.
        Host.bind(intent, ExecuteAppFunctionService::class.java, binder)
        val request = ExecuteAppFunctionRequestIpc(targetPackage, function, parameters)
        // The fallback list is empty, so the client tries targetPackage only.
        return ExecuteAppFunctionServiceSdk2.Factory.create(app, targetPackage, emptyList())
            .onExecuteFunction(request, "com.example.caller")
            .also { future -> Host.waitUntil { future.isDone } }
    }

    @Test
    fun runsTheAppFunctionForAClientUntilTheServiceIsDestroyed() {
        val intent = Host.bindIntent("com.yandex.tv.action.BIND_EXECUTE_APP_FUNCTION_SERVICE", app.packageName)
        val service = Robolectric.buildService(ExecuteAppFunctionService::class.java, intent).create()
        val binder = service.get().onBind(intent)

        val parameters = params("milk")
        // The proxy drops the delegate's result by design, so the client gets null.
        assertNull(execute(app.packageName, binder, "createNote", parameters).get())
        // The test polls for the recorded call rather than counting on the function having run by
        // the time the future completes.
        Host.waitUntil { NoteFunctions.calls.any { it.second.getPropertyString("title") == "milk" } }
        // The invoker receives the androidx form of the parameters, equal to the one the request
        // was built from.
        assertEquals("createNote" to parameters.androidxDocument, NoteFunctions.calls.last())
        assertEquals(2L, NoteFunctions.calls.last().second.getPropertyLong("count"))

        execute(app.packageName, binder, "waitForever", params("long"))
        Host.waitUntil { NoteFunctions.calls.any { it.first == "waitForever" } }
        // Destroying the service has to cancel the coroutine still in awaitCancellation, whose
        // finally block sets cancelled.
        service.destroy()
        Host.waitUntil { NoteFunctions.cancelled }
    }

    @Test
    fun anUnknownFunctionIsNotRunAndTheClientIsStillAnswered() {
        assertTrue(Dependencies.translatorSelector is NullTranslatorSelector)
        // Unconfined dispatchers start the delegate's work on the calling thread instead of a
        // separate pool.
        val delegate = AppFunctionServiceDelegateProxy(
            app,
            Dispatchers.Unconfined,
            Dispatchers.Unconfined,
            Dependencies.aggregatedAppFunctionInventory,
            Dependencies.aggregatedAppFunctionInvoker,
            Dependencies.translatorSelector,
        )
        // deleteNote is not among the inventory's function ids, so the invoker is never reached,
        // yet the future still completes with null.
        val future = execute("unknown", ExecuteAppFunctionServiceBinder(delegate), "deleteNote", params("x"))
        assertNull(future.get())
        assertTrue(NoteFunctions.calls.none { it.first == "deleteNote" })
    }

    @Test
    fun theRequestCrossesTheBinderThroughAParcel() {
        var received: ExecuteAppFunctionRequestIpc? = null
        var caller: String? = null
        val api = object : ExecuteAppFunctionServiceApi {
            override fun onExecuteFunction(
                request: ExecuteAppFunctionRequestIpc,
                callingPackage: String,
            ): ExecuteAppFunctionResponseIpc {
                received = request
                caller = callingPackage
                return ExecuteAppFunctionResponseIpc()
            }
        }
        // With no local interface, asInterface hands the client the Proxy, which parcels the call.
        val remote = object : ExecuteAppFunctionServiceBinder(app, api) {
            // Returning null makes asInterface wrap the binder in its Proxy, so the request is
            // written to and read back from a real Parcel.
            override fun queryLocalInterface(descriptor: String): IInterface? = null
        }
        val parameters = params("parcelled")
        // The recording API returns a response object, so the result here is non-null, unlike the
        // real service's null.
        assertNotNull(execute("remote", remote, "createNote", parameters).get())

        val request = received!!.toExecuteAppFunctionRequest()
        assertEquals("remote", request.targetPackageName)
        assertEquals("createNote", request.functionIdentifier)
        assertEquals(parameters.androidxDocument, request.functionParameters)
        // The document is a different object because it was rebuilt from the parcel.
        assertNotSame(parameters.androidxDocument, request.functionParameters)
        // The caller is the package of the calling uid, not the name the client claims.
        assertEquals(app.packageName, caller)
    }
}
