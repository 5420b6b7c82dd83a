package com.taptap.sdk.kit.internal.utils

import android.os.Build
import com.taptap.sdk.kit.internal.TapTapKit

/** The user agent of the SDK's requests: platform, OS version, device and client id. */
object PlatformXUA {
    val trackUA: String
        get() = "V=1&PN=TapSDK&VN=4.0.18&PLT=Android&OSV=${Build.VERSION.RELEASE}" +
            "&DEB=${Build.MANUFACTURER}&DEM=${Build.MODEL}&CID=${TapTapKit.clientId}"

    @JvmName("obtainTrackUA")
    fun getTrackUA(): String = trackUA
}
