package com.taptap.payment.sdk.net.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Order beans; AUTHORIZE.RESPONSE.PARAMS holds the models with an optional error and message pair.
class ORDERS {

    class AUTHORIZE {

        @Serializable
        class RESPONSE<T> : PURCHASE() {

            class PARAMS {

                @Serializable
                class GENERIC {
                    /**
                     * The null default lets a body without an error key still decode.
                     */
                    var error: String? = null

                    /**
                     * The JSON key stays "msg" whatever this property is called, so renaming it
                     * leaves the wire format unchanged.
                     */
                    @SerialName("msg")
                    var message: String? = null
                }

                @Serializable
                class STRIPE {
                    var error: String? = null

                    @SerialName("msg")
                    var message: String? = null
                }

                @Serializable
                class ALIPAYPLUS {
                    var error: String? = null

                    @SerialName("msg")
                    var message: String? = null
                }
            }
        }
    }
}
