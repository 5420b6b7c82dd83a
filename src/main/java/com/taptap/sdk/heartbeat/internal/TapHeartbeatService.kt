/*
 * Registered through AutoService as an ITapAutoService, so TapTapKit's ServiceLoader finds it and
 * calls init. Init and every named call are passed on to TapHeartbeatSdk, which the other modules
 * reach by this service's name.
 */
package com.taptap.sdk.heartbeat.internal

import android.content.Context
import com.google.auto.service.AutoService
import com.taptap.sdk.kit.ITapTapOptions
import com.taptap.sdk.kit.TapTapSdkBaseOptions
import com.taptap.sdk.kit.internal.service.ITapAutoService
import com.taptap.sdk.kit.internal.service.TapTapServices

/** The heartbeat module as the other modules reach it: "TapTapHeartbeat". */
@AutoService(ITapAutoService::class)
class TapHeartbeatService : ITapAutoService {
    override val moduleName: String = TapTapServices.SERVICE_HEARTBEAT

    override fun init(context: Context, baseOptions: TapTapSdkBaseOptions, options: ITapTapOptions?): Boolean {
        super.init(context, baseOptions, options)
        // Returns true whatever TapHeartbeatSdk does.
        TapHeartbeatSdk.initializeIfNotInitialized(context, baseOptions, options)
        return true
    }

    override fun execute(context: Context, methodName: String, parameters: Map<String, Any>): Any? {
        // Unknown method names do nothing. A parameter that is missing or of another type becomes
        // null, or false for enable.
        when (methodName) {
            "enable" -> TapHeartbeatSdk.enable(parameters["enable"] as? Boolean ?: false)
            "login" -> TapHeartbeatSdk.login(parameters["openId"] as? String)
            "logout" -> TapHeartbeatSdk.logout()
            "setGid" -> TapHeartbeatSdk.setGid(parameters["gid"] as? String)
            "setOaid" -> TapHeartbeatSdk.setOAID(parameters["oaid"] as? String)
        }
        // Every call returns null; nothing is handed back to the caller.
        return null
    }
}
