package com.taptap.payment.sdk.net.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

class ORDERS {

    class AUTHORIZE {

        @Serializable
        class REQUEST<T>(
            @SerialName(value = "order_id")
            val id: String,
            val params: T? = null
        )

        /**
         * T selects the provider's params shape, e.g. PARAMS.ALIPAY; params stays null when
         * absent.
         */
        @Serializable
        class RESPONSE<T> : PURCHASE() {

            class PARAMS {

                @Serializable
                class BRAINTREE {

                    // 错误信息
                    var error: String? = null
                }

                /**
                 * Both fields stay null when absent.
                 */
                @Serializable
                class ALIPAY {

                    // 错误信息
                    var error: String? = null

                    // 错误信息, 字段名为msg
                    @SerialName(value = "msg")
                    var message: String? = null
                }
            }

            /**
             * PARAMS定义
             */
            var params: T? = null
        }
    }

}
