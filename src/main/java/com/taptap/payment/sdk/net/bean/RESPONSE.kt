/*
 * Models a JSON response envelope that is either a success carrying a typed payload or a failure
 * carrying an ERROR. The nested serializer reads the boolean "success" field of the incoming
 * object and hands decoding to the matching data class, and the companion builds that serializer
 * from a reified payload type.
 */
package com.taptap.payment.sdk.net.bean

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonContentPolymorphicSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

@Serializable
sealed class RESPONSE<out T> {
    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var success: String

    @Serializable
    data class SUCCESS<out T>(var data: @UnsafeVariance T): RESPONSE<T>()

    @Serializable
    data class FAILED(var data: com.taptap.payment.sdk.net.bean.ERROR): RESPONSE<com.taptap.payment.sdk.net.bean.ERROR>()

    class Serializer<T>(
        private val serializer: KSerializer<T>
    ): JsonContentPolymorphicSerializer<RESPONSE<*>>(RESPONSE::class){
        override fun selectDeserializer(element: JsonElement):
                DeserializationStrategy<RESPONSE<*>> {
            // A missing "success" key yields null, which falls through to the exception below.
            val success = element.jsonObject["success"]?.jsonPrimitive?.boolean
            return when (success) {
                // The payload is decoded with the serializer given to this instance.
                true -> RESPONSE.SUCCESS.serializer(serializer)
                false -> RESPONSE.FAILED.serializer()
                else -> throw SerializationException("RESPONSE data structure is invalid")
            }
        }
    }

    companion object {
        // Serializer that picks SUCCESS or FAILED by the "success" flag, with T as the payload type.
        inline fun <reified T> serializer(): Serializer<T> =
            Serializer(kotlinx.serialization.serializer<T>())
    }
}
