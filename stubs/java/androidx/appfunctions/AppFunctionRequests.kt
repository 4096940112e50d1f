/*
 * Stand-in for androidx.appfunctions (androidx.appfunctions:appfunctions), a library that no
 * registry here serves: the request, response and error of one app-function call, with only the
 * members this project and AppFunctionServiceDelegate use.
 */
package androidx.appfunctions

import androidx.appsearch.app.GenericDocument

class AppFunctionException(message: String?) : Exception(message)

class ExecuteAppFunctionRequest(
    val targetPackageName: String,
    val functionIdentifier: String,
    val functionParameters: GenericDocument,
)

/** [result] is what the invoked function returned. */
class ExecuteAppFunctionResponse(val result: Any?)
