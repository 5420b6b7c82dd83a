package com.taptap.sdk.kit.internal.net.backoff

/** When to retry a failed request; -1 means no more retries. */
interface TapBackOff {
    fun nextBackoffMillis(): Long

    fun canInvalidTimeRetry(): Boolean

    /** 1 s, 2 s, 4 s ... up to maxRetries retries, and one retry after a clock fix. */
    class Exponential(
        private val initialMillis: Long = 1000,
        private val maxRetries: Int = 3,
    ) : TapBackOff {
        private var retries = 0
        private var timeRetried = false

        override fun nextBackoffMillis(): Long =
            if (retries >= maxRetries) -1 else initialMillis shl retries++

        override fun canInvalidTimeRetry(): Boolean = !timeRetried.also { timeRetried = true }

        override fun toString() = "Exponential(retries=$retries/$maxRetries)"
    }
}
