/*
 * Models a payment method decoded from JSON, where the "method" field picks the subclass: "stripe"
 * gives NEW, "stripe_card" gives CARD, and values with no registered subclass go to DEFAULT
 * through serializersModule. Every subclass carries the shared fields declared on the sealed base.
 */
package com.taptap.payment.sdk.net.bean

import com.stripe.android.model.CardParams
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.JsonClassDiscriminator
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic

@Serializable
@JsonClassDiscriminator("method")
sealed class METHOD {
    var activated = true

    @SerialName("can_refund")
    var canRefund = true
    var price: PRICE = PRICE()

    class STRIPE {
        @SerialName("stripe")
        @Serializable
        class NEW : METHOD() {
            /**
             * Card details exist only in memory: they are never written to or read from JSON, so a
             * decoded NEW always has null here.
             */
            @Transient
            var params: CardParams? = null
        }

        @SerialName("stripe_card")
        @Serializable
        class CARD : METHOD() {
            /**
             * Reading params before decoding or assigning it throws
             * UninitializedPropertyAccessException.
             */
            lateinit var params: PARAMS

            @Serializable
            class PARAMS {
                @SerialName("payment_method_id")
                var id: String? = null
            }
        }
    }

    @Serializable
    class DEFAULT : METHOD()

    lateinit var provider: String
    lateinit var method: String

    @SerialName("is_generic")
    var isGeneric = false

    @SerialName("auth_code_field")
    var authCodeField: String? = null

    lateinit var text: String
    var icon: String? = null
    lateinit var type: TYPE

    @SerialName("method_hash")
    var methodHash: String? = null

    @Serializable
    enum class TYPE {
        AUTO_DEBIT,
        AUTO_DEBIT_ADD,
        CHECKOUT_PAYMENT,
    }

    companion object {
        // Unknown "method" discriminator values fall back to DEFAULT
        val serializersModule = SerializersModule {
            polymorphic(METHOD::class) {
                defaultDeserializer { DEFAULT.serializer() }
            }
        }
    }
}
