package com.taptap.payment.sdk.net

import com.taptap.payment.sdk.exception.ErrorCode
import com.taptap.payment.sdk.exception.PaymentException
import kotlinx.coroutines.delay

// The nested ordersV2 holder and its retry routine, which reruns a suspending block after
// network or chosen errors with a growing, capped delay between attempts.
object PaymentNet {

    object ordersV2 {
        // 重试辅助
        suspend fun <T> retry(
            times: Int,
            initialDelay: Long,
            maxDelay: Long,
            factor: Double,
            retryError: ErrorCode? = null,
            block: suspend () -> T,
        ): T {
            var delayMs = initialDelay
            // Runs times-1 guarded attempts; with times of 1 or less the loop is skipped and only
            // the final unguarded call runs.
            repeat(times - 1) {
                try {
                    return block()
                } catch (e: PaymentException) { // 只重试网络层或指定错误
                    if (e.code != ErrorCode.NETWORK_ERROR && (retryError == null || e.code != retryError)) throw e
                }
                delay(delayMs)
                // With initialDelay 100, factor 2.0 and maxDelay 500, the waits are 100, 200, 400,
                // 500.
                delayMs = (delayMs * factor).toLong().coerceAtMost(maxDelay)
            }
            return block() // 最后一次
        }
    }
}
