/*
 * Registered through AutoService as the ITapApi implementation. get and post differ only in the
 * method string: each logs its arguments at debug level, wraps host, path, params and backoff in a
 * TapRequest, and hands it to TapOkhttpApiImpl.execute together with the delay and callback.
 * Neither returns anything, so any result can only come back through the nullable callback.
 */
package com.taptap.sdk.net.okhttp.internal.service

import androidx.annotation.Keep

import com.google.auto.service.AutoService
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.net.ITapApi
import com.taptap.sdk.kit.internal.net.TapSdkHttp
import com.taptap.sdk.kit.internal.net.backoff.TapBackOff
import com.taptap.sdk.net.okhttp.internal.TapOkhttpApiImpl
import com.taptap.sdk.net.okhttp.internal.TapRequest

import org.json.JSONObject

@Keep
@AutoService(value = [ITapApi::class])
class TapOkhttpApi : ITapApi {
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
        // The method string is passed on as written; the signing interceptor only adds headers for
        // exactly "GET" or "POST", and for "GET" it leaves the body out of the signature.
        val request =
            TapRequest(host, path, "GET", params, backoff)

        TapOkhttpApiImpl.execute(request, delay, callback)
    }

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
        val request =
            TapRequest(host, path, "POST", params, backoff)

        TapOkhttpApiImpl.execute(request, delay, callback)
    }

    companion object {
        private const val TAG = "TapSdkHttpOkhttp"
    }
}
