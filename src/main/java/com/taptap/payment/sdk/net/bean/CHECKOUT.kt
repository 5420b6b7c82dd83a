/*
 * Holds the JSON request and response bodies for a checkout call, using kotlinx.serialization. The
 * request names goods, an optional order and a quantity, and the response returns price, tax,
 * currency precision, region and payment channels.
 */
package com.taptap.payment.sdk.net.bean

import com.taptap.payment.sdk.serialization.BigNumberSerializer
import java.math.BigDecimal
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

internal class CHECKOUT {
    @Serializable
    class REQUEST {
        // 商品 ID
        @SerialName("goods_open_id")
        var openId: String = ""

        /**
         * Nullable with a null default, so callers need not set an order id.
         */
        @SerialName("order_id")
        var order: String? = null

        @SerialName("quantity")
        var quantity: Int = 1
    }

    @Serializable
    class RESPONSE {
        // 商品名
        @SerialName("goods_name")
        lateinit var name: String

        // 商品价格
        @SerialName("amount")
        @Serializable(with = BigNumberSerializer.LONG::class)
        var price: BigDecimal = BigDecimal.ZERO

        // 商品数量
        var quantity: Int = 1

        // 结算货币精度
        @SerialName("minor_unit")
        var minorUnit: Int = 0

        @Suppress("PropertyName")
        var currency: String = ""

        /**
         * Uses the same serializer as price.
         */
        @Serializable(with = BigNumberSerializer.LONG::class)
        var tax: BigDecimal = BigDecimal.ZERO

        // 地区
        @SerialName("region")
        lateinit var region: REGION

        // 是否可以调整地区
        @SerialName("region_editable")
        var regionEditable: Boolean = false

        // 支付渠道
        @SerialName("channels")
        lateinit var methods: List<METHOD>
    }
}
