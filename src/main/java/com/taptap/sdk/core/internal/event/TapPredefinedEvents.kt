/*
 * Builds the properties of the SDK's own device_login and charged events and hands them to
 * TapEventLogger.logEventInner as TRACK events.
 */
package com.taptap.sdk.core.internal.event

import com.taptap.sdk.core.TapTapPurchasedEvent
import org.json.JSONObject

/** The events the SDK logs by itself. */
internal object TapPredefinedEvents {
    fun trackDeviceLogin(properties: JSONObject?) {
        // The caller's properties go into a fresh object; a null argument gives an empty one.
        TapEventLogger.logEventInner(TapEventType.TRACK, "device_login", true, JSONObject().apply { putProperties(properties) })
    }

    fun trackPaymentPurchase(event: TapTapPurchasedEvent) {
        val properties = JSONObject().apply {
            putProperty("order_id", event.purchaseId)
            putProperty("product", event.productId)
            putProperty("amount", event.currency)
            putProperty("currency_type", event.purchaseCurrency)
            putProperty("payment", event.publisher)
            // Put last with override on, so a key such as amount in the caller's properties
            // replaces the value taken from the event.
            putProperties(event.properties)
        }
        TapEventLogger.logEventInner(TapEventType.TRACK, "charged", true, properties)
    }
}
