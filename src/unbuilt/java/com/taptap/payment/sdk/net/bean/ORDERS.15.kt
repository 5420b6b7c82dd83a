package com.taptap.payment.sdk.net.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Wire types for finishing and closing orders.
class ORDERS {

    class FINISH {
        // All three fields are required when decoding.
        @Serializable
        class REQUEST {
            @SerialName("order_id")
            lateinit var id: String

            @SerialName("order_token")
            lateinit var orderToken: String

            @SerialName("purchase_token")
            lateinit var purchaseToken: String
        }

        /**
         * Adds no fields, so a finish response decodes exactly like a PURCHASE.
         */
        @Serializable
        class RESPONSE : PURCHASE()
    }

    class CLOSE {
        @Serializable
        class REQUEST {
            /**
             * Closing sends only the order id; reading it unset throws.
             */
            @SerialName("order_id")
            lateinit var id: String
        }
    }
}
