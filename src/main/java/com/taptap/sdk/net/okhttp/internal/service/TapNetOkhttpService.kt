/*
 * Registered through AutoService as an ITapAutoService so the SDK can discover the networking
 * module. init hands the client id, client token and region from the base options to
 * TapTapNetOkhttp and always reports success. execute accepts any method name, calls the default
 * implementation and always returns null.
 */
package com.taptap.sdk.net.okhttp.internal.service

import android.content.Context

import androidx.annotation.Keep

import com.google.auto.service.AutoService
import com.taptap.sdk.kit.ITapTapOptions
import com.taptap.sdk.kit.TapTapSdkBaseOptions
import com.taptap.sdk.kit.internal.service.ITapAutoService
import com.taptap.sdk.net.okhttp.internal.TapTapNetOkhttp

@Keep
@AutoService(value = [ITapAutoService::class])
class TapNetOkhttpService : ITapAutoService {

    override val moduleName: String
        get() = "TapTapNetOkhttp"

    override fun init(context: Context, baseOptions: TapTapSdkBaseOptions, options: ITapTapOptions?): Boolean {
        super.init(context, baseOptions, options)
        TapTapNetOkhttp.init(context, baseOptions.clientId, baseOptions.clientToken, baseOptions.regionType)
        return true
    }

    override fun execute(context: Context, methodName: String, parameters: Map<String, Any>): Any? {
        super.execute(context, methodName, parameters)
        return null
    }

    companion object {
        private const val TAG = "TapNetOkhttpService"
    }
}
