package com.taptap.payment.sdk.net

import com.taptap.payment.sdk.exception.ErrorCode
import com.taptap.payment.sdk.exception.PaymentException
import com.taptap.payment.sdk.net.bean.ORDERS
import kotlinx.serialization.ExperimentalSerializationApi

@PublishedApi
@OptIn(ExperimentalSerializationApi::class)
internal class PaymentNet {

    @Suppress("NAME_SHADOWING")
    object ordersV2 {
        @Suppress("NAME_SHADOWING")
        suspend inline fun <reified PARAMS> pay(
            id: String,
            provider: String,
            method: String,
            methodType: String,
            methodHash: String,
            params: PARAMS? = null
        ): ORDERS.PAY.RESPONSE? {
            return post(
                CONFIG.ORDERSV2.PAY,
                ORDERS.PAY.REQUEST<PARAMS>().apply {
                    this.id = id
                    this.provider = provider
                    this.method = method
                    this.methodType = methodType
                    this.methodHash = methodHash
                    this.params = params
                }
            )
        }

        /**
         * @throws PaymentException
         */
        private suspend inline fun queryUnfinished(clientId: String, openId: String): ORDERS.QUERY_UNFINISHED.RESPONSE? {
            return get(
                CONFIG.ORDERSV2.QUERY_UNFINISHED,
                ORDERS.QUERY_UNFINISHED.REQUEST().apply {
                    this.clientId = clientId
                    this.openId = openId
                }
            )
        }

        /**
         * 重试
         */
        private suspend inline fun <T> retry(
            times: Int = 4,
            initialDelay: Long = 1000, // 1 second
            maxDelay: Long = 5000, // 5 seconds
            factor: Double = 2.0,
            code: ErrorCode? = null,
            block: suspend () -> T
        ): T {
            var currentDelay = initialDelay
            // With times of 1 or less this loop runs zero times, so only the final call below is
            // made.
            repeat(times - 1) {
                try {
                    return block()
                } catch (e: PaymentException) {
                    // Only NETWORK_ERROR or the given code is retried. Any other PaymentException
                    // is rethrown at once, and other exception types are not caught.
                    if (e.code != ErrorCode.NETWORK_ERROR && (code == null || e.code != code)) {
                        throw e
                    }
                }

                kotlinx.coroutines.delay(currentDelay) // wait for delay
                // With the defaults the waits are 1000, 2000 and 4000 ms; a further doubling would
                // be capped at 5000.
                currentDelay = (currentDelay * factor).toLong()
                    .coerceAtMost(maxDelay) // increase delay up to maxDelay
            }
            // The last attempt is outside the catch, so its failure reaches the caller.
            return block() // last attempt
        }
    }

}
