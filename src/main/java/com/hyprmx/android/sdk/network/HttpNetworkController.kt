/*
 * Sends GET, POST and PUT requests over HttpURLConnection on the IO dispatcher, each one through
 * execute with a 30-second connect and read timeout. The string methods read the body as text,
 * while request lets the caller read the raw stream. A response with any status comes back as
 * Success with its code, and only an IOException becomes a Failure.
 */
package com.hyprmx.android.sdk.network

import android.content.Context
import android.webkit.WebSettings
import com.hyprmx.android.sdk.utility.HyprMXLog
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.TreeMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * NetworkController over HttpURLConnection, sending the device's web user agent.
 */
class HttpNetworkController(private val context: Context) : NetworkController {

    private val userAgent: String? by lazy {
        try {
            // If this throws, the JVM's http.agent property is used instead. If that is null too,
            // no User-Agent header is sent.
            WebSettings.getDefaultUserAgent(context)
        } catch (e: RuntimeException) {
            System.getProperty("http.agent")
        }
    }

    override suspend fun getRequest(url: String) = execute(url, "GET", null, ::readText)

    override suspend fun postRequest(url: String, body: String) = execute(url, "POST", body, ::readText)

    override suspend fun putRequest(url: String, body: String) = execute(url, "PUT", body, ::readText)

    override suspend fun <T> request(url: String, read: suspend (InputStream) -> T) =
        execute(url, "GET", null, read)

    private suspend fun <T> execute(
        url: String,
        method: String,
        body: String?,
        read: suspend (InputStream) -> T
    ): NetworkResponse<T> = withContext(Dispatchers.IO) {
        var connection: HttpURLConnection? = null
        try {
            connection = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = TIMEOUT_MILLIS
                readTimeout = TIMEOUT_MILLIS
                userAgent?.let { setRequestProperty("User-Agent", it) }
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    // The body goes out as UTF-8 bytes, and the stream is closed once it is
                    // written.
                    outputStream.use { it.write(body.toByteArray()) }
                }
            }
            val code = connection.responseCode
            // Codes below 400 read the normal stream. A 404 reads errorStream, or an empty stream
            // when the server sent no body, and still comes back as Success.
            val stream = if (code < HttpURLConnection.HTTP_BAD_REQUEST) {
                connection.inputStream
            } else {
                connection.errorStream ?: ByteArrayInputStream(ByteArray(0))
            }
            // Header names are looked up without regard to case. The status line's null name is
            // skipped.
            val headers = TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER)
            connection.headerFields.forEach { (name, values) -> if (name != null) headers[name] = values }
            NetworkResponse.Success(code, read(stream), headers, connection.contentLengthLong)
        } catch (e: IOException) {
            HyprMXLog.e("$method request to $url failed: $e")
            // The Failure carries code 0 and the exception's text.
            NetworkResponse.Failure(0, e.toString())
        } finally {
            // The connection is disconnected on success and on failure alike.
            connection?.disconnect()
        }
    }

    private fun readText(stream: InputStream) = stream.bufferedReader().use { it.readText() }

    companion object {
        private const val TIMEOUT_MILLIS = 30_000
    }
}
