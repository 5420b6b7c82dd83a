package com.taptap.payment.sdk.net.bean

import kotlinx.serialization.Serializable

class ORDERS {
    // Serializable request and response models for creating an order.
    class CREATE {
        @Serializable
        class REQUEST<PARAMS> : ORDERS.REQUEST<PARAMS>() {
            /**
             * Optional and null by default, so callers may leave it unset.
             */
            var extra: String? = null
        }

        @Serializable
        class RESPONSE<T> : ORDERS.RESPONSE<T>()
    }

}
