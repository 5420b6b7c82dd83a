package com.taptap.sdk.heartbeat.internal

/**
 * The native heartbeat of libtapsdkcore.so. The library cannot be had here; TapHeartbeatSdk loads
 * it first and, when that fails, never reaches these calls.
 */
internal object TapHeartbeatRemote {
    @JvmStatic
    external fun onAppStarted(params: String): Int

    @JvmStatic
    external fun onAppStopped()

    @JvmStatic
    external fun onForeground()

    @JvmStatic
    external fun onBackground()

    @JvmStatic
    external fun onLogin(params: String)

    @JvmStatic
    external fun onLogout()

    @JvmStatic
    external fun setExtraParams(params: String)
}
