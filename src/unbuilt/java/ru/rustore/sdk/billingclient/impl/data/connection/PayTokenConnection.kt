/*
 * Connects to the pay-token provider service and delivers one access-token string or an error. The
 * binder is wrapped as a local provider or a remote proxy, and getPayToken is called with the
 * application id and sandbox flag. Its callback forwards the token to onSuccess unchanged, with no
 * deserialization step.
 */
package ru.rustore.sdk.billingclient.impl.data.connection

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import com.flatten.hierarchy.paytoken.PayTokenCallback
import com.flatten.hierarchy.paytoken.PayTokenProvider
import ru.rustore.sdk.billingclient.impl.data.provider.ResumeOnPayTokenCallback
import ru.rustore.sdk.billingclient.impl.data.provider.ResumeOnTokenErrorCallback

internal class PayTokenConnection(
    private val sandbox: Boolean,
    private val applicationId: String,
    private val onSuccess: ResumeOnPayTokenCallback,
    private val onError: ResumeOnTokenErrorCallback
) : ServiceConnection {

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        try {
            val provider = if (service == null) {
                null
            } else {
                // Use the local implementation when in-process, otherwise a remote proxy
                val localInterface = service.queryLocalInterface("ru.vk.store.provider.paytoken.PayTokenProvider")
                if (localInterface is PayTokenProvider) localInterface else PayTokenProvider.Stub.Proxy(service)
            }
            provider!!.getPayToken(applicationId, sandbox,
                object : PayTokenCallback() {
                    override fun onSuccess(payToken: String) {
                        onSuccess.invoke(payToken)
                    }

                    override fun onFailure(exceptionData: ServiceError) {
                        // The service error is wrapped so onError receives a Throwable, the same
                        // type the catch block passes.
                        onError.invoke(ServiceExceptionBridge(exceptionData))
                    }
                })
        } catch (e: Throwable) {
            // Catches the NullPointerException from a null binder and anything thrown by the
            // getPayToken call itself.
            onError.invoke(e)
        }
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        // A lost connection is reported through the same error path as a failed call.
        onError.invoke(RuntimeException("onServiceDisconnected"))
    }
}
