package com.yandex.tv.features.appfunctions.sdk

import com.yandex.tv.services.common.ApiCallContext

/**
 * Every operation takes an ApiCallContext first. Enable and disable come in pairs, addressing
 * either one function identifier or all functions in a schema category.
 */
interface AppFunctionServiceApi {
    fun enableAppFunction(
        apiCallContext: ApiCallContext,
        functionIdentifier: String,
    )

    fun disableAppFunction(
        apiCallContext: ApiCallContext,
        functionIdentifier: String,
    )

    fun enableAppFunctionsBySchemaCategory(
        apiCallContext: ApiCallContext,
        schemaCategory: String,
    )

    fun disableAppFunctionsBySchemaCategory(
        apiCallContext: ApiCallContext,
        schemaCategory: String,
    )

    /** Application from which this service should be called opened */
    fun applicationOpened(apiCallContext: ApiCallContext)

    /** Application from which this service should be called closed */
    fun applicationClosed(apiCallContext: ApiCallContext)
}
