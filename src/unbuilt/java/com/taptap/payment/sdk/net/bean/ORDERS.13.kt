package com.taptap.payment.sdk.net.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Namespace only, holding no state; order beans are reached as ORDERS.AUTHORIZE.RESPONSE.
 */
internal object ORDERS {

    /**
     * Decoding fails if goods_open_id, price, order_id, client_id, open_id or region is absent.
     * The status key is also read into state, which is PENDING when neither key appears.
     */
    internal object AUTHORIZE {

        // Order fields with their serial names; params holds a payload of the caller's type.
        @Serializable
        data class RESPONSE<T>(
            @SerialName("goods_open_id")
            val goodsOpenId: String,
            val quantity: Int = 0,
            val extra: String? = null,
            val price: PRICE,
            @SerialName("order_id")
            val orderId: String,
            @SerialName("order_token")
            val orderToken: String? = null,
            @SerialName("purchase_token")
            val purchaseToken: String? = null,
            @JsonNames("status")
            val state: State = State.PENDING,
            @SerialName("client_id")
            val clientId: String,
            @SerialName("open_id")
            val openId: String,
            val region: REGION,
            val params: T? = null
        ) : PURCHASE()

    }

}
