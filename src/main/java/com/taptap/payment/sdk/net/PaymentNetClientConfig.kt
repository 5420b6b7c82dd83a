/*
 * Configures the Ktor OkHttp client for payment calls with a 10-second timeout, a default base
 * URL, lenient JSON content negotiation and a plugin that adds X-UA and Authorization headers to
 * each request. The header values are read from TapSDKManager when each request is sent, so later
 * changes apply to the requests that follow.
 */
package com.taptap.payment.sdk.net

import com.taptap.payment.sdk.net.bean.METHOD
import com.taptap.payment.sdk.service.TapSDKManager
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.okhttp.OkHttpConfig
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.headers
import io.ktor.http.toURI
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.plus

internal object PaymentNetClientConfig : (HttpClientConfig<OkHttpConfig>) -> Unit {
	override fun invoke(clientConfig: HttpClientConfig<OkHttpConfig>) {
		clientConfig.install(HttpTimeout) {
			// This limit covers the whole call, and exceeding it fails the request with a timeout
			// exception.
			requestTimeoutMillis = 10000L
		}

		clientConfig.defaultRequest {
			headers {
				url("https://pay.example")
			}
		}

		clientConfig.install(ContentNegotiation) {
			json(
				json = Json {
					// Unknown response fields are skipped, and coerceInputValues falls back to
					// defaults for values that don't fit.
					ignoreUnknownKeys = true
					isLenient = true
					encodeDefaults = true
					coerceInputValues = true
					serializersModule += METHOD.serializersModule
				},
			)
		}

		// Adds the X-UA and Authorization headers to every request
		clientConfig.install(
			plugin = createClientPlugin("Tap") {
				onRequest { request, _ ->
					val sdkClient = TapSDKManager
					val languageTag = sdkClient.languageTagForTapTap
					val deviceId = sdkClient.deviceID
					val clientId = sdkClient.clientId

					request.headers.append(
						"X-UA",
						"V=1&PN=TapPayment&LANG=$languageTag&VN=400180000&VN_CODE=400180000&PLT=Android&UID=$deviceId" +
							if (clientId != null) "&CID=$clientId" else "",
					)

					val authorization =
						sdkClient.getAuthorization(
							request.method.value,
							request.url.build()
								.toURI()
								.toURL(),
						)
					// A request still goes out when there is no authorization value, just without
					// that header.
					if (authorization != null) {
						request.headers.append("Authorization", authorization)
					}
				}
			},
		)
	}
}
