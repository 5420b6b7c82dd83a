/*
 * Keeps the context passed to init in a lateinit field, which throws if read before init runs.
 */
package com.taptap.payment.sdk

import android.content.Context

class TapPaymentLibrary {
    companion object {
        lateinit var instance: Context

        const val TAG = "PaymentApplication"

        @JvmStatic
        fun init(context: Context, clientToken: String, clientId: String) {
            instance = context
        }
    }
}
