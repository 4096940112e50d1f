/*
 * Stand-in for androidx.appfunctions (not served by any registry here): the delegate that
 * AppFunctionServiceDelegateProxy creates by reflection. It runs a requested function through the
 * app's invoker on the worker context and reports the outcome to the receiver.
 */
package androidx.appfunctions.service

import android.content.Context
import android.os.OutcomeReceiver
import androidx.appfunctions.AppFunctionException
import androidx.appfunctions.ExecuteAppFunctionRequest
import androidx.appfunctions.ExecuteAppFunctionResponse
import androidx.appfunctions.internal.TranslatorSelector
import androidx.appfunctions.service.internal.AggregatedAppFunctionInventory
import androidx.appfunctions.service.internal.AggregatedAppFunctionInvoker
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class AppFunctionServiceDelegate(
    context: Context,
    workerCoroutineContext: CoroutineContext,
    mainCoroutineContext: CoroutineContext,
    private val aggregatedInventory: AggregatedAppFunctionInventory,
    private val aggregatedInvoker: AggregatedAppFunctionInvoker,
    translatorSelector: TranslatorSelector,
) {
    private val workerScope = CoroutineScope(workerCoroutineContext + SupervisorJob())

    fun onExecuteFunction(
        request: ExecuteAppFunctionRequest,
        callingPackage: String,
        callback: OutcomeReceiver<ExecuteAppFunctionResponse, AppFunctionException>,
    ) {
        workerScope.launch {
            try {
                if (request.functionIdentifier !in aggregatedInventory.functionIds) {
                    throw AppFunctionException("No app function ${request.functionIdentifier}")
                }
                val result = aggregatedInvoker.unsafeInvoke(
                    request.functionIdentifier,
                    request.functionParameters,
                )
                callback.onResult(ExecuteAppFunctionResponse(result))
            } catch (e: CancellationException) {
                throw e
            } catch (e: AppFunctionException) {
                callback.onError(e)
            } catch (e: Exception) {
                callback.onError(AppFunctionException(e.toString()))
            }
        }
    }

    /** Cancels every call still running. */
    fun onDestroy() {
        workerScope.cancel()
    }
}
