/*
 * Registers the core module as an ITapAutoService provider through AutoService, with @Keep
 * retaining the class, so the SDK can call execute with a method name and a parameter map.
 * Initialization is left to the interface's default, and execute forwards only the payment
 * purchase call to TapPredefinedEvents.
 */
package com.taptap.sdk.core.internal

import android.content.Context

import androidx.annotation.Keep

import com.google.auto.service.AutoService
import com.taptap.sdk.core.TapTapPurchasedEvent
import com.taptap.sdk.core.internal.event.TapPredefinedEvents
import com.taptap.sdk.kit.ITapTapOptions
import com.taptap.sdk.kit.TapTapSdkBaseOptions
import com.taptap.sdk.kit.internal.service.ITapAutoService

@AutoService(value = [ITapAutoService::class])
@Keep
internal class TapCoreService : ITapAutoService {

    override val moduleName: String = "TapTapCore"

    override fun init(
        context: Context,
        sdkBaseOptions: TapTapSdkBaseOptions,
        options: ITapTapOptions?
    ): Boolean {
        return super.init(context, sdkBaseOptions, options)
    }

    override fun execute(
        context: Context,
        methodName: String,
        parameters: Map<String, Any>
    ): Any? {
        super.execute(context, methodName, parameters)
        if (methodName == METHOD_TRACK_PAYMENT_PURCHASE) {
            // A missing "purchase" entry, or one of another type, becomes null through the safe
            // cast and is silently ignored.
            val purchasedEvent = parameters["purchase"] as? TapTapPurchasedEvent
            if (purchasedEvent != null) {
                TapPredefinedEvents.trackPaymentPurchase(purchasedEvent)
            }
        }
        // Returns null for every method name, including the handled one.
        return null
    }

    companion object {
        private const val METHOD_TRACK_PAYMENT_PURCHASE = "trackPaymentPurchase"
    }
}
