package androidx.appfunctions.service.internal

import androidx.appsearch.app.GenericDocument
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.awaitCancellation

/**
 * The app's side, as the appfunctions compiler generates it in an app that declares two app
 * functions: createNote, and waitForever, which runs until it is cancelled.
 */
object NoteFunctions {
    /** Each call the invoker got: the function identifier and the parameters. */
    val calls = CopyOnWriteArrayList<Pair<String, GenericDocument>>()
    @Volatile
    var cancelled = false
}

class `$AggregatedAppFunctionInventory_Impl` : AggregatedAppFunctionInventory() {
    override val functionIds = setOf("createNote", "waitForever")
}

class `$AggregatedAppFunctionInvoker_Impl` : AggregatedAppFunctionInvoker() {
    override suspend fun unsafeInvoke(functionIdentifier: String, parameters: GenericDocument): Any? {
        NoteFunctions.calls += functionIdentifier to parameters
        if (functionIdentifier == "waitForever") {
            try {
                awaitCancellation()
            } finally {
                NoteFunctions.cancelled = true
            }
        }
        return parameters.getPropertyString("title")
    }
}
