/*
 * Payment list item that carries a discount rate as text.
 */
package com.taptap.payment.sdk.net.entity

internal class OfferEntity(
    val offer: String = ""
) : PaymentItem()
