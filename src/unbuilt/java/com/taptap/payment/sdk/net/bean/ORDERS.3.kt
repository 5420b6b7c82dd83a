package com.taptap.payment.sdk.net.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

class ORDERS {
    class PARAMS {
        class ALIPAY {
            @Serializable
            class PLUS {
                @Serializable
                class PARAMS {
                    @SerialName("return_url")
                    lateinit var returnUrl: String

                    @SerialName("method")
                    lateinit var method: String
                }

                /**
                 * Every field defaults to null, so missing keys decode without error; get() then
                 * returns null when neither link URL arrives.
                 */
                @Serializable
                class CONTENT {
                    /**
                     * With no SerialName, the JSON key is the property name, error.
                     */
                    var error: String? = null

                    @SerialName("msg")
                    var message: String? = null

                    @SerialName("schema_url")
                    var schemaUrl: String? = null

                    @SerialName("applink_url")
                    var applinkUrl: String? = null

                    @SerialName("normal_url")
                    var normalUrl: String? = null

                    // Prefers the app link and falls back to the normal URL.
                    fun get(): String? = applinkUrl ?: normalUrl
                }
            }
        }
    }
}
