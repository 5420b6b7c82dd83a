package com.taptap.payment.sdk.payments

import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.Fragment
import com.flatten.hierarchy.m3.u
import com.flatten.hierarchy.m3.x0
import com.taptap.payment.sdk.exception.ErrorCode
import com.taptap.payment.sdk.exception.PaymentException
import com.taptap.payment.sdk.net.bean.METHOD
import com.taptap.payment.sdk.net.bean.ORDERS
import com.taptap.payment.sdk.net.bean.PROVIDER_PARAMS
import com.taptap.payment.sdk.net.bean.PURCHASE
import com.taptap.payment.sdk.service.TapSDKManager
import com.taptap.payment.track.TapPaymentTechnologyTrack
import com.taptap.sdk.kit.internal.TapLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BraintreePayment : IPayment<ORDERS.PARAMS.BRAINTREE> {

    private lateinit var context: Context

    private var clientToken: String? = null
    private var braintreeClient: u? = null
    private var dataCollector: x0? = null
    private var deviceData: String? = null

    internal var launcher: ActivityResultLauncher<Intent>? = null

    // Completed with null on success, or with the error that ended the payment
    private var asyncResult: CompletableDeferred<Throwable?> = CompletableDeferred()
    private val collectDeviceDataDeferred: CompletableDeferred<String?> = CompletableDeferred()
    private lateinit var braintreeIntent: Intent
    private lateinit var braintreeWebIntent: Intent

    override fun getProvider(): String {
        return "braintree"
    }

    override fun preparePayment() {
        super.preparePayment()
        // Cancelling the previous deferred makes any payment still awaiting it fail with
        // PAYMENT_CANCEL before a fresh one is installed.
        asyncResult.cancel()
        asyncResult = CompletableDeferred()
    }

    override suspend fun processPayment(
        purchase: PURCHASE,
        content: Any?, method: METHOD
    ) {
        if (method.type == METHOD.TYPE.AUTO_DEBIT) {
            throw PaymentException(ErrorCode.PAYMENT_FAILED, "paypal AUTO DEBIT paid failed")
        } else if (content is ORDERS.PARAMS.BRAINTREE) {
            val packageName=context.applicationContext.packageName
            launcher?.let {
                // An all-lowercase package name selects braintreeIntent; any uppercase letter
                // selects braintreeWebIntent.
                val intent = if (packageName.lowercase() == packageName) {
                    TapPaymentTechnologyTrack.PaymentDuration.setBrainIntentType("braintreeIntent")
                    braintreeIntent
                } else {
                    TapPaymentTechnologyTrack.PaymentDuration.setBrainIntentType("braintreeWebIntent")
                    braintreeWebIntent
                }

                intent.putExtra(
                    "token",
                    content.clientToken ?: clientToken
                )
                intent.putExtra("order", purchase.id)
                intent.putExtra("launch", true)
                intent.putExtra("methodType", method.type.name)
                // Amounts are in millionths of a unit, so 1_990_000 is sent as "1.99".
                intent.putExtra("amount", (method.price.amount / 1_000_000.0).toString())
                intent.putExtra("currencyCode", method.price.currency)
                it.launch(intent)
            }
            // If launcher is null, nothing is launched, but this still waits for asyncResult to be
            // completed or cancelled.
            withContext(Dispatchers.IO) {
                var exception: Throwable?
                try {
                    exception = asyncResult.await()
                } catch (e: CancellationException) {
                    throw PaymentException(
                        ErrorCode.PAYMENT_CANCEL,
                        "BraintreePayment CancellationException"
                    )
                }
                try {
                    // Result handling is started before the outcome is rethrown, so it runs on
                    // success and on failure.
                    MainScope().launch {
                        processPaymentResult()
                    }
                    if (exception is PaymentException) {
                        throw exception
                    }
                    // Errors other than PaymentException become PAYMENT_FAILED, with an empty
                    // message when none is given.
                    if (exception != null)
                        throw PaymentException(
                            ErrorCode.PAYMENT_FAILED,
                            exception.message ?: ""
                        )
                    TapLogger.logd(
                        "BraintreePayment", "onPay: success"
                    )
                } catch (e: CancellationException) {
                    throw PaymentException(
                        ErrorCode.PAYMENT_CANCEL,
                        "BraintreePayment CancellationException"
                    )
                }

            }
        } else {
            throw PaymentException(ErrorCode.PAYMENT_PARAMS_ERROR, "paypal CONTENT is null")
        }
    }

    override fun register(fragment: Fragment) {
        // This sets the lateinit context, so register must run before processPayment.
        this.context = fragment.requireActivity()
        register(fragment as ActivityResultCaller)
    }

    override fun setParams(params: PROVIDER_PARAMS.PARAMS) {
        // Clears device data from an earlier collection before a new one starts.
        deviceData = null
        clientToken = params.clientToken
        val context = TapSDKManager.getContext()
        if (clientToken != null && context != null) {
            val braintreeClient = u(
                context,
                clientToken ?: ""
            )
            val dataCollector = x0(braintreeClient)
            this.dataCollector = dataCollector
            dataCollector.d(context) { deviceData, e ->
                onDeviceDataCollected(this, deviceData, e)
            }
            this.braintreeClient = braintreeClient
        } else {
            // Without a token or context, no collection happens, so this completes with null to
            // keep waiters from blocking. The deferred is created once, so only the first
            // completion has any effect.
            collectDeviceDataDeferred.complete(null)
        }
    }

    companion object

}
