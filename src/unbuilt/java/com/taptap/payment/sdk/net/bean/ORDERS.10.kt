package com.taptap.payment.sdk.net.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

object ORDERS {
    object AUTHORIZE {
        /**
         * Encoding needs a serializer for T, so params is written in the shape of whichever
         * channel class is passed.
         */
        @Serializable
        data class REQUEST<T>(
            val method: String,
            val params: T
        ) {
            // Payment-channel specific parameters; each carries the nonce issued by that channel.
            class PARAMS {
                @Serializable
                class ALIPAY {
                    /**
                     * Reading nonce before it is set throws UninitializedPropertyAccessException.
                     * All four channel classes use the same "nonce" key.
                     */
                    @SerialName("nonce")
                    lateinit var nonce: String
                }

                @Serializable
                class ALIPAYPLUS {
                    @SerialName("nonce")
                    lateinit var nonce: String
                }

                @Serializable
                class STRIPE {
                    @SerialName("nonce")
                    lateinit var nonce: String
                }

                @Serializable
                class GENERIC {
                    @SerialName("nonce")
                    lateinit var nonce: String
                }
            }
        }
    }
}
