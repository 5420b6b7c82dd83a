/*
 * Hosts Stripe's PaymentLauncher for one payment confirmation and reports the outcome back to the
 * caller as an activity result. onCreate reads the publishable key and order id from the intent or
 * saved state, creates the launcher, and confirms the params only on a first launch.
 * onPaymentResult turns the Stripe outcome into a PaymentException or null and records a tracking
 * end type, and returnResult sends it back. Every path finishes with RESULT_OK, so success versus
 * failure is told only by the ARG_ERROR_KEY extra.
 */
package com.taptap.payment.sdk.payments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.stripe.android.core.exception.APIConnectionException
import com.stripe.android.core.exception.APIException
import com.stripe.android.core.exception.RateLimitException
import com.stripe.android.exception.CardException
import com.stripe.android.model.ConfirmPaymentIntentParams
import com.stripe.android.payments.paymentlauncher.PaymentLauncher
import com.stripe.android.payments.paymentlauncher.PaymentResult
import com.taptap.payment.sdk.R
import com.taptap.payment.sdk.activity.base.BaseActivity
import com.taptap.payment.sdk.exception.ErrorCode
import com.taptap.payment.sdk.exception.PaymentException
import com.taptap.payment.sdk.third.explain
import com.taptap.payment.track.TapPaymentTechnologyTrack

internal class StripeActivity : BaseActivity() {

    /**
     * Falls back to saved state when the intent lacks it, and is written back in
     * onSaveInstanceState.
     */
    private var publishableKey: String? = null
    private var orderId: String? = null

    /**
     * Assigned only after both the key and order id checks pass; its callback sends every Stripe
     * outcome to onPaymentResult.
     */
    private lateinit var launcher: PaymentLauncher

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Duration tracking starts here; each early exit below closes it with its own end type
        // before finishing.
        val startTime = TapPaymentTechnologyTrack.PaymentDuration
        startTime.openUrlTime()
        publishableKey = intent.extras?.getString(ARG_TOKEN_KEY) ?: savedInstanceState?.getString(ARG_TOKEN_KEY)
        orderId = intent.extras?.getString(ARG_ORDER_ID_KEY) ?: savedInstanceState?.getString(ARG_ORDER_ID_KEY)
        val publishableKey1 = publishableKey
        if (publishableKey1 == null) {
            val error = PaymentException(ErrorCode.PAYMENT_CANCEL, "publishableKey is null")
            startTime.endType("stripe_publishable_key_is_null", "publishableKey is null")
            setResult(Activity.RESULT_OK, Intent().also { intent -> intent.putExtra(ARG_ERROR_KEY, error) })
            finish()
            return
        }
        if (orderId == null) {
            val error = PaymentException(ErrorCode.PAYMENT_CANCEL, "orderId is null")
            startTime.endType("stripe_order_id_is_null", "orderId is null")
            setResult(Activity.RESULT_OK, Intent().also { intent -> intent.putExtra(ARG_ERROR_KEY, error) })
            finish()
            return
        }
        launcher = PaymentLauncher.create(this, publishableKey1, null) { onPaymentResult(it) }
        // Without the launch flag the activity only creates the launcher and waits for the
        // callback, without confirming anything.
        if (intent.extras?.getBoolean(ARG_LAUNCH_KEY) == true) {
            val params = (intent.extras?.getParcelable(ARG_PARAMS_KEY) as? ConfirmPaymentIntentParams)
            if (params == null) {
                val error = PaymentException(ErrorCode.PAYMENT_CANCEL, "ConfirmPaymentIntentParams is null")
                startTime.endType("stripe_data_is_null", "ConfirmPaymentIntentParams is null")
                setResult(Activity.RESULT_OK, Intent().also { intent -> intent.putExtra(ARG_ERROR_KEY, error) })
                finish()
                return
            }
            // Removing the flag keeps a re-created activity that sees this same intent from
            // calling confirm a second time for the same payment.
            intent.removeExtra(ARG_LAUNCH_KEY)
            launcher.confirm(params)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(ARG_TOKEN_KEY, publishableKey)
    }

    // 禁用返回键
    override fun onBackPressed() {
    }

    /**
     * Exactly one branch runs per result: Completed gives no error, Canceled gives PAYMENT_CANCEL
     * with an empty message, and Failed gives a code and message chosen by exception type.
     */
    private fun onPaymentResult(paymentResult: PaymentResult) {
        val error = when (paymentResult) {
            is PaymentResult.Completed -> {
                null
            }
            is PaymentResult.Canceled -> {
                val startTime = TapPaymentTechnologyTrack.PaymentDuration
                startTime.endType("user_cancel_purchase","user_cancel_purchase")
                PaymentException(ErrorCode.PAYMENT_CANCEL, "")
            }
            is PaymentResult.Failed -> {
                val startTime = TapPaymentTechnologyTrack.PaymentDuration
                // Types are tested top to bottom, so the first match wins; any throwable not
                // listed becomes INTERNAL_SERVER_ERROR.
                val toError = when (paymentResult.throwable) {

                    // 卡片问题/信用卡已拒绝
                    is CardException -> {
                        // Tracking keeps the raw exception message, or an empty string if it is
                        // null, while the user-facing text comes from explain.
                        startTime.endType("stripe_card_error",paymentResult.throwable.message ?:"")
                        ErrorCode.PAYMENT_FAILED to explain(paymentResult.throwable as CardException,this)
                    }

                    is APIConnectionException -> {
                        startTime.endType("STRIPE_API_CONNECTION_ERROR",paymentResult.throwable.message?:"")
                        ErrorCode.NETWORK_ERROR to getString(R.string.page_purchase_on_network_error)
                    }

                    is RateLimitException -> {
                        startTime.endType("STRIPE_RATE_LIMIT_ERROR",paymentResult.throwable.message?:"")
                        ErrorCode.PAYMENT_TOO_MANY_REQUEST to getString(R.string.page_purchase_on_too_many_request)
                    }

                    is APIException -> {
                        startTime.endType("STRIPE_API_ERROR",paymentResult.throwable.message?:"")
                        ErrorCode.PAYMENT_FAILED to explain(paymentResult.throwable as APIException,this)

                    }else -> {
                        startTime.endType("STRIPE_INTERNAL_SERVER_ERROR",paymentResult.throwable.message?:"")
                        ErrorCode.INTERNAL_SERVER_ERROR to getString(R.string.page_purchase_on_internal_server_error)
                    }
                }
                // For example, an APIConnectionException becomes PaymentException(NETWORK_ERROR,
                // text of page_purchase_on_network_error).
                PaymentException(toError.first, toError.second)
            }
        }
        returnResult(error)
    }

    private fun returnResult(error: Throwable?) {
        // A null error is still put under ARG_ERROR_KEY, so a successful payment returns an intent
        // whose error extra is null.
        Intent().also { intent -> intent.putExtra(ARG_ERROR_KEY, error) }.also { setResult(Activity.RESULT_OK, it) }
        finish()
    }

    /**
     * Keys shared with awaitStripeResult, which fills the launch extras; ARG_ERROR_KEY carries the
     * outcome back.
     */
    companion object {
        const val ARG_ORDER_ID_KEY = "orderId"
        const val ARG_PARAMS_KEY = "params"
        const val ARG_TOKEN_KEY = "token"
        const val ARG_LAUNCH_KEY = "launch"
        const val ARG_ERROR_KEY = "error"
    }
}
