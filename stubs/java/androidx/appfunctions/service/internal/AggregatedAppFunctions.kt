/*
 * Stand-in for androidx.appfunctions (not served by any registry here): the base classes of the
 * inventory and invoker that the appfunctions compiler generates in an app as
 * `$AggregatedAppFunctionInventory_Impl` and `$AggregatedAppFunctionInvoker_Impl`.
 */
package androidx.appfunctions.service.internal

import androidx.appsearch.app.GenericDocument

abstract class AggregatedAppFunctionInventory {
    /** The identifiers of every app function that the app declares. */
    abstract val functionIds: Set<String>
}

abstract class AggregatedAppFunctionInvoker {
    /** Runs the function [functionIdentifier] with [parameters] and returns its result. */
    abstract suspend fun unsafeInvoke(functionIdentifier: String, parameters: GenericDocument): Any?
}
