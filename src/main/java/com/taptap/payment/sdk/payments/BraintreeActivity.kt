/*
 * Runs a PayPal payment through Braintree for one order and passes the outcome back to the
 * activity that started it. onCreate reads the order id, client token and checkout details from
 * the launching intent or from saved state, builds the Braintree and PayPal clients, and starts
 * tokenization when the intent carries the launch flag. PayPal answers through the PayPalListener
 * callbacks: a nonce is sent to the order authorize endpoint with retries, and failures and
 * cancels become PaymentException. Reported outcomes go through returnResult, which sets the
 * activity result and finishes the activity shortly afterwards.
 */
package com.taptap.payment.sdk.payments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.LocaleList
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.braintreepayments.api.PayPalAccountNonce
import com.braintreepayments.api.PayPalCheckoutRequest
import com.braintreepayments.api.PayPalVaultRequest
import com.braintreepayments.api.PayPalClient
import com.braintreepayments.api.PayPalListener
import com.braintreepayments.api.BraintreeClient
import com.braintreepayments.api.UserCanceledException
import com.taptap.payment.sdk.exception.ErrorCode
import com.taptap.payment.sdk.exception.PaymentException
import com.taptap.payment.sdk.net.PaymentNet
import com.taptap.payment.sdk.net.bean.ERROR
import com.taptap.payment.sdk.net.bean.ORDERS
import com.taptap.payment.sdk.net.bean.RESPONSE
import com.taptap.payment.sdk.service.TapSDKManager
import com.taptap.payment.sdk.third.Braintree
import com.taptap.payment.sdk.utils.report
import com.taptap.payment.track.TapPaymentTechnologyTrack
import com.taptap.payment.track.TapPaymentTechnologyTrack.PaymentDuration
import io.ktor.client.call.body
import io.ktor.client.request.forms.submitForm
import io.ktor.client.statement.readBytes
import io.ktor.http.parametersOf
import io.ktor.serialization.JsonConvertException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.properties.Properties
import kotlinx.serialization.properties.encodeToStringMap

/**
 * The lanuch flag is shared between onCreate, onPause and onPayPalFailure, and it decides whether
 * a user cancel is reported to the caller.
 */
internal class BraintreeActivity : AppCompatActivity(), PayPalListener {

    /**
     * Required: if it is null after onCreate reads it, the activity finishes at once with
     * PAYMENT_FAILED, and onPayPalSuccess later dereferences it with !!.
     */
    private var orderId: String? = null

    /**
     * Client token passed to BraintreeClient; like orderId it must be present or the flow is
     * aborted.
     */
    private var token: String? = null

    /**
     * Only the value "CHECKOUT_PAYMENT", together with a non-null amount, selects a one-time
     * checkout; any other value starts a vault request.
     */
    private var methodType: String? = null

    private var amount: String? = null

    private var currencyCode: String? = null

    private var braintreeClient: BraintreeClient? = null

    private var paypalClient: PayPalClient? = null

    /**
     * True from the moment tokenization starts in onCreate until the next onPause; while it is
     * true, a UserCanceledException is ignored rather than returned.
     */
    private var lanuch: Boolean = false

