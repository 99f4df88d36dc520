package com.vk.push.core.network.http

import java.net.HttpURLConnection
import java.net.URL

/**
 * body is "" when the response had no stream to read.
 */
data class HttpResponse(val code: Int, val message: String?, val body: String) {
    /**
     * Only 2xx counts; a redirect that is not followed is a failure.
     */
    val isSuccessful: Boolean
        get() = code in 200..299
}

/**
 * Sends a request without a body; the body of a failing status is read from the error stream.
 */
internal fun performRequest(method: String, url: String): Result<HttpResponse> = runCatching {
    val connection = URL(url).openConnection() as HttpURLConnection
    try {
        connection.requestMethod = method
        // Each timeout is 10 s, so connecting plus reading can take about 20 s before failing.
        connection.connectTimeout = 10_000
        connection.readTimeout = 10_000
        val code = connection.responseCode
        val stream = if (code in 200..299) connection.inputStream else connection.errorStream
        HttpResponse(code, connection.responseMessage, stream?.bufferedReader()?.use { it.readText() }.orEmpty())
    } finally {
        // Runs on success and failure; runCatching turns IO errors and timeouts into a failed
        // Result.
        connection.disconnect()
    }
}
