/*
 * Delivers payment info to the waiting request and then unbinds the service connection that
 * produced it.
 */
package ru.rustore.sdk.billingclient.impl.data.provider

import android.content.Context
import android.content.ServiceConnection
import com.flatten.hierarchy.model.PayInfo
import kotlin.jvm.internal.Ref
import ru.rustore.sdk.core.util.unbindServiceSafely

internal class UnbindOnPayInfoCallback(
    private val onSuccess: ResumeOnPayInfoCallback,
    private val context: Context,
    private val serviceConnectionRef: Ref.ObjectRef<ServiceConnection>
) : Function1<PayInfo, Unit> {

    override fun invoke(payInfo: PayInfo) {
        onSuccess.invoke(payInfo)
        // The ref is filled before bindService, so it holds the connection by the time the service
        // can call back.
        context.unbindServiceSafely(serviceConnectionRef.element)
    }
}
