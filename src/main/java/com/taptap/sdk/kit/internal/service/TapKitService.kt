/*
 * Provides the kit module's service, registered for ServiceLoader discovery by the AutoService
 * annotation so TapTapServices.find can return it under SERVICE_KIT. Its init does nothing and
 * returns true. Its execute acts only on setOpenId: it stores the id, sends login or logout to the
 * heartbeat service when that module is found, and then always returns the interface default,
 * null.
 */
package com.taptap.sdk.kit.internal.service

import android.content.Context

import androidx.annotation.Keep

import com.google.auto.service.AutoService
import com.taptap.sdk.kit.ITapTapOptions
import com.taptap.sdk.kit.TapTapSdkBaseOptions
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.identifier.TapIdentifierUtil

@Keep
@AutoService(ITapAutoService::class)
class TapKitService : ITapAutoService {

    override val moduleName: String = TapTapServices.SERVICE_KIT

    override fun init(
        context: Context,
        baseOptions: TapTapSdkBaseOptions,
        options: ITapTapOptions?
    ): Boolean {

        return true
    }

    override fun execute(context: Context, methodName: String, parameters: Map<String, Any>): Any? {

        if (method_SET_OPEN_ID == methodName) {
            // A missing or non-String value becomes null, which is treated as a logout.
            val openId = parameters["openId"] as? String
            TapIdentifierUtil.setOpenId(openId)

            // An empty open id means the user logged out; notify the heartbeat service either way
            if (openId.isNullOrEmpty()) {
                TapTapServices.find(TapTapServices.SERVICE_HEARTBEAT)
                    ?.execute(TapTapKit.context, "logout", mapOf())
            } else {
                TapTapServices.find(TapTapServices.SERVICE_HEARTBEAT)
                    ?.execute(TapTapKit.context, "login", mapOf("openId" to openId))
            }
        }
        return super.execute(context, methodName, parameters)
    }

    companion object {
        private const val method_SET_OPEN_ID = "setOpenId"
    }
}
