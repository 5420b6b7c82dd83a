/*
 * Serializable gatekeeper payload with optional check and switch sections; keys that are absent
 * stay null.
 */
package com.taptap.sdk.core.internal.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TapGatekeeper(
    @SerialName("check")
    var check: TapGatekeeperCheck? = null,
    @SerialName("switch")
    var switch: TapGatekeeperSwitch? = null
)
