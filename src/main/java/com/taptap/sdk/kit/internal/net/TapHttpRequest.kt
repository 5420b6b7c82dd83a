/*
 * Wraps one HttpURLConnection for a single call: a factory opens it with the method, the builder
 * calls set headers and timeouts, send writes the body, and code and body read the reply. Headers
 * and timeouts must be set before send or code, because those calls start the exchange.
 */
package com.taptap.sdk.kit.internal.net

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** One HTTP exchange over HttpURLConnection: set headers and timeouts, send a body, read the answer. */
class TapHttpRequest private constructor(url: String, method: String) {
    class HttpRequestException(cause: IOException) : RuntimeException(cause)

    private val connection = (URL(url).openConnection() as HttpURLConnection).apply { requestMethod = method }

    fun headers(headers: Map<String, String>): TapHttpRequest? = apply {
        headers.forEach { (k, v) -> connection.setRequestProperty(k, v) }
    }

    fun readTimeout(millis: Int): TapHttpRequest? = apply { connection.readTimeout = millis }

    fun connectTimeout(millis: Int): TapHttpRequest? = apply { connection.connectTimeout = millis }

    fun send(body: ByteArray): TapHttpRequest = wrap {
        connection.doOutput = true
        connection.outputStream.use { it.write(body) }
        this
    }

    fun code(): Int = wrap { connection.responseCode }

    fun body(): String = wrap {
        // Statuses of 400 or more are read from the error stream, and a missing stream gives an
        // empty string.
        val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
        stream?.bufferedReader()?.use { it.readText() } ?: ""
    }

    /**
     * Only IOException is wrapped, so callers have one unchecked type to catch.
     */
    private fun <T> wrap(block: () -> T): T = try {
        block()
    } catch (e: IOException) {
        throw HttpRequestException(e)
    }

    companion object {
        fun get(url: String) = TapHttpRequest(url, "GET")
        fun post(url: String) = TapHttpRequest(url, "POST")
    }
}
