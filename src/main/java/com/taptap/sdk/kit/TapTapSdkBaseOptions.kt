package com.taptap.sdk.kit

/** The ids every TapTap module starts with; regionType 0 is China, 1 the global (IO) region. */
data class TapTapSdkBaseOptions(
    val clientId: String,
    val clientToken: String,
    val regionType: Int,
)
