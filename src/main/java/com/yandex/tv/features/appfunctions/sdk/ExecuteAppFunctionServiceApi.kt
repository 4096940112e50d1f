/*
 * Contract for running one app function from an IPC request on behalf of a calling package. A null
 * result means the call returns no response.
 */
package com.yandex.tv.features.appfunctions.sdk

import com.yandex.tv.features.appfunctions.sdk.ipc.ExecuteAppFunctionRequestIpc
import com.yandex.tv.features.appfunctions.sdk.ipc.ExecuteAppFunctionResponseIpc

interface ExecuteAppFunctionServiceApi {
    fun onExecuteFunction(
        request: ExecuteAppFunctionRequestIpc,
        callingPackage: String,
    ): ExecuteAppFunctionResponseIpc?
}
