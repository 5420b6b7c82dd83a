/*
 * Serializable model pairing a provider string with nested params whose two optional keys use
 * snake_case JSON names.
 */
package com.taptap.payment.sdk.net.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class PROVIDER_PARAMS {
    /**
     * Lateinit with no default, so decoding requires both fields and reading either before
     * assignment throws.
     */
    lateinit var provider: String
    lateinit var params: PARAMS

    @Serializable
    class PARAMS {
        @SerialName("client_token")
        var clientToken: String? = null
        @SerialName("publishable_key")
        var publishableKey: String? = null
    }
}
