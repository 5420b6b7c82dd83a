/*
 * Unregisters any launcher and nulls it, so repeat calls do nothing.
 */
package com.taptap.payment.sdk.payments

@JvmSynthetic
suspend fun AlipayPlusPayment.clearLauncher(){
    launcher?.unregister()
    launcher = null
}
