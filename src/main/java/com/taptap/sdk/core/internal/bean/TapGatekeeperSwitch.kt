package com.taptap.sdk.core.internal.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The gatekeeper's check: whether the package name and signature are known. */
@Serializable
data class TapGatekeeperCheck(
    @SerialName("pkg")
    val pkg: Boolean? = null,
)

/** The gatekeeper's switches of the automatic events and the heartbeat. */
@Serializable
data class TapGatekeeperSwitch(
    @SerialName("auto_event")
    val autoEvent: Boolean? = null,
    @SerialName("heartbeat")
    val heartbeat: Boolean? = null,
)
