/*
 * Applies no extra settings, so GET requests keep the builder's defaults.
 */
package com.taptap.payment.sdk.net

import io.ktor.client.request.HttpRequestBuilder

internal object PaymentNetGetRequestInit : (HttpRequestBuilder) -> Unit {
	override fun invoke(builder: HttpRequestBuilder) {
	}
}
