/*
 * Holds the request and response bodies of a checkout call, as kotlinx.serialization classes
 * nested under one holder.
 */
package com.taptap.payment.sdk.net.bean

import kotlinx.serialization.Required
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

class CHECKOUTV2 {

    @Serializable
    class REQUEST {
        @SerialName("goods_open_id")
        var openId: String = ""
        @SerialName("order_id")
        var order: String? = null
        var quantity: Int = 1
    }

    @Serializable
    class RESPONSE {
        @SerialName("goods_name")
        lateinit var name: String
        @Required
        var price: PRICE = PRICE()
        var quantity = 1
        var app: APPINFO = APPINFO()

        lateinit var region: REGION
        lateinit var methods: MutableList<METHOD>

        /**
         * Stays null when the response omits "last_used".
         */
        @SerialName("last_used")
        var lastUsedMethod: METHOD? = null
    }
}
