/*
 * Registers the payment module for discovery by the SDK kit and, when the kit initialises it, logs
 * the context details and starts the payment SDK and tracking.
 */
package com.taptap.payment.sdk.service

import android.content.Context
import android.util.Log
import androidx.annotation.Keep
import com.google.auto.service.AutoService
import com.taptap.payment.track.TrackManager
import com.taptap.sdk.kit.ITapTapOptions
import com.taptap.sdk.kit.TapTapSdkBaseOptions
import com.taptap.sdk.kit.internal.service.ITapAutoService

/**
 * Keep stops shrinking from removing the class, which AutoService lists as an ITapAutoService
 * implementation for ServiceLoader lookup.
 */
@Keep
@AutoService(ITapAutoService::class)
class TapPaymentAutoService : ITapAutoService {

    override val moduleName: String
        get() = "TapTapPayment"

    override fun init(
        context: Context,
        baseOptions: TapTapSdkBaseOptions,
        options: ITapTapOptions?,
    ): Boolean {
        super.init(context, baseOptions, options)
        Log.d(
            "TapPaymentAutoService",
            "init, context: $context,applicationContext: ${context.applicationContext},resources: ${context.applicationContext.resources}, configuration: ${context.applicationContext?.resources?.configuration}"
        )
        // Both managers get the application context rather than the passed one, so no Activity is
        // held; the client id comes from the base options.
        TapSDKManager.init(context.applicationContext, baseOptions.clientId)
        TrackManager.init(context.applicationContext)

        return true
    }
}
