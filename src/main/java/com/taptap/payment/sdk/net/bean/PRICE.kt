/*
 * Carries one price as read by kotlinx.serialization; three snake_case JSON keys map onto
 * camelCase properties.
 */
package com.taptap.payment.sdk.net.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class PRICE {
    var fee: Int = 0
    var tax: Int = 0
    var amount: Long = 0
    /**
     * Applies whenever the payload omits the currency key.
     */
    var currency: String = "USD"

    @SerialName("formatted_price")
    var formatPrice: String = ""
    @SerialName("original_price")
    var originalPrice: String = ""
    @SerialName("discount_rate")
    var discountRate: Int = 0
}
