/*
 * Performs signed HTTP GET and POST calls on background executors and reports each outcome to an
 * optional callback on the UI thread. get and post only log and hand off to scheduleRequest, which
 * runs request either at once or after a delay. request builds the URL, body and signed headers,
 * executes the call, and sorts the response by status code: 2xx bodies become success or a
 * business error. A 5xx reply, a server_error or invalid_time error code, or a host-lookup or
 * socket-timeout exception may instead re-enter scheduleRequest. The same TapBackOff instance
 * travels through every retry, so its state decides when retrying stops, and each attempt rebuilds
 * its timestamp, nonce and signature.
 */
package com.taptap.sdk.kit.internal.net.impl

import android.net.Uri
import androidx.annotation.WorkerThread
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.bean.TapHttpResponse
import com.taptap.sdk.kit.internal.bean.TapHttpResponseError
import com.taptap.sdk.kit.internal.exception.TapHttpRequestException
import com.taptap.sdk.kit.internal.executor.TapNetExecutor
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.kit.internal.net.ITapApi
import com.taptap.sdk.kit.internal.net.TapHttpRequest
import com.taptap.sdk.kit.internal.net.TapSdkHttp
import com.taptap.sdk.kit.internal.net.TapSignatureGenerator
import com.taptap.sdk.kit.internal.net.TapTime
import com.taptap.sdk.kit.internal.net.backoff.TapBackOff
import com.taptap.sdk.kit.internal.utils.PlatformXUA
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import org.json.JSONObject

internal object TapDefaultApi : ITapApi {
    private const val TAG = "TapSdkHttpDefault"

    /**
     * Connect and read timeouts are in milliseconds (10 seconds each) and are applied to every
     * request in buildRequest.
     */
    private const val CONNECT_TIMEOUT = 10 * 1000

    private const val READ_TIMEOUT = 10 * 1000

    /**
     * Length of the X-Tap-Nonce value; with a 36-character alphabet there are 36^10 possible
     * nonces.
     */
    private const val RANDOM_NONCE_LENGTH = 10

    private const val METHOD_GET = "GET"

    private const val METHOD_POST = "POST"

    /**
     * Builds a string of length characters, each picked uniformly from lowercase letters and
     * digits; a length of 0 gives an empty string.
     */
    @WorkerThread
    private fun getRandomString(length: Int): String {
        val str = "abcdefghijklmnopqrstuvwxyz0123456789"
        val random = Random
        val sb = StringBuffer()
        for (i in 0 until length) {
            val number = random.nextInt(str.length)
            sb.append(str[number])
        }
        return sb.toString()
    }

    /**
     * Returns a fresh mutable map of the headers that get signed: timestamp, nonce and user agent,
     * plus a Content-Type chosen by method. Any method other than GET or POST gets no
     * Content-Type.
     */
    @WorkerThread
    private fun getCommonHeaders(method: String): HashMap<String, String> {
        // Integer division truncates to whole seconds, e.g. 12_345_678 ms becomes "12345".
        val timestamp = TapTime.currentTimeInMillis / 1000
        return hashMapOf<String, String>(
            "X-Tap-Ts" to timestamp.toString(),
            "X-Tap-Nonce" to getRandomString(RANDOM_NONCE_LENGTH),
            "User-Agent" to PlatformXUA.trackUA,
        ).apply {
            when (method) {
                METHOD_GET -> {
                    this["Content-Type"] = "text/plain; charset=utf-8"
                }

                METHOD_POST -> {
                    this["Content-Type"] = "application/json"
                }
            }
        }
    }

    /**
     * Assembles scheme, authority and path from TapTapKit settings and always adds client_id as
     * the first query parameter. Only for GET are params copied into the query, each value through
     * toString, so {"page":2} yields ...?client_id=…&page=2; for POST they travel in the body
     * instead.
     */
    @WorkerThread
    private fun buildUrl(
        host: String, path: String, method: String, params: JSONObject?
    ): String {
        return Uri.Builder().scheme(TapTapKit.scheme()).encodedAuthority(TapTapKit.authority(host)).path(path)
            .apply {
                appendQueryParameter("client_id", TapTapKit.clientId)
                if (method == METHOD_GET) {
                    params?.let { json ->
                        json.keys().forEach { key ->
                            appendQueryParameter(key, json[key].toString())
                        }
                    }
                }
            }.build().toString()
    }

