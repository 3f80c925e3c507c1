package com.hyprmx.android.sdk.network

/**
 * Success is any answer from the server, whatever its code; Failure is a request that got no
 * answer (code 0).
 */
sealed class NetworkResponse<out T>(val code: Int) {
    class Success<out T>(
        code: Int,
        val value: T,
        val headers: Map<String, List<String>>,
        val length: Long
    ) : NetworkResponse<T>(code)

    class Failure(code: Int, val errorMessage: String) : NetworkResponse<Nothing>(code)

    fun isResponseCodeSuccessful() = code in 200..299
}
