package com.hyprmx.android.sdk.model

import org.json.JSONObject

/**
 * Gathers a group of request parameters for the core script and the server.
 */
interface ParameterCollectorIf {
    suspend fun getParameters(): JSONObject
}
