package com.taptap.sdk.gid.internal.bean

import kotlinx.serialization.Serializable

/** The gid server's answer. */
@Serializable
data class TapGid(val id: String? = null)

/** What the native themis library hands back: a code and the device data it collected. */
@Serializable
data class TapThemisData(val code: Int = 0, val length: Int = 0, val data: String? = null)
