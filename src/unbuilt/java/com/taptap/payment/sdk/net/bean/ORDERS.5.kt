package com.taptap.payment.sdk.net.bean

import kotlinx.serialization.Required
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

object ORDERS {

    /**
     * The lateinit fields have no default, so decoding fails when their keys are absent, and
     * encoding throws if any is still unset.
     */
    @Serializable
    open class REQUEST<PARAMS> {
        // 实际商品ID
        @SerialName("goods_open_id")
        lateinit var item: String

        // 支付类型
        @SerialName("provider")
        lateinit var provider: String

        // 支付方式
        @SerialName("method")
        lateinit var method: String

        // 支付规格方式，一次性iap 或者 订阅subscription
        @SerialName("method_type")
        lateinit var methodType: String

        // 数据校验hash
        @SerialName("method_hash")
        var methodHash: String? = null

        @SerialName("price")
        var price: String? = null

        // Always written and expected when decoding, even though it defaults to 1
        @Required
        @SerialName("quantity")
        var quantity: Int = 1

        @SerialName("device_data")
        var deviceData: String? = null

        /**
         * Written under the key "params"; serializing this class needs a serializer for PARAMS.
         */
        var params: PARAMS? = null
    }
}
