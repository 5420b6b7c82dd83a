package com.taptap.payment.sdk.net.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

class ORDERS {

    class PARAMS {

        @Serializable
        class GENERIC {

            /**
             * Reading either field before it is set throws UninitializedPropertyAccessException.
             */
            @Serializable
            class PARAMS {
                @SerialName("return_url")
                lateinit var returnUrl: String

                @SerialName("method")
                lateinit var method: String
            }

            /**
             * Every field defaults to null, so any may be absent.
             */
            @Serializable
            class CONTENT {
                var error: String? = null

                @SerialName("msg")
                var message: String? = null

                @SerialName("schema_url")
                var schemaUrl: String? = null

                @SerialName("applink_url")
                var applinkUrl: String? = null

                @SerialName("normal_url")
                var normalUrl: String? = null

                @SerialName("payment_url")
                var paymentUrl: String? = null

                /**
                 * Return payment url - Priority:
                 * 1. applink_url
                 * 2. normal_url
                 * 3. payment_url
                 */
                fun get(): String? {
                    // Only null falls through, so an empty applink_url is still returned, and
                    // schema_url is never used.
                    return applinkUrl
                        ?: normalUrl
                        ?: paymentUrl
                }
            }
        }
    }
}
