package com.taptap.sdk.kit.internal.net

import com.taptap.sdk.kit.internal.net.backoff.TapBackOff
import org.json.JSONObject

/** A signed HTTP client of the TapTap SDK services; a module registers one through ServiceLoader. */
interface ITapApi {
    fun get(host: String, path: String, params: JSONObject?, delay: Long, backoff: TapBackOff, callback: TapSdkHttp.HttpCallBack?)

    fun post(host: String, path: String, params: JSONObject?, delay: Long, backoff: TapBackOff, callback: TapSdkHttp.HttpCallBack?)
}
