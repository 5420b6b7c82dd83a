/*
 * Holds one order record decoded with kotlinx.serialization: snake_case JSON keys map onto Kotlin
 * properties, and the order status arrives as an integer code. The nested serializer turns that
 * code into State. to() then flattens the record into the API-level Purchase, turning state into
 * two derived values.
 */
package com.taptap.payment.sdk.net.bean

import com.taptap.payment.api.bean.Purchase
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerialName
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonNames

@Serializable
open class PURCHASE {
        /**
         * Properties with no initializer, like this lateinit one, are required keys, so decoding
         * fails when one is missing rather than leaving it unset.
         */
        @SerialName("goods_open_id")
        lateinit var itemId: String
        /**
         * Used when the key is absent, so a missing quantity decodes as 1.
         */
        var quantity: Int = 1
        var extra: String? = null
        lateinit var price: PRICE
        @SerialName("order_id")
        lateinit var id: String
        @SerialName("order_token")
        var orderToken: String? = null
        @SerialName("purchase_token")
        var purchaseToken: String? = null
        /**
         * Decoding accepts either "state" or "status" as the key; if neither is present, state
         * stays UNKNOWN.
         */
        @JsonNames("status")
        var state: State = State.UNKNOWN
        @SerialName("client_id")
        lateinit var client: String
        @SerialName("open_id")
        lateinit var userOpenID: String
        lateinit var region: REGION

    @Serializable(with = State.Serializer::class)
    enum class State(val code: Int) {
        /** 未知 **/
        UNKNOWN(-1),

        /** 待付款 **/
        PAYMENT_PENDING(0x02),

        /** 已付款 **/
        PAID(0x03),

        /** 已完成 **/
        COMPLETED(0x04),

        /** 付款超时 **/
        PAYMENT_TIMEOUT(0x05),

        /** 退款审核中 **/
        REFUNDING(0x14),

        /** 已退款 **/
        REFUNDED(0x15),

        /** 退款失败 **/
        REFUND_FAILED(0x16),

        /** 退款驳回 **/
        REFUND_REJECTED(0x17);

        /**
         * Writes and reads the bare integer code instead of the enum name, so PAID round-trips as
         * 3.
         */
        class Serializer : KSerializer<State> {
            override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor(State::class.qualifiedName
                    ?: "",
                    PrimitiveKind.INT)

            override fun serialize(encoder: Encoder, value: State) {
                encoder.encodeInt(value.code)
            }

            override fun deserialize(decoder: Decoder): State {
                return fromCode(decoder.decodeInt())
            }

        }

        companion object {
            /** Unknown codes map to [UNKNOWN]. */
            fun fromCode(code: Int): State {
                // Linear scan over all constants; for example, 0x14 (20) returns REFUNDING and 7
                // falls through to UNKNOWN.
                for (state in values()) {
                    if (state.code == code) {
                        return state
                    }
                }
                return UNKNOWN
            }
        }
    }

    /**
     * Arguments are positional, so their order must match the Purchase constructor.
     */
    fun to(): Purchase {
        return Purchase(
            extra,
            id,
            if (state == State.PAID) {
                // Only PAID yields 1; COMPLETED, REFUNDED and the rest yield 0, and COMPLETED is
                // reported separately by the final boolean.
                1
            } else {
                0
            },
            itemId,
            quantity,
            orderToken,
            purchaseToken,
            state == State.COMPLETED
        )
    }

    /** The raw order fields that the v1 create and patch requests send; no field is read. */
    @Serializable
    open class RAWDATA

    companion object
}