    /**
     * The signature is computed over the URL, method, body and the common headers present at that
     * moment, then stored as X-Tap-Sign, so the signature is not part of its own input.
     */
    @WorkerThread
    private fun buildHeaders(
        url: String, method: String, bodyByteArray: ByteArray
    ): HashMap<String, String> {
        val headers = getCommonHeaders(method)
        headers["X-Tap-Sign"] =
            TapSignatureGenerator.generateSHA256Signature(url, method, bodyByteArray, headers)

        return headers
    }

    /**
     * Returns null for any method other than GET or POST, which request reports as a build
     * failure. Headers and both timeouts are applied before the POST body is sent; GET sends no
     * body.
     */
    @WorkerThread
    private fun buildRequest(
        method: String,
        url: String,
        headers: HashMap<String, String>,
        bodyByteArray: ByteArray
    ): TapHttpRequest? {
        val httpRequest = when (method) {
            METHOD_GET -> {
                TapHttpRequest.get(url)
            }

            METHOD_POST -> {
                TapHttpRequest.post(url)
            }

            else -> {
                null
            }
        }

        httpRequest?.apply {
            headers(headers)?.readTimeout(READ_TIMEOUT)?.connectTimeout(CONNECT_TIMEOUT)
        }
        if (method == METHOD_POST) {
            httpRequest?.send(bodyByteArray)
        }
        return httpRequest
    }

