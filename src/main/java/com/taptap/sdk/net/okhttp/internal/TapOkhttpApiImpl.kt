/*
 * Sends JSON API requests through one shared OkHttp client on background executors and delivers
 * each outcome to an optional callback on the UI thread. A caller starts with execute, which goes
 * through scheduleRequest to executeInner; that builds the request, runs the call synchronously
 * and hands the response to handlerResponse. Unknown-host and socket-timeout exceptions, 5xx
 * statuses and the "server_error" and "invalid_time" error codes can loop back into
 * scheduleRequest, so the same TapRequest object, with its trackUrl and backoff state, is reused
 * across attempts. Only a body whose success field is true reaches onSuccess; every other ending
 * goes to onError.
 */
package com.taptap.sdk.net.okhttp.internal

import com.taptap.sdk.kit.internal.TapTapKit
import android.net.Uri
import androidx.annotation.WorkerThread
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.bean.TapHttpResponse
import com.taptap.sdk.kit.internal.bean.TapHttpResponseError
import com.taptap.sdk.kit.internal.exception.TapHttpRequestException
import com.taptap.sdk.kit.internal.executor.TapNetExecutor
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.kit.internal.net.TapSdkHttp
import com.taptap.sdk.kit.internal.net.TapTime
import com.taptap.sdk.net.okhttp.internal.interceptor.TapApiHeaderInterceptor
import com.taptap.sdk.net.okhttp.internal.uitl.TapOpenlogHelper
import kotlinx.serialization.json.JsonObject
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import java.net.Proxy
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit

internal object TapOkhttpApiImpl {

    private const val TAG = "TapSdkHttpOkhttpImpl"

    const val METHOD_POST = "POST"

    const val METHOD_GET = "GET"

    /**
     * Timeouts are in seconds, matching TimeUnit.SECONDS in the client builder.
     */
    private const val CONNECT_TIMEOUT = 10L
    private const val READ_TIMEOUT = 5L
    private const val WRITE_TIMEOUT = 5L

    /**
     * Built once on first use and shared by every request. The header interceptor runs on each
     * call, NO_PROXY bypasses any system proxy, and retries are left to the backoff paths in this
     * object.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
            .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
            .writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS)
            .addInterceptor(TapApiHeaderInterceptor())
            .proxy(Proxy.NO_PROXY)
            .retryOnConnectionFailure(false) // 关闭错误重连
            .build()
    }

    /**
     * Stores the final URL in request.trackUrl so the technical logs report it. GET sends params
     * as query parameters; any other method becomes a POST whose body is the params JSON text, or
     * an empty body when params is null.
     */
    private fun buildRequest(request: TapRequest): Request {
        val url = buildUrl(
            request.host,
            request.path,
            request.method,
            request.params
        )
        request.trackUrl = url
        val mediaType = "application/json".toMediaTypeOrNull()
        val builder = if (request.method == METHOD_GET) {
            Request.Builder()
                .get()
        } else {
            Request.Builder()
                .post(
                    (request.params?.toString() ?: "").toRequestBody(mediaType)
                )
        }
        return builder.url(url).build()
    }

    /**
     * Scheme and authority come from TapTapKit, and client_id is always the first query parameter.
     * For GET each param value is turned into text with toString, so {"a":1} adds "a=1" after
     * client_id, and a nested object is appended as its JSON text.
     */
    private fun buildUrl(
        host: String,
        path: String,
        method: String,
        params: JSONObject?
    ): String {
        val uriBuilder = Uri.Builder()
            .scheme(TapTapKit.scheme())
            .encodedAuthority(TapTapKit.authority(host))
            .path(path)
        uriBuilder.appendQueryParameter("client_id", TapTapNetOkhttp.getClientId())
        if (method == METHOD_GET) {
            val keys = params?.keys()
            while (keys?.hasNext() == true) {
                val key = keys.next()
                uriBuilder.appendQueryParameter(key, params!!.get(key).toString())
            }
        }
        return uriBuilder.build().toString()
    }

