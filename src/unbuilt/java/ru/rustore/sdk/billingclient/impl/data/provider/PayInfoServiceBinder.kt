/*
 * Starts an asynchronous payment-info request by binding to the store app's payment-info service.
 * It checks that the store is installed and that a matching service component exists. It then
 * builds a PayInfoConnection whose callbacks resume the caller's continuation and unbind
 * afterwards. The method returns once bindService is called, and the result arrives later through
 * onSuccess or onError.
 */
package ru.rustore.sdk.billingclient.impl.data.provider

import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import com.flatten.hierarchy.serializer.PayInfoSerializer
import kotlin.jvm.internal.Ref
import ru.rustore.sdk.billingclient.impl.data.connection.PayInfoConnection
import ru.rustore.sdk.core.exception.RuStoreNotInstalledException
import ru.rustore.sdk.core.exception.RuStoreOutdatedException
import ru.rustore.sdk.core.util.RuStoreUtils
import ru.rustore.sdk.core.util.findRuStoreServiceComponentName

internal class PayInfoServiceBinder {
    
    fun bindPayInfoService(
        context: Context, 
        applicationId: String,
        sandbox: Boolean,
        onSuccess: ResumeOnPayInfoCallback,
        onError: ResumeOnErrorCallback
    ) {
        if (!RuStoreUtils.isRuStoreInstalled(context)) {
            throw RuStoreNotInstalledException()
        }
        
        val intent = Intent("ru.vk.store.provider.PayInfoProvider")
        val serviceComponent = context.packageManager
            .queryIntentServices(intent, 0)
            .findRuStoreServiceComponentName()
        
        // Installation was already checked above, so a missing service component is reported as an
        // outdated store.
        if (serviceComponent == null) {
            throw RuStoreOutdatedException()
        }
        
        intent.component = serviceComponent
        val serviceConnectionRef = Ref.ObjectRef<ServiceConnection>()
        val payInfoSerializer = PayInfoSerializer()
        
        val serviceConnection = PayInfoConnection(
            sandbox, 
            applicationId, 
            payInfoSerializer, 
            UnbindOnPayInfoCallback(onSuccess, context, serviceConnectionRef),
            UnbindOnErrorCallback(onError, context, serviceConnectionRef)
        )
        
        // The callbacks were given this ref before the connection existed. It is filled here,
        // before binding, so they hold the connection they must unbind.
        serviceConnectionRef.element = serviceConnection
        
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
    }
}
