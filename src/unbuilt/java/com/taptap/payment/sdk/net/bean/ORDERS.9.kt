package com.taptap.payment.sdk.net.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

class ORDERS {

    class QUERY_UNFINISHED {
        @Serializable
        class REQUEST {
            @SerialName("client_id")
            lateinit var clientId: String
            @SerialName("open_id")
            lateinit var openId: String
        }

        @Serializable
        class RESPONSE {
            @SerialName("list")
            lateinit var unfinisedPURCHASEList: List<PURCHASE>
        }
    }

    class AUTHORIZE {

        @Serializable
        class REQUEST<T>() {
            @SerialName("order_id")
            lateinit var id: String
            /**
             * Defaults to null, so a body without params still decodes; encoding or decoding this
             * class needs a serializer for T.
             */
            var params: T? = null

            /**
             * PARAMS is not serializable itself; it only groups payload types usable as T.
             */
            class PARAMS {
                @Serializable
                class BRAINTREE {
                    @SerialName("nonce")
                    lateinit var nonce: String
                }
            }
        }

    }
}