    /**
     * The call blocks the executor thread. Anything thrown while executing or while handling the
     * response is caught below.
     */
    private fun executeInner(tapRequest: TapRequest, callBack: TapSdkHttp.HttpCallBack?) {
        val request = buildRequest(tapRequest)
        val call = client.newCall(request)
        try {
            val response = call.execute()
            handlerResponse(tapRequest, response, callBack)
        } catch (throwable: Throwable) {
            TapOpenlogHelper.reportTechnicalLog("http_failure") {
                mapOf(
                    "url" to tapRequest.trackUrl,
                    "throwable" to throwable.message,
                    "requestUUID" to tapRequest.requestUUID
                )
            }
            // Only these two exception types retry, and only while nextBackoffMillis returns a
            // non-negative delay. A negative value means give up and report the throwable with no
            // responseError.
            if (throwable is UnknownHostException || throwable is SocketTimeoutException) {
                val retryDelayMillis = tapRequest.backoff.nextBackoffMillis()
                if (retryDelayMillis >= 0) {
                    scheduleRequest(tapRequest, retryDelayMillis, callBack)
                    return
                }
            }
            TapLogger.logd(TAG, throwable)
            onResponseFailure(tapRequest.requestUUID, throwable = throwable, callBack = callBack)
        }
    }

    @WorkerThread
    private fun handlerResponse(
        request: TapRequest,
        response: Response,
        callBack: TapSdkHttp.HttpCallBack?
    ) {
        val responseCode = response.code
        if (response.isSuccessful) {
            // The body can be read only once, so this string is reused for both parsing and
            // logging.
            val responseString = response.body?.string()
            // An empty or malformed body decodes to null and is treated as a failure below.
            val apiResponse = try {
                TapJson.decodeFromString<TapHttpResponse>(responseString ?: "")
            } catch (_: Exception) {
                null
            }
            // A 2xx status alone is not enough; the body's success flag must be true. Its "now"
            // value is passed to TapTime to correct the local clock.
            if (apiResponse?.success == true) {
                TapTime.fixInvalidTime(apiResponse.now)
                TapOpenlogHelper.reportTechnicalLog("http_successful") {
                    mapOf(
                        "url" to request.trackUrl,
                        "response" to responseString,
                        "code" to responseCode.toString()
                    )
                }
                onResponseSuccess(response = apiResponse, callBack = callBack)
                return
            }
            // Reached on a 2xx status when the body could not be parsed or success is not true.
            TapOpenlogHelper.reportTechnicalLog("http_failure") {
                mapOf(
                    "url" to request.trackUrl,
                    "responseError" to responseString,
                    "code" to responseCode.toString()
                )
            }

            val responseError = try {
                apiResponse?.data?.let {
                    TapJson.decodeFromJsonElement<TapHttpResponseError>(it)
                }
            } catch (ex: Exception) {
                null
            }
            // If data is missing or is not an error object, the callback receives an exception and
            // a null responseError.
            val eof = responseError ?: run {
                onResponseFailure(
                    requestUUID = request.requestUUID,
                    responseError = responseError,
                    throwable = TapHttpRequestException("Service error, failed to parse error message successfully"),
                    callBack = callBack
                )
                return
            }
            onResponseFailure(
                requestUUID = request.requestUUID,
                responseError = eof,
                callBack = callBack
            )
        } else {
            val responseError = response.body?.string()
            TapOpenlogHelper.reportTechnicalLog("http_failure") {
                mapOf(
                    "url" to request.trackUrl,
                    "responseError" to responseError,
                    "code" to responseCode.toString(),
                    "requestUUID" to request.requestUUID
                )
            }
            // 5xx statuses retry with backoff. Once retries run out, the error is taken from the
            // body when possible; otherwise a local "error_local" error carrying the status code
            // and raw body is used.
            if (responseCode in (500..599)) {
                val retryDelayMillis = request.backoff.nextBackoffMillis()
                if (retryDelayMillis >= 0) {
                    scheduleRequest(request, retryDelayMillis, callBack)
                    return
                }
                val errorServer = try {
                    TapJson.decodeFromString<TapHttpResponse>(responseError ?: "")?.data?.let {
                        TapJson.decodeFromJsonElement<TapHttpResponseError>(it)
                    }
                } catch (ex: Exception) {
                    null
                }
                val eos = errorServer
                    ?: TapHttpResponseError(responseCode, null, "error_local", responseError)
                onResponseFailure(
                    requestUUID = request.requestUUID,
                    responseError = eos,
                    callBack = callBack
                )
            } else {

                // Other non-2xx statuses, such as 4xx: the body is parsed the same way, and
                // decoding failures fall back to a local error.
                val apiResponse = try {
                    TapJson.decodeFromString<TapHttpResponse>(responseError ?: "")
                } catch (_: Exception) {
                    null
                }

                var parsedError: TapHttpResponseError? = null
                try {
                    parsedError = apiResponse?.data?.let {
                        TapJson.decodeFromJsonElement<TapHttpResponseError>(it)
                    }
                } catch (ex: Exception) {
                }

                val errorResponse = parsedError ?: TapHttpResponseError(
                    responseCode,
                    null,
                    "error_local",
                    responseError
                )
                // "invalid_time" corrects the clock from the server's now and retries at once if
                // the backoff still allows it. "server_error" retries like a 5xx. Once those
                // retries run out, the code falls through to the failure callback.
                when (errorResponse.error) {
                    "invalid_time" -> {
                        TapTime.fixInvalidTime(apiResponse?.now)
                        if (request.backoff.canInvalidTimeRetry()) {
                            scheduleRequest(request, 0, callBack)
                            return
                        }
                    }
                    "server_error" -> {
                        val retryDelayMillis = request.backoff.nextBackoffMillis()
                        if (retryDelayMillis >= 0) {
                            scheduleRequest(request, retryDelayMillis, callBack)
                            return
                        }
                    }
                    // other errors are reported without retry
                    else -> {}
                }
                onResponseFailure(request.requestUUID, errorResponse, callBack = callBack)
            }
        }
    }