    @WorkerThread
    private fun request(
        host: String,
        path: String,
        method: String,
        params: JSONObject?,
        backoff: TapBackOff,
        callback: TapSdkHttp.HttpCallBack?,
    ) {
        // The URL is built first because the signature covers it, including any GET query
        // parameters.
        val url = buildUrl(host, path, method, params)
        // POST sends the JSON text of params as bytes, or an empty array when params is null; GET
        // always signs an empty body.
        val bodyByteArray =
            if (method == METHOD_POST) params?.toString()?.toByteArray() ?: ByteArray(0)
            else ByteArray(0)
        val headers = buildHeaders(url, method, bodyByteArray)

        TapLogger.logd(
            TAG, "request[$method][$path] start" + "\nurl = $url" + "\nheaders = $headers" + "\nbody = $params"
        )

        try {
            val httpRequest = buildRequest(method, url, headers, bodyByteArray)

            // Reachable only for an unsupported method; no retry is attempted.
            if (httpRequest == null) {
                onResponseFailure(throwable = TapHttpRequestException("Build Request Failure."), callback = callback)
                return
            }

            // 检查响应状态
            val code = httpRequest.code()

            // Any exception thrown while executing the call or reading status and body is handled
            // by the catch block at the end of this method.
            val body = httpRequest.body()
            TapLogger.logd(TAG, "response[$method][$path] code = $code , body = \n$body")

            when (code) {
                in 200..299 -> {
                    // 网络请求成功
                    val responseBean = try {
                        // An empty or undecodable 2xx body is reported as a deserialization
                        // failure rather than as success.
                        if (body.isNullOrEmpty()) null
                        else try {
                            TapJson.json.decodeFromString<TapHttpResponse>(body)
                        } catch (e: Exception) {
                            TapLogger.loge("TapJson", e = e)
                            null
                        }
                    } catch (e: Exception) {
                        TapLogger.logd(TAG, e)
                        null
                    }
                    if (responseBean == null) {
                        onResponseFailure(
                            throwable = TapHttpRequestException("Failed to parse data by deserialization."),
                            callback = callback
                        )
                        return
                    }

                    // The server's success flag decides the outcome; on success its now value goes
                    // to TapTime.fixInvalidTime before the callback is posted.
                    if (responseBean.success) {
                        TapTime.fixInvalidTime(responseBean.now)
                        onResponseSuccess(responseBean, callback = callback)
                        return
                    }

                    // 业务请求失败
                    val responseError = try {
                        // A failed business reply is decoded from its data field; if data is
                        // missing or cannot be decoded, onError receives a null responseError and
                        // no throwable.
                        responseBean.data?.let {
                            try {
                                TapJson.json.decodeFromJsonElement<TapHttpResponseError>(it)
                            } catch (e: Exception) {
                                TapLogger.loge("TapJson", e = e)
                                null
                            }
                        }
                    } catch (e: Exception) {
                        TapLogger.logd(TAG, e)
                        onResponseFailure(
                            throwable = TapHttpRequestException("Failed to parse data by deserialization."),
                            callback = callback
                        )
                        return
                    }

                    onResponseFailure(responseError, callback = callback)
                }

                in 500..599 -> {

                    // 5xx replies retry while the back-off returns a non-negative delay; a
                    // negative value means retries are used up, and the body is turned into an
                    // error instead.
                    val nextSchedule = backoff.nextBackoffMillis()
                    if (nextSchedule >= 0) {
                        //未超过次数限制
                        scheduleRequest(host, path, method, params, nextSchedule, backoff, callback)
                        return
                    }

                    val errorData = try {
                        val data = if (body.isNullOrEmpty()) null
                        else try {
                            TapJson.json.decodeFromString<TapHttpResponse>(body)
                        } catch (e: Exception) {
                            TapLogger.loge("TapJson", e = e)
                            null
                        }
                        data?.data?.let {
                            try {
                                TapJson.json.decodeFromJsonElement<TapHttpResponseError>(it)
                            } catch (e: Exception) {
                                TapLogger.loge("TapJson", e = e)
                                null
                            }
                        }
                    } catch (e: Exception) {
                        TapLogger.logd(TAG, e)
                        null
                    }

                    // When the body yields no structured error, a local one carries the HTTP
                    // status and raw body, e.g. a 503 with body "busy" gives code 503, error
                    // "error_local", message "busy".
                    onResponseFailure(
                        responseError = errorData ?: TapHttpResponseError(
                            code = code,
                            error = "error_local",
                            message = body,
                        ),
                        callback = callback
                    )
                }

                else -> {
                    // Other statuses, such as 4xx, are decoded the same way, falling back to a
                    // local error built from the status and body.
                    val responseBean = try {
                        if (body.isNullOrEmpty()) null
                        else try {
                            TapJson.json.decodeFromString<TapHttpResponse>(body)
                        } catch (e: Exception) {
                            TapLogger.loge("TapJson", e = e)
                            null
                        }
                    } catch (e: Exception) {
                        TapLogger.logd(TAG, e)
                        null
                    }
                    val responseError = try {
                        responseBean?.data?.let {
                            try {
                                TapJson.json.decodeFromJsonElement<TapHttpResponseError>(it)
                            } catch (e: Exception) {
                                TapLogger.loge("TapJson", e = e)
                                null
                            }
                        }
                    } catch (e: Exception) {
                        TapLogger.logd(TAG, e)
                        null
                    } ?: TapHttpResponseError(code = code, error = "error_local", message = body)

                    val error = responseError.error
                    if (error != null) {
                        when (error) {
                            "server_error" -> {
                                // server_error retries with back-off like a 5xx; once the back-off
                                // is exhausted it falls through to onResponseFailure.
                                val nextSchedule = backoff.nextBackoffMillis()
                                if (nextSchedule >= 0) {
                                    //未超过次数限制
                                    scheduleRequest(
                                        host, path, method, params, nextSchedule, backoff, callback
                                    )
                                    return
                                }
                            }

                            "invalid_time" -> {
                                // invalid_time first corrects the clock from the server's now,
                                // then retries immediately with delay 0 if the back-off allows it;
                                // the retried attempt reads X-Tap-Ts from TapTime again.
                                TapTime.fixInvalidTime(responseBean?.now)
                                if (backoff.canInvalidTimeRetry()) {
                                    scheduleRequest(host, path, method, params, 0, backoff, callback)
                                    return
                                }
                            }

                            else -> {

                            }
                        }
                    }
                    // Reached for any other error code and for exhausted retries.
                    onResponseFailure(responseError, callback = callback)
                }
            }

        } catch (e: Throwable) {
            // Exceptions wrapped in HttpRequestException are unwrapped to their cause, so network
            // errors inside the wrapper are still recognised.
            val exception = (e as? TapHttpRequest.HttpRequestException)?.cause ?: e
            // Only host-lookup failures and socket timeouts are retried; other throwables, and
            // these once back-off is exhausted, go to onError with the original throwable.
            if (exception is UnknownHostException || exception is SocketTimeoutException) {
                val nextSchedule = backoff.nextBackoffMillis()
                if (nextSchedule >= 0) {
                    //未超过次数限制
                    scheduleRequest(host, path, method, params, nextSchedule, backoff, callback)
                    return
                }
            }
            TapLogger.logd(TAG, e)
            onResponseFailure(throwable = e, callback = callback)
        }
    }

