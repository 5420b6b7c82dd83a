/*
 * Routes a purchase to one of several payment channels, keyed by provider name, and drives it
 * through the create, process and confirm steps. Each outcome is reported to a listener supplied
 * by the caller. Channels are registered when the manager is built, and their provider parameters
 * arrive later from a background network fetch. registerFragment supplies the context used for
 * confirmation, so until it runs confirmation gets a null context. For a supported channel, the
 * listener gets onCreate once an order exists, then one of onSuccessful or onFailure, then
 * onFinally.
 */
package com.taptap.payment.sdk.payments

import android.content.Context
import androidx.fragment.app.Fragment
import com.taptap.payment.sdk.exception.ErrorCode
import com.taptap.payment.sdk.exception.PaymentException
import com.taptap.payment.sdk.net.PaymentNet
import com.taptap.payment.sdk.net.bean.METHOD
import com.taptap.payment.sdk.net.bean.ORDERS
import com.taptap.payment.sdk.net.bean.PRICE
import com.taptap.payment.sdk.net.bean.PURCHASE
import com.taptap.payment.sdk.utils.paymentScope
import com.taptap.payment.sdk.utils.report
import com.taptap.payment.track.TapPaymentTechnologyTrack.PaymentDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PaymentManager {
    interface Listener {
        fun onCreate(purchase: PURCHASE, channel: METHOD)
        fun onSuccessful(purchase: PURCHASE, channel: METHOD)
        fun onFailure(purchase: PURCHASE?, channel: METHOD, error: Throwable)
        fun onFinally(purchase: PURCHASE?, channel: METHOD, error: Throwable?)
    }

    /**
     * Keyed by each channel's provider, so adding a second channel with the same provider replaces
     * the first. Generic methods look up the literal key "generic" instead.
     */
    private val paymentChannels = mutableMapOf<String, IPayment<*>>()

    private var context: Context? = null

    init {
        add(StripePayment())
        add(BraintreePayment())
        add(AlipayPlusPayment())
        add(GenericPayment())
        // Runs after the four adds so that fetched parameters can be matched to channels that are
        // already registered. It returns before the fetch completes.
        refreshGetProviderParams()
    }

    private fun add(payment: IPayment<*>) {
        paymentChannels[payment.provider] = payment
    }

    suspend fun pay(
        productId: String,
        method: METHOD,
        price: PRICE,
        extra: String?,
        listener: Listener
    ) {
        // Generic methods are all handled by the single "generic" channel
        val payment = when (method.isGeneric) {
            true -> paymentChannels["generic"]
            else -> paymentChannels[method.provider]
        }
        // An unsupported channel ends here with onFailure only; onFinally is not called on this
        // path.
        if (payment == null) {
            listener.onFailure(
                null,
                method,
                PaymentException(ErrorCode.NOT_SUPPORT_PAYMENT, "Unsupported channel: ${method.provider}")
            )
            return
        }
        payment.preparePayment()
        var purchaseT: ORDERS.RESPONSE<*>? = null
        var failure: Throwable? = null
        var verify: PURCHASE? = null
        // Any throwable from create, process or confirm is stored in failure rather than
        // propagated, so the listener always receives it.
        try {
            purchaseT =
                payment.createPurchase(productId, method, price, extra) ?: run {
                    throw PaymentException(ErrorCode.PAYMENT_FAILED, "Create Purchase Failed")
                }
            listener.onCreate(purchaseT, method)
            // An order that is already PAID when created skips processing and goes straight to
            // confirmation.
            if (purchaseT.state != PURCHASE.State.PAID) {
                payment.processPayment(purchaseT, purchaseT.content, method)
            }
            PaymentDuration.confirmPurchaseRequestTime()
            verify = ConfirmPaymentManager(context)
                .confirmPaid(payment, purchaseT.id, method)
                .getOrThrow()
        } catch (e: Throwable) {
            failure = e
        }

        // The response time is recorded on both branches.
        if (failure != null) {
            PaymentDuration.confirmPurchaseResponseTime()
            listener.onFailure(purchaseT, method, failure)
            report(failure)
        } else {
            PaymentDuration.confirmPurchaseResponseTime()
            // verify stays null without a failure only if confirmation succeeded with a null
            // value.
            if (verify != null) {
                if (verify.state == PURCHASE.State.PAID) {
                    listener.onSuccessful(verify, method)
                } else {
                    listener.onFailure(
                        verify,
                        method,
                        PaymentException(
                            ErrorCode.ORDER_NOT_APPROVED,
                            "Your order has not been completed yet."
                        )
                    )
                }
            } else {
                listener.onFailure(
                    purchaseT, method, PaymentException(
                        ErrorCode.ORDER_VERIFY_ERROR, "confirm order failed"
                    )
                )
            }
        }
        // failure holds only the caught throwable, so an unpaid or null verification still passes
        // null here.
        listener.onFinally(purchaseT, method, failure)
    }

    fun pay(purchase: PURCHASE, method: METHOD, listener: Listener) {
        // Looks up method.provider directly and does not check isGeneric.
        val payment = paymentChannels[method.provider]
        if (payment == null) {
            listener.onFailure(
                null,
                method,
                PaymentException(ErrorCode.NOT_SUPPORT_PAYMENT, "Unsupported channel: ${method.provider}")
            )
            return
        }
    }

    fun refreshGetProviderParams() {
        paymentScope.launch(Dispatchers.IO) {
            // Network or parsing errors are swallowed, and channels keep whatever parameters they
            // already had. Providers in the response with no registered channel are skipped by the
            // safe call.
            runCatching {
                PaymentNet.getProviderParams().list.forEach {
                    paymentChannels[it.provider]?.setParams(it.params)
                }
            }
        }
    }

    fun registerFragment(fragment: Fragment) {
        // This may be null if the fragment is not attached.
        context = fragment.context
        paymentChannels.values.forEach { it.register(fragment) }
    }
}
