package com.taptap.sdk.openlog.internal.bean

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/**
 *  @FileName:
 *          com.taptap.sdk.openlog.internal.bean.TapLogContent.kt
 */
@Serializable
data class TapLogContent(
    /**
     * 需要上报的日志 key
     */
    @ProtoNumber(1)
    var key: String = "",

    /**
     * 需要上报的日志 value
     */
    @ProtoNumber(2)
    var value: String? = null
) : java.io.Serializable
