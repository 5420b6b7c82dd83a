package com.taptap.payment.sdk.net

import com.taptap.payment.sdk.net.bean.ORDERS
import kotlinx.coroutines.withTimeout

object PaymentNet {
    object ordersV2 {

        /**
         * 获取支付状态
         * @param orderId 订单ID
         * @param timeout 超时毫秒
         */
        suspend inline fun confirmPaid(orderId: String, timeout: Long = 10_000): ORDERS.GET.RESPONSE {
            // Throws TimeoutCancellationException once timeout milliseconds pass; the default
            // 10_000 is ten seconds.
            return withTimeout(timeout) {
                confirmPaidBlock(orderId)
            }
        }
    }
}
