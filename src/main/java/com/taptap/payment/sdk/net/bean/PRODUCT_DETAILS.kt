/*
 * Models a product-details query: REQUEST sends its ids through a custom string serializer, and
 * RESPONSE reads back PRODUCT_DETAIL entries.
 */
package com.taptap.payment.sdk.net.bean

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

internal class PRODUCT_DETAILS {
    class QUERY {
        @Serializable
        class REQUEST {
            @SerialName("product_ids")
            @Serializable(with = Serializer::class)
            var ids: List<String>? = null

            // Encodes the id list as a single comma-separated string
            class Serializer : KSerializer<List<String>> {
                /**
                 * Declares a primitive string kind, so formats write one scalar rather than an
                 * array.
                 */
                override val descriptor: SerialDescriptor =
                    PrimitiveSerialDescriptor(REQUEST::class.qualifiedName ?: "", PrimitiveKind.STRING)

                /**
                 * For example, "a,b" yields [a, b], while an empty string yields one empty id
                 * rather than an empty list.
                 */
                override fun deserialize(decoder: Decoder): List<String> = decoder.decodeString().split(",")

                override fun serialize(encoder: Encoder, values: List<String>) = encoder.encodeString(values.joinToString(","))
            }
        }

        @Serializable
        class RESPONSE {
            @SerialName("list")
            lateinit var list: List<PRODUCT_DETAIL>
        }
    }
}
