/*
 * Wraps a coroutine context as a closeable scope, so closing it cancels that context's job and the
 * coroutines started under it.
 */
package com.taptap.payment.sdk.utils

import java.io.Closeable
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

class PaymentCoroutineScope(val context: CoroutineContext) :
    Closeable,
    CoroutineScope {

    override val coroutineContext: CoroutineContext
        get() = context

    override fun close() {
        coroutineContext.cancel()
    }

    companion object {
        fun init() {
            // The SupervisorJob keeps one failing child from cancelling its siblings, and
            // Dispatchers.IO runs blocking work.
            setPaymentScope(PaymentCoroutineScope(Dispatchers.IO + SupervisorJob()))
        }
    }
}
