/*
 * Protobuf-serializable log record: a required time in field 1 and a mutable list of content
 * entries in field 2.
 */
package com.taptap.sdk.openlog.internal.bean

import kotlinx.serialization.Required
import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

@Serializable
data class TapLog(@Required @ProtoNumber(1) var time: Int = 0,
                  @ProtoNumber(2) var content: MutableList<TapLogContent> = mutableListOf()) : java.io.Serializable
