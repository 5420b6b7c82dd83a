package com.taptap.sdk.core

import org.json.JSONObject

/** The options of TapTapSdk.init; region 0 is China, 1 the global (IO) region. */
data class TapTapSdkOptions @JvmOverloads constructor(
    val clientId: String,
    val clientToken: String,
    val region: Int = 1,
    val channel: String? = null,
    val gameVersion: String? = null,
    val autoIAPEventEnabled: Boolean = false,
    val overrideBuiltInParameters: Boolean = false,
    val properties: JSONObject? = null,
    val oaidCert: String? = null,
    val enableLog: Boolean = false,
)
