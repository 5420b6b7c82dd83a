package com.taptap.sdk.openlog.internal.bean

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/**
 *  @FileName:
 *          com.taptap.sdk.openlog.internal.bean.TapLogGroup.kt
 */
@Serializable
internal data class TapLogGroup(
    /**
     * 需要上报的日志数组
     */
    @ProtoNumber(1)
    var logs: MutableList<TapLog> = ArrayList()
)
