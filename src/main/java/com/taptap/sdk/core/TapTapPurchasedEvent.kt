package com.taptap.sdk.core

import org.json.JSONObject

/** A finished purchase, as the purchase event reports it; currency holds the amount paid. */
data class TapTapPurchasedEvent(
    val purchaseId: String,
    val productId: String,
    val currency: Double,
    val purchaseCurrency: String,
    val publisher: String,
    val properties: JSONObject?,
)
