/*
 * Routes the SDK's GET and POST calls to one ITapApi chosen on first use: the first implementation
 * registered through ServiceLoader, or TapDefaultApi if there is none. Default arguments are
 * evaluated on each call, so every request gets its own Exponential backoff whose retry count
 * starts at zero.
 */
package com.taptap.sdk.kit.internal.net

import com.taptap.sdk.kit.internal.bean.TapHttpResponseError
import com.taptap.sdk.kit.internal.net.backoff.TapBackOff
import com.taptap.sdk.kit.internal.net.impl.TapDefaultApi
import kotlinx.serialization.json.JsonObject
import org.json.JSONObject
import java.util.ServiceLoader

/** The SDK services' HTTP entry: the registered ITapApi (OkHttp module) or the built-in one. */
object TapSdkHttp {
    interface HttpCallBack {
        fun onSuccess(data: JsonObject)

        fun onError(responseError: TapHttpResponseError?, throwable: Throwable?)
    }

    /**
     * The lookup runs once, so an implementation registered later is not picked up.
     */
    private val api: ITapApi by lazy {
        ServiceLoader.load(ITapApi::class.java).firstOrNull() ?: TapDefaultApi
    }

    fun get(host: String, path: String, params: JSONObject?, delay: Long = 0, backOff: TapBackOff = TapBackOff.Exponential(), callback: HttpCallBack?) =
        api.get(host, path, params, delay, backOff, callback)

    fun post(host: String, path: String, params: JSONObject?, delay: Long = 0, backOff: TapBackOff = TapBackOff.Exponential(), callback: HttpCallBack?) =
        api.post(host, path, params, delay, backOff, callback)
}
