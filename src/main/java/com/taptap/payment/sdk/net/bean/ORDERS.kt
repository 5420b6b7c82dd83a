/*
 * Declares the kotlinx.serialization wire models for the order endpoints: creating, fetching,
 * patching, paying for, authorizing, finishing and closing orders, and listing unfinished ones.
 * ORDERS and most nested groups are plain namespaces; only the innermost REQUEST, RESPONSE and
 * PARAMS classes carry data. Generic requests and responses take a channel payload as a type
 * argument, such as one of the PARAMS classes, so the caller chooses the serializer for each
 * channel. Many responses extend PURCHASE and add a params payload to its fields. Properties
 * without an initializer, including every lateinit one, are required when decoding, while those
 * with defaults are optional.
 */
package com.taptap.payment.sdk.net.bean

import kotlinx.serialization.Required
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Holds no state of its own; it only scopes the nested models.
 */
class ORDERS {
    /**
     * Per-channel payload shapes, meant to be plugged in as the type argument of the generic
     * REQUEST and RESPONSE classes below.
     */
    class PARAMS {
        /**
         * Open so that CARD can reuse these five keys; every field is nullable, so a payload
         * missing any of them still decodes.
         */
        @Serializable
        open class STRIPE {
            @SerialName("customer")
            var customer: String? = null

            @SerialName("ephemeral_key")
            var ephemeralKey: String? = null

            @SerialName("payment_intent")
            var paymentIntent: String? = null

            @SerialName("payment_intent_id")
            var paymentIntenId: String? = null

            @SerialName("publishable_key")
            var publishableKey: String? = null

            /**
             * Adds no properties, so it reads and writes exactly the same keys as STRIPE.
             */
            @Serializable
            open class CARD : STRIPE()
        }

        @Serializable
        class PAYPAL {

            var id: String? = null
            var link: String? = null
            var clientId: String? = null
        }

        @Serializable
        class BRAINTREE {

            /**
             * Holds either the client token or an error; both are nullable, so the caller has to
             * check which one arrived.
             */
            @SerialName("client_token")
            var clientToken: String? = null
            var error: String? = null
        }

        /**
         * Not serializable itself; it only groups the Alipay+ models.
         */
        class ALIPAY {
            @Serializable
            class PLUS {
                @Serializable
                class PARAMS {
                    /**
                     * Both fields are required on decode and must be assigned before the object is
                     * sent.
                     */
                    @SerialName("return_url")
                    lateinit var returnUrl: String

                    @SerialName("method")
                    lateinit var method: String
                }

                @Serializable
                class CONTENT {
                    /**
                     * These fields are all optional; get() returns null only when both applinkUrl
                     * and normalUrl are missing.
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

        @Serializable
        class GENERIC {

            /**
             * Same shape as ALIPAY.PLUS.PARAMS, so both return_url and method are required.
             */
            @Serializable
            class PARAMS {
                @SerialName("return_url")
                lateinit var returnUrl: String

                @SerialName("method")
                lateinit var method: String
            }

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

                /**
                 * Only GENERIC has this key; if a response sets only payment_url, get() returns
                 * it.
                 */
                @SerialName("payment_url")
                var paymentUrl: String? = null

                /**
                 * Return payment url - Priority:
                 * 1. applink_url
                 * 2. normal_url
                 * 3. payment_url
                 */
                fun get(): String? {
                    return applinkUrl
                        ?: normalUrl
                        ?: paymentUrl
                }
            }
        }
    }

    /**
     * Inside this class PARAMS is the type parameter, not the nested ORDERS.PARAMS class, so
     * params can hold any serializable payload the caller names.
     */
    @Serializable
    open class REQUEST<PARAMS> {
        // 实际商品ID
        @SerialName("goods_open_id")
        lateinit var item: String

        // 支付类型
        @SerialName("provider")
        lateinit var provider: String

        // 支付方式
        @SerialName("method")
        lateinit var method: String

        // 支付规格方式，一次性iap 或者 订阅subscription
        @SerialName("method_type")
        lateinit var methodType: String

        // 数据校验hash
        @SerialName("method_hash")
        var methodHash: String? = null

        /**
         * Price is a string here and optional, unlike RESPONSE_DATA, which requires a PRICE
         * object.
         */
        @SerialName("price")
        var price: String? = null

        // Always written and expected when decoding, even though it defaults to 1
        @Required
        @SerialName("quantity")
        var quantity: Int = 1

        @SerialName("device_data")
        var deviceData: String? = null

        var params: PARAMS? = null
    }

  // A purchase that also carries an optional generic payload, sent as "params".
  @Serializable
  open class RESPONSE<T> : PURCHASE() {
    /**
     * Renamed so that the JSON key "params" fills content; when it is absent, content stays null.
     */
    @SerialName("params")
    var content: T? = null
  }

    // Serializable request and response models for creating an order.
    class CREATE {
        /**
         * Adds only the optional extra string to the shared order request fields.
         */
        @Serializable
        class REQUEST<PARAMS> : ORDERS.REQUEST<PARAMS>() {
            var extra: String? = null
        }

        @Serializable
        class RESPONSE<T> : ORDERS.RESPONSE<T>()
    }

    @Serializable
    class CREATE_V1 {
        /**
         * Reuses PURCHASE.RAWDATA as is; PATCH.REQUEST has the same body.
         */
        @Serializable
        class REQUEST : PURCHASE.RAWDATA()

