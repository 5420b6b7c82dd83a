package com.taptap.payment.sdk.net.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

object ORDERS {
    /*下单*/
    class PAY {
        @Serializable
        class REQUEST<T> {
            @SerialName("order_id")
            var id: String = ""
            @SerialName("provider")
            lateinit var provider: String
            @SerialName("method")
            lateinit var method: String
            @SerialName("method_type")
            lateinit var methodType: String

            @SerialName("method_hash")
            var methodHash: String? = null

            /**
             * No SerialName, so the key is the property name; T supplies the serializer.
             */
            var params: T? = null
        }

        @Serializable
        class RESPONSE<T> : ORDERS.RESPONSE<T>()
    }
}
