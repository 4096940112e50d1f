/*
 * Creates a library delegate object by reflection and forwards app function execution and teardown
 * to it through methods found by name prefix. The constructor runs once, when the proxy is built,
 * and the two methods are looked up lazily on first use. If the class, constructor, lookup or call
 * fails, the error is logged at debug level and the step yields null, so later calls do nothing.
 * Execution turns the IPC request into a library request and passes a callback that ignores
 * results. The return value never carries a response.
 */
package com.yandex.tv.features.appfunctions.sdk

import android.annotation.SuppressLint
import android.content.Context
import android.os.OutcomeReceiver
import android.util.Log
import androidx.appfunctions.AppFunctionException
import androidx.appfunctions.ExecuteAppFunctionResponse
import androidx.appfunctions.internal.TranslatorSelector
import androidx.appfunctions.service.internal.AggregatedAppFunctionInventory
import androidx.appfunctions.service.internal.AggregatedAppFunctionInvoker
import com.yandex.tv.features.appfunctions.sdk.ipc.ExecuteAppFunctionRequestIpc
import com.yandex.tv.features.appfunctions.sdk.ipc.ExecuteAppFunctionResponseIpc
import java.lang.reflect.Method
import kotlin.coroutines.CoroutineContext

@SuppressLint("RestrictedApi", "NewApi")
class AppFunctionServiceDelegateProxy(
    context: Context,
    workerCoroutineContext: CoroutineContext,
    mainCoroutineContext: CoroutineContext,
    aggregatedInventory: AggregatedAppFunctionInventory,
    aggregatedInvoker: AggregatedAppFunctionInvoker,
    translatorSelector: TranslatorSelector,
) : ExecuteAppFunctionServiceApi {

    /**
     * The class must expose a constructor with exactly these six parameter types in this order;
     * otherwise the lookup or newInstance throws and instance stays null for the proxy's lifetime.
     */
    private val instance: Any? = try {
        val clazz = Class.forName(APP_FUNCTION_SERVICE_DELEGATE_QUALIFIED_NAME)
        val constructor = clazz.getDeclaredConstructor(
            Context::class.java,
            CoroutineContext::class.java,
            CoroutineContext::class.java,
            AggregatedAppFunctionInventory::class.java,
            AggregatedAppFunctionInvoker::class.java,
            TranslatorSelector::class.java,
        )
        // This lets newInstance call a constructor that is not public.
        constructor.isAccessible = true
        constructor.newInstance(
            context,
            workerCoroutineContext,
            mainCoroutineContext,
            aggregatedInventory,
            aggregatedInvoker,
            translatorSelector
        )
    } catch (e: Exception) {
        Log.d(TAG, "Failed to create AppFunctionServiceDelegate", e)
        null
    }

    /**
     * If instance is null, this resolves to null, and the safe call in callOnExecuteFunction skips
     * the invoke.
     */
    private val onExecuteFunctionMethod by lazy {
        instance?.javaClass?.let { clazz ->
            findMethodStartedWith(clazz, ON_EXECUTE_FUNCTION_METHOD_NAME)?.also { it.isAccessible = true }
        }
    }

    private val onDestroyMethod by lazy {
        instance?.javaClass?.let { clazz ->
            findMethodStartedWith(clazz, ON_DESTROY_METHOD_NAME)?.also { it.isAccessible = true }
        }
    }

    override fun onExecuteFunction(
        request: ExecuteAppFunctionRequestIpc,
        callingPackage: String,
    ): ExecuteAppFunctionResponseIpc? {
        // Passed as the third reflective argument. A successful response is dropped here, so
        // nothing from the delegate reaches this method's return value.
        val callback =
            object : OutcomeReceiver<ExecuteAppFunctionResponse, AppFunctionException> {
                override fun onResult(result: ExecuteAppFunctionResponse) {
                    // Ignore the result
                }

                override fun onError(error: AppFunctionException) {
                    super.onError(error)
                }
            }

        callOnExecuteFunction(
            request.toExecuteAppFunctionRequest(),
            callingPackage,
            callback
        )
        // The result of callOnExecuteFunction is discarded; callers always receive null.
        return null
    }

    fun onDestroy() {
        callOnDestroy()
    }

    /**
     * The spread args must match the found method's parameters in order (request, package,
     * callback). Any exception, including one thrown inside the target, is logged and mapped to
     * null.
     */
    private fun callOnExecuteFunction(vararg args: Any?): Any? = try {
        onExecuteFunctionMethod?.invoke(instance, *args)
    } catch (e: Exception) {
        Log.d(TAG, "Failed to call method $ON_EXECUTE_FUNCTION_METHOD_NAME", e)
        null
    }

    private fun callOnDestroy(): Any? = try {
        onDestroyMethod?.invoke(instance)
    } catch (e: Exception) {
        Log.d(TAG, "Failed to call method $ON_DESTROY_METHOD_NAME", e)
        null
    }

    /**
     * This matches a prefix, not an exact name or signature, so a longer name also matches. Among
     * several public or inherited matches, the first in clazz.methods wins, and that order is
     * unspecified.
     */
    private fun <T> findMethodStartedWith(clazz: Class<T>, name: String): Method? =
        clazz.methods.firstOrNull { it.name.startsWith(name) }

    companion object {
        private const val TAG = "AppFunctions"
        private const val ON_EXECUTE_FUNCTION_METHOD_NAME = "onExecuteFunction"
        private const val ON_DESTROY_METHOD_NAME = "onDestroy"
        private const val APP_FUNCTION_SERVICE_DELEGATE_QUALIFIED_NAME =
            "androidx.appfunctions.service.AppFunctionServiceDelegate"
    }
}