        @Serializable
        class RESPONSE : PURCHASE()
    }

    class GET {
        @Serializable
        class REQUEST {
            /**
             * Required; this is the only field the lookup sends.
             */
            @SerialName("order_id")
            lateinit var id: String
        }

        @Serializable
        class RESPONSE : PURCHASE()
    }

    @Serializable
    class PATCH {
        @Serializable
        class REQUEST : PURCHASE.RAWDATA()

        @Serializable
        class RESPONSE : PURCHASE()
    }

    class QUERY_UNFINISHED {
        @Serializable
        class REQUEST {
            /**
             * Both identifiers are required, since the request carries nothing else.
             */
            @SerialName("client_id")
            lateinit var clientId: String
            @SerialName("open_id")
            lateinit var openId: String
        }

        @Serializable
        class RESPONSE {
            /**
             * Required key, so a response without "list" fails to decode, but an empty array
             * decodes to an empty list.
             */
            @SerialName("list")
            lateinit var unfinisedPURCHASEList: List<PURCHASE>
        }
    }

    class AUTHORIZE {

        /**
         * order_id is required, while params may be left out and decodes to null.
         */
        @Serializable
        class REQUEST<T>() {
            @SerialName("order_id")
            lateinit var id: String
            var params: T? = null

            class PARAMS {
                @Serializable
                class BRAINTREE {
                    @SerialName("nonce")
                    lateinit var nonce: String
                }

            // Payment-channel specific parameters; each carries the nonce issued by that channel.
                @Serializable
                class ALIPAY {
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

        /**
         * Both constructor properties lack defaults, so method and params must be present; params
         * can be null only if T is a nullable type.
         */
        @Serializable
        data class REQUEST_WITH_METHOD<T>(
            val method: String,
            val params: T
        ) {
        }

        /**
         * params defaults to null, so only order_id has to appear in the JSON.
         */
        @Serializable
        class REQUEST_WITH_ID<T>(
            @SerialName(value = "order_id")
            val id: String,
            val params: T? = null
        )

        // Order beans; AUTHORIZE.RESPONSE.PARAMS holds the models with an optional error and message pair.
        @Serializable
        class RESPONSE<T> : PURCHASE() {

            /**
             * Channel-specific payloads used as T in params below; each one is all nullable, so a
             * missing error or msg simply stays null.
             */
            class PARAMS {

                /**
                 * Carries only error; unlike the other channels it has no msg key.
                 */
                @Serializable
                class BRAINTREE {

                    // 错误信息
                    var error: String? = null
                }

                @Serializable
                class ALIPAY {

                    // 错误信息
                    var error: String? = null

                    // 错误信息, 字段名为msg
                    @SerialName(value = "msg")
                    var message: String? = null
                }

                @Serializable
                class GENERIC {
                    var error: String? = null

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

            /**
             * PARAMS定义
             */
            var params: T? = null
        }

    /**
     * Decoding fails if goods_open_id, price, order_id, client_id, open_id or region is absent.
     * The status key is also read into state, which is PENDING when neither key appears.
     */
        // Order fields with their serial names; params holds a payload of the caller's type.
        @Serializable
        data class RESPONSE_DATA<T>(
            @SerialName("goods_open_id")
            val goodsOpenId: String,
            val quantity: Int = 0,
            val extra: String? = null,
            val price: PRICE,
            @SerialName("order_id")
            val orderId: String,
            @SerialName("order_token")
            val orderToken: String? = null,
            @SerialName("purchase_token")
            val purchaseToken: String? = null,
            @JsonNames("status")
            val state: PURCHASE.State = PURCHASE.State.PAYMENT_PENDING,
            @SerialName("client_id")
            val clientId: String,
            @SerialName("open_id")
            val openId: String,
            val region: REGION,
            val params: T? = null
        )
    }

    /*下单*/
    class PAY {
        /**
         * Mirrors the order request fields but is keyed by an existing order_id instead of goods
         * and quantity.
         */
        @Serializable
        class REQUEST<T> {
            /**
             * Has a default, unlike the other keys here, so it is optional on decode and stays an
             * empty string when absent.
             */
            @SerialName("order_id")
            var id: String = ""
            @SerialName("provider")
            lateinit var provider: String
            @SerialName("method")
            lateinit var method: String
            @SerialName("method_type")
            lateinit var methodType: String

            @SerialName("method_hash")
            var methodHash: String? = null

            var params: T? = null
        }

        /**
         * Same as ORDERS.RESPONSE: PURCHASE fields plus the params payload.
         */
        @Serializable
        class RESPONSE<T> : ORDERS.RESPONSE<T>()
    }

    // Wire types for finishing and closing orders.
    class FINISH {
        // All three fields are required when decoding.
        @Serializable
        class REQUEST {
            @SerialName("order_id")
            lateinit var id: String

            @SerialName("order_token")
            lateinit var orderToken: String

            @SerialName("purchase_token")
            lateinit var purchaseToken: String
        }

        /**
         * The finish result is parsed as a plain PURCHASE with no extra payload.
         */
        @Serializable
        class RESPONSE : PURCHASE()
    }

    class CLOSE {
        /**
         * Carries only the order id to close; no response type is declared here.
         */
        @Serializable
        class REQUEST {
            @SerialName("order_id")
            lateinit var id: String
        }
    }
}
