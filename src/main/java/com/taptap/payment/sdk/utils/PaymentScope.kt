package com.taptap.payment.sdk.utils

/** The scope of the open pay page; PaymentActivity sets it and closes it when it ends. */
var paymentScope: PaymentCoroutineScope = PaymentCoroutineScope(kotlinx.coroutines.Dispatchers.IO + kotlinx.coroutines.SupervisorJob())
    private set

fun setPaymentScope(scope: PaymentCoroutineScope) {
    paymentScope = scope
}

/** The call form `report(e)`; same work as Throwable.report(). */
@JvmName("reportThrowable")
fun report(throwable: Throwable) = throwable.report()
