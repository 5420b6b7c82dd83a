package com.taptap.sdk.kit.internal.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** The envelope of every TapTap SDK answer: {success, now, data}. */
@Serializable
data class TapHttpResponse(
    val success: Boolean = false,
    val now: Long? = null,
    val data: JsonObject? = null,
)

/** The data of a failed answer. */
@Serializable
data class TapHttpResponseError(
    val code: Int = 0,
    val msg: String? = null,
    val error: String? = null,
    @SerialName("error_description")
    val description: String? = null,
) {
    constructor(code: Int, error: String, message: String?) : this(code, message, error, message)
}
