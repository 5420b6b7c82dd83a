/*
 * Binds to the payment-info provider service and turns its binder into one payment-info result or
 * one error. Once the system connects, the binder is wrapped as a provider and getPayInfo is
 * called with the application id and sandbox flag. The string the service returns is deserialized
 * before it reaches onSuccess. Failures reported by the service, exceptions thrown while
 * connecting and a service disconnect all go to onError.
 */
package ru.rustore.sdk.billingclient.impl.data.connection

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import com.flatten.hierarchy.serializer.PayInfoSerializer
import com.flatten.hierarchy.paymentinfo.PaymentInfoCallback
import com.flatten.hierarchy.paymentinfo.PaymentInfoProvider
import ru.rustore.sdk.billingclient.impl.data.provider.UnbindOnErrorCallback
import ru.rustore.sdk.billingclient.impl.data.provider.UnbindOnPayInfoCallback

internal class PayInfoConnection(
    private val sandbox: Boolean,
    private val applicationId: String,
    private val payInfoSerializer: PayInfoSerializer,
    private val onSuccess: UnbindOnPayInfoCallback,
    private val onError: UnbindOnErrorCallback
) : ServiceConnection {

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        try {
            val provider = if (service == null) {
                null
            } else {
                // Use the local implementation when in-process, otherwise a remote proxy
                val localInterface = service.queryLocalInterface("ru.vk.store.sdk.payment.info.aidl.PaymentInfoProvider")
                if (localInterface is PaymentInfoProvider) localInterface else PaymentInfoProvider.Stub.Proxy(service)
            }
            // A null binder leaves provider null, so !! throws NullPointerException here, and the
            // catch below sends it to onError like any other failure of the call.
            provider!!.getPayInfo(applicationId, sandbox,
                object : PaymentInfoCallback() {
                    override fun onSuccess(payInfo: String) {
                        val result = payInfoSerializer.deserializePayInfo(payInfo)
                        onSuccess.invoke(result)
                    }

                    override fun onFailure(exceptionData: ServiceError) {
                        // Service-reported errors are wrapped in ServiceExceptionBridge so they
                        // travel the same Throwable path as thrown exceptions.
                        val error = ServiceExceptionBridge(exceptionData)
                        onError.invoke(error)
                    }
                })
        } catch (e: Throwable) {
            onError.invoke(e)
        }
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        onError.invoke(RuntimeException("onServiceDisconnected"))
    }
}
