package com.taptap.payment.sdk.net.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

class ORDERS {

    class PARAMS {

        @Serializable
        class PAYPAL {

            /**
             * Null defaults let missing keys decode as null.
             */
            var id: String? = null
            var link: String? = null
            var clientId: String? = null
        }

        @Serializable
        class BRAINTREE {

            /**
             * The JSON key is client_token; the other fields use their own property names.
             */
            @SerialName("client_token")
            var clientToken: String? = null
            var error: String? = null
        }
    }
}