    /**
     * Applies the SDK's locale list to the configuration before super, so resources in this
     * activity resolve in the SDK language; API 24 and later take the whole list, older versions
     * only its first locale.
     */
    override fun attachBaseContext(newBase: Context) {
        val configuration = newBase.resources.configuration
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            configuration.setLocales(TapSDKManager.localeList.unwrap() as LocaleList)
        } else {
            configuration.setLocale(TapSDKManager.localeList[0])
        }
        newBase.resources.updateConfiguration(configuration, newBase.resources.displayMetrics)
        super.attachBaseContext(newBase)
    }

    /**
     * The back press is swallowed, so the activity only closes through returnResult.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        return
    }

    /**
     * Each value is taken from the intent extras first and falls back to the saved bundle; only
     * "order" and "token" are written in onSaveInstanceState, so the other three can come only
     * from the intent.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        orderId = intent.extras?.getString("order")
            ?: savedInstanceState?.getString("order")
        token = intent.extras?.getString("token")
            ?: savedInstanceState?.getString("token")
        methodType = intent.extras?.getString("methodType")
            ?: savedInstanceState?.getString("methodType")
        amount = intent.extras?.getString("amount")
            ?: savedInstanceState?.getString("amount")
        currencyCode = intent.extras?.getString("currencyCode")
            ?: savedInstanceState?.getString("currencyCode")
        if (orderId == null || token == null) {
            PaymentDuration.endType(
                "payment_activity_intent_data_null",
                "payment_activity_intent_data_null, ${if (orderId == null) "orderId is null" else ""}, ${if (token == null) "token is null" else ""}"
            )
            //打开链接参数错误
            returnResult(
                PaymentException(
                    ErrorCode.PAYMENT_FAILED,
                    "order or token is null"
                )
            )
            return
        }
        PaymentDuration.openUrlTime()
        // The client is built only after both ids are confirmed non-null, so the !! here and on
        // the next lines cannot fail.
        braintreeClient = BraintreeClient(this, token!!).apply {
            t()
        }
        paypalClient = PayPalClient(this, braintreeClient!!)
        paypalClient!!.setListener(this)
        // Tokenization starts only when the boolean extra "launch" is true; removing it afterwards
        // keeps a later onCreate that reads this same intent from starting a second PayPal flow.
        if (intent.extras != null && intent.extras!!.getBoolean("launch")) {
            lanuch = true
            intent.removeExtra("launch")
            // Example: methodType "CHECKOUT_PAYMENT", amount "9.99" and currencyCode null give a
            // checkout request for 9.99 in USD; methodType null gives a vault request even when an
            // amount is present.
            if (methodType == "CHECKOUT_PAYMENT" && amount != null) {
                val request = PayPalCheckoutRequest(
                    amount!!
                ).apply {
                    setCurrencyCode(currencyCode ?: "USD")
                }
                paypalClient?.tokenizePayPalAccount(this, request)
            } else {
                paypalClient?.tokenizePayPalAccount(
                    this,
                    PayPalVaultRequest()
                )
            }
        }
    }

    /**
     * Replaces the stored intent, so later reads of intent see the newest extras instead of the
     * original launch extras.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent != null) {
            setIntent(intent)
        }
    }

    /**
     * Clearing the flag here means a cancel reported after the activity has been paused is passed
     * back to the caller as PAYMENT_CANCEL.
     */
    override fun onPause() {
        super.onPause()
        lanuch = false
    }

    /**
     * The result code is always RESULT_OK; the "error" extra carries the failure, or null on
     * success, and finish runs 200 ms later on the main looper.
     */
    private fun returnResult(result: Throwable?) {
        val intent = Intent().apply {
            putExtra("error", result)
        }
        setResult(Activity.RESULT_OK, intent)
        Handler(mainLooper).postDelayed({
            finish()
        },200)
    }

    override fun onPayPalFailure(error: Exception) {
        PaymentDuration.returnUrlTime()
        // A cancel that arrives while lanuch is still true returns here without a result and
        // leaves the activity open.
        if (error is UserCanceledException && lanuch) {
            return
        }
        var returnResult = error
        if (error is UserCanceledException) {
            PaymentDuration.endType("user_cancel_purchase",error.message?:"")
            returnResult = PaymentException(ErrorCode.PAYMENT_CANCEL,"onPayPalFailure: UserCanceledException")
        }
        returnResult(returnResult)
    }

    override fun onPayPalSuccess(payPalAccountNonce: PayPalAccountNonce) {
        PaymentDuration.returnUrlTime()
        // Authorization runs in lifecycleScope, so the coroutine is cancelled if the activity is
        // destroyed before the request completes.
        lifecycleScope.launch {
            // Sends the nonce to the order's authorize endpoint and maps failures to payment errors
            suspend fun authorize(
                id: String,
                braintreeParams: ORDERS.AUTHORIZE.REQUEST.PARAMS.BRAINTREE
            ): ORDERS.AUTHORIZE.RESPONSE<ORDERS.AUTHORIZE.RESPONSE.PARAMS.BRAINTREE> {
                // Builds form fields from the request with kotlinx Properties, whose nested keys
                // are dot-joined; dots become underscores, so "params.nonce" is sent as
                // "params_nonce" and "id" stays "id".
                val path = PaymentNet.CONFIG.ORDERSV2.AUTHORIZE
                val request = ORDERS.AUTHORIZE.REQUEST<ORDERS.AUTHORIZE.REQUEST.PARAMS.BRAINTREE>().apply {
                    this.id = id
                    this.params = braintreeParams
                }
                val encodedPath = path.encodedPath
                TapPaymentTechnologyTrack.startNetWorkPerformance(encodedPath)
                var statusCode = -1
                // A failure while sending is logged with status -1 and size 0, then thrown as
                // NETWORK_ERROR.
                val response = try {
                    PaymentNet.client.submitForm(
                        path.encodedPath,
                        parametersOf(
                            Properties.encodeToStringMap(request).map { (key, value) ->
                                key.replace(".", "_") to listOf(value)
                            }.toMap()
                        ),
                        false
                    ) {}
                } catch (e: Throwable) {
                    e.report()
                    TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                        false, "NETWORK_ERROR", encodedPath, 0L, statusCode
                    )
                    throw PaymentException(ErrorCode.NETWORK_ERROR, e.message ?: "Unknown Exception")
                }
                // statusCode is read before the body is parsed, so performance results logged
                // after a parse failure still carry the HTTP status.
                val success = try {
                    statusCode = response.status.value
                    val body = response.body<RESPONSE.SUCCESS<ORDERS.AUTHORIZE.RESPONSE<ORDERS.AUTHORIZE.RESPONSE.PARAMS.BRAINTREE>>>()
                    TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                        true, "", encodedPath, response.readBytes().size.toLong(), statusCode
                    )
                    body
                } catch (e: JsonConvertException) {
                    e.report()
                    val failed = try {
                        response.body<RESPONSE.FAILED>().data
                    } catch (e: JsonConvertException) {
                        ERROR().apply {
                            message = "INTERNAL_SERVER_ERROR"
                            description = "Serialization exception, perhaps you should upgrade your version of TapPayment SDK."
                        }
                    } catch (e: Throwable) {
                        e.report()
                        ERROR().apply {
                            message = "UNKNOWN"
                            description = e.message ?: "Unknown Exception"
                        }
                    }
                    // Maps the server error name to a code, for example "business_code_error" with
                    // a code unknown to fromInt gives NETWORK_ERROR; if the mapping throws
                    // IllegalArgumentException, the mapping is repeated without the business-code
                    // branch.
                    val code = try {
                        when (failed.error) {
                            "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                            "access_denied" -> ErrorCode.NOT_LOGIN
                            "business_code_error" -> ErrorCode.fromInt(failed.code) ?: ErrorCode.NETWORK_ERROR
                            else -> ErrorCode.INTERNAL_SERVER_ERROR
                        }
                    } catch (e: IllegalArgumentException) {
                        e.report()
                        when (failed.error) {
                            "access_denied" -> ErrorCode.NOT_LOGIN
                            "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                            else -> ErrorCode.INTERNAL_SERVER_ERROR
                        }
                    }
                    failed.error = if (failed.error == null) "" else "${failed.error}: "
                    TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                        false, code.name, encodedPath, response.readBytes().size.toLong(), statusCode
                    )
                    throw PaymentException(code, failed.message)
                } catch (e: Throwable) {
                    TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                        false, "NETWORK_ERROR", encodedPath, response.readBytes().size.toLong(), statusCode
                    )
                    throw PaymentException(ErrorCode.NETWORK_ERROR, e.message ?: "Unknown Exception")
                }
                return success.data!!
            }

            //执行 ConfirmPurchase
            PaymentDuration.confirmPurchaseRequestTime()
            val error: Throwable? = try {
                val id = this@BraintreeActivity.orderId!!
                val params = ORDERS.AUTHORIZE.REQUEST.PARAMS.BRAINTREE().apply {
                    nonce = payPalAccountNonce.getString()
                }
                // Retries network errors and unapproved orders with a growing delay, then makes one last attempt
                val data = run {
                    var currentDelay = 1000L
                    for (attempt in 0 until 3) {
                        try {
                            return@run authorize(id, params)
                        } catch (e: Throwable) {
                            if (e !is PaymentException) throw e
                            if (e.code != ErrorCode.NETWORK_ERROR && e.code != ErrorCode.ORDER_NOT_APPROVED) throw e
                            delay(currentDelay)
                            currentDelay = (currentDelay * 2.0).toLong().coerceAtMost(5000L)
                        }
                    }
                    authorize(id, params)
                }
                // A successful call can still carry a Braintree error in params; it becomes
                // PAYMENT_FAILED with the text from Braintree.explain, otherwise let yields null,
                // which means success.
                data.params?.error?.let {
                    PaymentException(ErrorCode.PAYMENT_FAILED, Braintree.explain(this@BraintreeActivity, it))
                }
            } catch (e: Throwable) {
                e.report()
                e
            }
            // Duration tracking is ended here only on failure; on success only returnResult runs.
            if (error != null) {
                PaymentDuration.confirmPurchaseResponseTime()
                PaymentDuration.endType("confirm_error",error.message?:"")
            }
            returnResult(error)
        }
    }

    /**
     * Only the order id and token survive recreation; methodType, amount and currencyCode must
     * come from the intent again.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("order", orderId)
        outState.putString("token", token)
    }

}