    /**
     * Does nothing when callBack is null; otherwise it posts onError to the UI thread, so callers
     * never see the worker thread.
     */
    @WorkerThread
    private fun onResponseFailure(
        requestUUID: String,
        responseError: TapHttpResponseError? = null,
        throwable: Throwable? = null,
        callBack: TapSdkHttp.HttpCallBack?
    ) {
        callBack?.let {
            TapNetExecutor.uiThread().execute {
                callBack.onError(responseError, throwable)
            }
        }
    }

    @WorkerThread
    private fun onResponseSuccess(response: TapHttpResponse, callBack: TapSdkHttp.HttpCallBack?) {
        callBack?.let {
            TapNetExecutor.uiThread().execute {
                // Missing data becomes an empty JsonObject, so onSuccess always receives a
                // non-null value.
                callBack.onSuccess(response.data ?: JsonObject(mapOf()))
            }
        }
    }

    /**
     * With a positive delay, the scheduled executor acts only as a timer and then hands the work
     * to the general executor, so network calls never run on the scheduler thread. A delay of zero
     * or less runs straight away.
     */
    private fun scheduleRequest(
        request: TapRequest,
        delay: Long,
        callBack: TapSdkHttp.HttpCallBack?
    ) {
        if (delay > 0) {
            TapLogger.logd(TAG, "request[${request.path}] schedule delay = $delay")
            TapNetExecutor.getScheduledExecutor().schedule({
                TapNetExecutor.getExecutor().execute {
                    executeInner(request, callBack)
                }
            }, delay, TimeUnit.MILLISECONDS)
        } else {
            TapLogger.logd(TAG, "request[${request.path}] execute")
            TapNetExecutor.getExecutor().execute {
                executeInner(request, callBack)
            }
        }
    }

    /**
     * Public entry point; delay is in milliseconds, and callBack may be null for fire-and-forget
     * requests.
     */
    fun execute(request: TapRequest, delay: Long, callBack: TapSdkHttp.HttpCallBack?) {
        scheduleRequest(request, delay, callBack)
    }


}
