/*
 * Serializable record pairing one device-wide play duration with per-user durations.
 */
package com.taptap.sdk.core.internal.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * deviceDuration defaults to -1 and userDuration to an empty list.
 */
@Serializable
internal data class TapPlayGameDurationBean(
    @SerialName("deviceDuration")
    var deviceDuration: Long = -1L,
    @SerialName("userDuration")
    var userDuration: List<TapUserDurationBean> = arrayListOf()
)
