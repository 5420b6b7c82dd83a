/*
 * Collects in one JSON object the values the heartbeat starts with: TapHeartbeatSdk's stored
 * client id, token and region, the device id, the package, the system version and the tracking
 * user agent.
 */
package com.taptap.sdk.heartbeat.internal

import android.content.Context
import android.os.Build
import com.taptap.sdk.kit.internal.identifier.TapIdentifierUtil
import com.taptap.sdk.kit.internal.utils.PlatformXUA
import org.json.JSONObject

/** The start parameters of the heartbeat: client, region, device and user agent. */
internal object TapHeartbeatParamsHelper {
    fun getHeartbeatParams(context: Context): JSONObject = JSONObject().apply {
        put("client_id", TapHeartbeatSdk.clientId)
        put("client_token", TapHeartbeatSdk.clientToken)
        put("region", TapHeartbeatSdk.regionType)
        put("device_id", TapIdentifierUtil.getDeviceId(context))
        put("package_name", context.packageName)
        put("os_version", Build.VERSION.RELEASE)
        put("ua", PlatformXUA.trackUA)
    }
}
