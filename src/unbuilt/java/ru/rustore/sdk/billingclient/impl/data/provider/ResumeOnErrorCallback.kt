/*
 * Fails a suspended payment-info request with the given error.
 */
package ru.rustore.sdk.billingclient.impl.data.provider

import com.flatten.hierarchy.model.PayInfo
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

internal class ResumeOnErrorCallback(
    private val continuation: CancellableContinuation<PayInfo>
) : Function1<Throwable, Unit> {

    override fun invoke(error: Throwable) {
        // Resuming an already resumed continuation throws, so a late error after a result or
        // cancellation is dropped.
        if (continuation.isActive) {
            continuation.resumeWithException(error)
        }
    }

}
