/*
 * Applies no extra settings, so POST requests keep the builder's defaults.
 */
package com.taptap.payment.sdk.net

import io.ktor.client.request.HttpRequestBuilder

internal object PaymentNetPostRequestInit : (HttpRequestBuilder) -> Unit {
	override fun invoke(builder: HttpRequestBuilder) {
	}
}
