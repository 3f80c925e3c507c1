package com.hyprmx.android.sdk.network

import java.io.InputStream

/**
 * HTTP for the SDK. getRequest, postRequest and putRequest give the body as text; request hands the
 * body stream to read and gives back what read returns.
 */
interface NetworkController {
    suspend fun getRequest(url: String): NetworkResponse<String>
    suspend fun postRequest(url: String, body: String): NetworkResponse<String>
    suspend fun putRequest(url: String, body: String): NetworkResponse<String>
    suspend fun <T> request(url: String, read: suspend (InputStream) -> T): NetworkResponse<T>
}