    /**
     * Serves first attempts and retries alike; delay is in milliseconds, and a value of 0 or less
     * runs the request without waiting.
     */
    private fun scheduleRequest(
        host: String,
        path: String,
        method: String,
        params: JSONObject?,
        delay: Long = 0,
        backoff: TapBackOff,
        callback: TapSdkHttp.HttpCallBack?,
    ) {
        if (delay > 0) {
            //延迟执行
            TapLogger.logd(TAG, "request[$path] schedule delay = $delay")
            // The scheduler thread only hands the work on, so request itself always runs on
            // TapNetExecutor.executor.
            TapNetExecutor.scheduledExecutor.schedule({
                TapNetExecutor.executor.execute {
                    request(host, path, method, params, backoff, callback)
                }
            }, delay, TimeUnit.MILLISECONDS)
        } else {
            //直接执行
            TapLogger.logd(TAG, "request[$path] execute")
            TapNetExecutor.executor.execute {
                request(host, path, method, params, backoff, callback)
            }
        }
    }

    /**
     * Posts onError to the UI thread, and a null callback drops the outcome. Either argument may
     * be null, and both are null for an undecodable business error.
     */
    @WorkerThread
    private fun onResponseFailure(
        responseError: TapHttpResponseError? = null,
        throwable: Throwable? = null,
        callback: TapSdkHttp.HttpCallBack?
    ) {
        if (callback != null) {
            TapNetExecutor.uiThread().execute {
                callback.onError(responseError, throwable)
            }
        }
    }

    /**
     * Posts onSuccess to the UI thread, substituting an empty JsonObject when the reply has no
     * data so the callback never receives null.
     */
    @WorkerThread
    private fun onResponseSuccess(response: TapHttpResponse, callback: TapSdkHttp.HttpCallBack?) {
        if (callback != null) {
            TapNetExecutor.uiThread().execute {
                callback.onSuccess(response.data ?: JsonObject(emptyMap()))
            }
        }
    }

    /**
     * Logs and queues a GET; params become query parameters.
     */
    override fun get(
        host: String,
        path: String,
        params: JSONObject?,
        delay: Long,
        backoff: TapBackOff,
        callback: TapSdkHttp.HttpCallBack?,
    ) {
        TapLogger.logd(
            TAG,
            "get, host = $host , path = $path , params = $params , delay = $delay , backoff = $backoff"
        )
        scheduleRequest(host, path, METHOD_GET, params, delay, backoff, callback)
    }

    /**
     * Logs and queues a POST; params become the JSON body.
     */
    override fun post(
        host: String,
        path: String,
        params: JSONObject?,
        delay: Long,
        backoff: TapBackOff,
        callback: TapSdkHttp.HttpCallBack?,
    ) {
        TapLogger.logd(
            TAG,
            "post, host = $host , path = $path , params = $params , delay = $delay , backoff = $backoff"
        )
        scheduleRequest(host, path, METHOD_POST, params, delay, backoff, callback)
    }
}
