/*
 * Completes a suspended payment-info request with the received result.
 */
package ru.rustore.sdk.billingclient.impl.data.provider

import com.flatten.hierarchy.model.PayInfo
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class ResumeOnPayInfoCallback(
    private val continuation: CancellableContinuation<PayInfo>
) : Function1<PayInfo, Unit> {

    override fun invoke(payInfo: PayInfo) {
        // Skipped when the request was already resumed or cancelled, because a second resume would
        // throw.
        if (continuation.isActive) {
            continuation.resume(payInfo)
        }
    }
}
