package com.taptap.payment.sdk.net.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

class ORDERS {
    class PARAMS {
        @Serializable
        open class STRIPE {
            @SerialName("customer")
            var customer: String? = null

            @SerialName("ephemeral_key")
            var ephemeralKey: String? = null

            @SerialName("payment_intent")
            var paymentIntent: String? = null

            @SerialName("payment_intent_id")
            var paymentIntenId: String? = null

            @SerialName("publishable_key")
            var publishableKey: String? = null

            @Serializable
            open class CARD : STRIPE()
        }
    }
}
