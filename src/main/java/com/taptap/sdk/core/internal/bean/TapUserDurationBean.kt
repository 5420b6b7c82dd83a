/*
 * Serializable play duration entry for one user.
 */
package com.taptap.sdk.core.internal.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * userId has no default, so decoding needs it; duration defaults to 0.
 */
@Serializable
internal data class TapUserDurationBean(
    @SerialName("userId")
    var userId: String,
    @SerialName("duration")
    var duration: Long = 0,
)
