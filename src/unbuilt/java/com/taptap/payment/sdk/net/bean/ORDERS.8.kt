package com.taptap.payment.sdk.net.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Create and patch send the same body; every response decodes as PURCHASE.
 */
class ORDERS {
    @Serializable
    class CREATE {
        @Serializable
        class REQUEST : PURCHASE.RAWDATA()

        @Serializable
        class RESPONSE : PURCHASE()
    }

    class GET {
        @Serializable
        class REQUEST {
            /**
             * Sent as "order_id"; must be set before encoding, since reading an unset lateinit
             * throws.
             */
            @SerialName("order_id")
            lateinit var id: String
        }

        @Serializable
        class RESPONSE : PURCHASE()
    }

    @Serializable
    class PATCH {
        @Serializable
        class REQUEST : PURCHASE.RAWDATA()

        @Serializable
        class RESPONSE : PURCHASE()
    }
}
