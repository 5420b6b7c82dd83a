/*
 * Turns on encodeDefaults so the JSON for orders includes fields that still hold their default
 * values.
 */
package com.taptap.payment.sdk.net

import kotlinx.serialization.json.JsonBuilder

internal object PaymentNetOrdersJsonConfig : (JsonBuilder) -> Unit {
	override fun invoke(jsonBuilder: JsonBuilder) {
		jsonBuilder.encodeDefaults = true
	}
}
