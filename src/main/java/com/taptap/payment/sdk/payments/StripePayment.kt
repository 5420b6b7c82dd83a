/*
 * Runs a Stripe card payment in two phases: it creates an order on the payment server, then
 * confirms the returned Stripe payment intent and turns the result into a success or a
 * PaymentException. createPurchase posts a form-encoded order request, retries a few times on
 * network errors and maps server failure bodies to ErrorCode values. processPayment chooses
 * between a saved payment method id and new card details, builds ConfirmPaymentIntentParams and
 * confirms them on the IO dispatcher. The activity-result launcher registered from a fragment
 * completes the shared asyncResult deferred, and preparePayment replaces that deferred before each
 * payment. register must run before any payment call because it sets context and stripeIntent.
 */
package com.taptap.payment.sdk.payments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import com.stripe.android.PaymentConfiguration
import com.stripe.android.model.CardParams
import com.stripe.android.model.ConfirmPaymentIntentParams
import com.stripe.android.model.PaymentMethodCreateParams
import com.taptap.payment.sdk.R
import com.taptap.payment.sdk.exception.ErrorCode
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.payment.sdk.exception.PaymentException
import com.taptap.payment.sdk.net.PaymentNet
import com.taptap.payment.sdk.net.bean.ERROR
import com.taptap.payment.sdk.net.bean.METHOD
import com.taptap.payment.sdk.net.bean.ORDERS
import com.taptap.payment.sdk.net.bean.PRICE
import com.taptap.payment.sdk.net.bean.PROVIDER_PARAMS
import com.taptap.payment.sdk.net.bean.PURCHASE
import com.taptap.payment.sdk.net.bean.RESPONSE
import com.taptap.payment.sdk.utils.report
import com.taptap.payment.track.TapPaymentTechnologyTrack
import io.ktor.client.call.body
import io.ktor.client.request.forms.submitForm
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.readBytes
import io.ktor.http.parametersOf
import io.ktor.serialization.JsonConvertException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.properties.Properties
import kotlinx.serialization.properties.encodeToStringMap

class StripePayment : IPayment<ORDERS.PARAMS.STRIPE> {
    override val provider: String
        get() = PROVIDER

    companion object {
        const val NEW_CARD_METHOD = "stripe"
        const val PROVIDER = "stripe"
    }

    lateinit var context: Context
    internal var launcher: ActivityResultLauncher<Intent>? = null
    /**
     * Completed exactly once per payment by the launcher callback: with null or the returned error
     * on RESULT_OK, or with a PAYMENT_CANCEL exception otherwise.
     */
    internal var asyncResult = CompletableDeferred<Throwable?>()
    /**
     * Fallback key from setParams; the pay methods use it only when the order's own params carry
     * no publishable key.
     */
    private var publishableKey: String? = null
    internal lateinit var stripeIntent: Intent

    override fun register(fragment: Fragment) {
        // context is lateinit, so it must be set here before stripeIntent is built and before
        // processPayment reads string resources.
        context = fragment.requireContext()
        register(fragment as ActivityResultCaller)
    }

    override fun setParams(params: PROVIDER_PARAMS.PARAMS) {
        publishableKey = params.publishableKey
    }

    private fun register(activityResultCaller: ActivityResultCaller) {
        stripeIntent = Intent(context, StripeActivity::class.java)
        launcher = activityResultCaller.registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            val error = result.data?.getSerializableExtra("error") as? Throwable
            // An OK result with no "error" extra completes the deferred with null, which counts as
            // success; every other result code, including a back press, becomes PAYMENT_CANCEL.
            if (result.resultCode == Activity.RESULT_OK) {
                asyncResult.complete(error)
            } else {
                asyncResult.complete(
                    PaymentException(
                        ErrorCode.PAYMENT_CANCEL,
                        "Result not ok"
                    )
                )
            }
        }
    }

    @OptIn(ExperimentalSerializationApi::class)
    override suspend fun createPurchase(
        productId: String,
        method: METHOD,
        price: PRICE,
        extra: String?,
    ): ORDERS.RESPONSE<ORDERS.PARAMS.STRIPE> {
        val methodProvider = method.provider
        val methodName = method.method
        val methodType = method.type.name
        val methodHash = method.methodHash
        // Traced: failure 1 waits 1000 ms, failure 2 waits 2000 ms, failure 3 waits 4000 ms, and
        // failure 4 is thrown, so the 5000 ms cap is never reached with three retries.
        var currentDelay = 1000L
        var attempt = 0
        // Up to three retries on network errors, with a growing delay capped at 5 seconds
        while (true) {
            try {
                val path = PaymentNet.CONFIG.ORDERSV2.CREATE
                val request = ORDERS.CREATE.REQUEST<Unit>()
                request.item = productId
                request.provider = methodProvider
                request.method = methodName
                request.methodType = methodType
                request.methodHash = methodHash
                request.quantity = 1
                if (!TextUtils.isEmpty(extra)) {
                    request.extra = extra
                }
                request.deviceData = null
                request.params = null
                // The price object is sent as one JSON string field rather than as flattened form
                // fields.
                request.price = Json { ignoreUnknownKeys = true }.encodeToString(price)

                val encodedPath = path.encodedPath
                TapPaymentTechnologyTrack.startNetWorkPerformance(encodedPath)
                // Stays -1 when the request itself fails, so that is the status reported to
                // tracking in that case.
                var statusCode = -1
                val response: HttpResponse
                try {
                    // nested property keys are sent with '_' instead of '.'
                    val parameters = parametersOf(
                        Properties.encodeToStringMap(request).map { (key, value) ->
                            key.replace(".", "_") to listOf(value)
                        }.toMap()
                    )
                    // With encodeInQuery set to false, Ktor sends the parameters as a url-encoded
                    // POST body, not as a query string.
                    response = PaymentNet.client.submitForm(path.encodedPath, parameters, false) {}
                } catch (e: Throwable) {
                    report(e)
                    TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                        false, "NETWORK_ERROR", encodedPath, 0L, statusCode
                    )
                    // Wrapping as NETWORK_ERROR is what makes a transport failure eligible for
                    // retry below.
                    throw PaymentException(ErrorCode.NETWORK_ERROR, e.message ?: "Unknown Exception")
                }

                val success = try {
                    statusCode = response.status.value
                    val body = response.body<RESPONSE.SUCCESS<ORDERS.CREATE.RESPONSE<ORDERS.PARAMS.STRIPE>>>()
                    TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                        true, "", encodedPath, response.readBytes().size.toLong(), statusCode
                    )
                    body
                } catch (e: JsonConvertException) {
                    report(e)
                    null
                } catch (e: Throwable) {
                    TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                        false, "NETWORK_ERROR", encodedPath, response.readBytes().size.toLong(), statusCode
                    )
                    throw PaymentException(ErrorCode.NETWORK_ERROR, e.message ?: "Unknown Exception")
                }
                if (success != null) {
                    // The success envelope is expected to carry data; a null there throws
                    // NullPointerException, which is not retried.
                    return success.data!!
                }

                // not a success body, read it as a failure
                val error: ERROR = try {
                    response.body<RESPONSE.FAILED>().data
                } catch (e: JsonConvertException) {
                    ERROR().apply {
                        message = "INTERNAL_SERVER_ERROR"
                        description = "Serialization exception, perhaps you should upgrade your version of TapPayment SDK."
                    }
                } catch (e: Throwable) {
                    report(e)
                    ERROR().apply {
                        message = "UNKNOWN"
                        description = e.message ?: "Unknown Exception"
                    }
                }

                val code: ErrorCode = try {
                    when (error.error) {
                        "business_code_error" -> ErrorCode.fromInt(error.code) ?: ErrorCode.NETWORK_ERROR
                        "access_denied" -> ErrorCode.NOT_LOGIN
                        "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                        else -> ErrorCode.INTERNAL_SERVER_ERROR
                    }
                } catch (e: IllegalArgumentException) {
                    report(e)
                    when (error.error) {
                        "access_denied" -> ErrorCode.NOT_LOGIN
                        "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                        else -> ErrorCode.INTERNAL_SERVER_ERROR
                    }
                }
                // Turns the error name into a prefix, for example "invalid_time" becomes
                // "invalid_time: ", and a missing name becomes an empty string.
                error.error = if (error.error != null) "${error.error}: " else ""
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    false, code.name, encodedPath, response.readBytes().size.toLong(), statusCode
                )
                throw PaymentException(code, error.message)
            } catch (e: Throwable) {
                // Only PaymentExceptions with NETWORK_ERROR are retried, and only while fewer than
                // three retries have happened; everything else is thrown at once.
                if (attempt >= 3 || e !is PaymentException || e.code != ErrorCode.NETWORK_ERROR) {
                    throw e
                }
            }
            delay(currentDelay)
            currentDelay = (currentDelay * 2.0).toLong().coerceAtMost(5000L)
            attempt++
        }
    }

    override fun preparePayment() {
        super.preparePayment()
        // Cancelling the old deferred and creating a new one keeps a result from an earlier
        // payment from being read by this one.
        asyncResult.cancel()
        asyncResult = CompletableDeferred()
    }

    override suspend fun processPayment(
        purchase: PURCHASE,
        content: Any?,
        method: METHOD,
    ) {
        if (content !is ORDERS.PARAMS.STRIPE) {
            throw PaymentException(ErrorCode.PAYMENT_PARAMS_ERROR, "Stripe CONTENT is null")
        }
        // "stripe_card" means a saved payment method whose id is confirmed directly; every other
        // method name is cast to the new-card type, and its card params are used.
        if (method.method == "stripe_card") {
            stripePayWithPaymentId(
                purchase, content,
                (method as METHOD.STRIPE.CARD).params.id ?: throw PaymentException(
                    ErrorCode.PAYMENT_FAILED,
                    context.getString(R.string.page_purchase_input_card_invalid)
                )
            )
        } else {
            stripePayWithNewCard(
                purchase, content,
                (method as METHOD.STRIPE.NEW).params ?: throw PaymentException(
                    ErrorCode.PAYMENT_FAILED,
                    context.getString(R.string.page_purchase_input_card_invalid)
                )
            )
        }
    }

    suspend fun stripePayWithPaymentId(
        purchase: PURCHASE,
        params: ORDERS.PARAMS.STRIPE,
        id: String,
    ) {
        // The order's key takes precedence over the one from setParams; if both are null, the
        // non-null assertion throws.
        val publishableKey: String = params.publishableKey ?: this.publishableKey!!
        // The Stripe SDK is configured with the chosen key before the confirm params are built and
        // confirmed.
        PaymentConfiguration.init(context.applicationContext, publishableKey)
        val confirm: ConfirmPaymentIntentParams =
            ConfirmPaymentIntentParams.createWithPaymentMethodId(
                id, params.paymentIntent!!
            )
        withContext(Dispatchers.IO) {
            stripePayBlock(confirm, publishableKey, purchase)
        }
    }

    suspend fun stripePayWithNewCard(
        purchase: PURCHASE,
        params: ORDERS.PARAMS.STRIPE,
        cardParams: CardParams,
    ) {
        val publishableKey: String = params.publishableKey ?: this.publishableKey!!
        PaymentConfiguration.init(context.applicationContext, publishableKey)
        val confirm: ConfirmPaymentIntentParams =
            ConfirmPaymentIntentParams.createWithPaymentMethodCreateParams(
                PaymentMethodCreateParams.createCard(cardParams), params.paymentIntent!!
            )
        withContext(Dispatchers.IO) {
            stripePayBlock(confirm, publishableKey, purchase)
        }
    }

    private suspend fun stripePay(
        purchase: PURCHASE,
        params: ORDERS.PARAMS.STRIPE,
        block: () -> ConfirmPaymentIntentParams,
    ) {
        // Follows the same key selection and IO hand-off as the two public pay methods, but the
        // confirm params come from the supplied block.
        val publishableKey: String = params.publishableKey ?: this.publishableKey!!
        PaymentConfiguration.init(context.applicationContext, publishableKey)
        val confirm: ConfirmPaymentIntentParams = block()
        withContext(Dispatchers.IO) {
            stripePayBlock(confirm, publishableKey, purchase)
        }
    }

    private suspend fun stripePayBlock(
        confirm: ConfirmPaymentIntentParams,
        publishableKey: String,
        purchase: PURCHASE,
    ) {
        // need use activity start
        // StripeActivity confirms the params; its error (null on success) is rethrown, wrapped as
        // PAYMENT_FAILED unless it is already a PaymentException.
        val error = runCatching { awaitStripeResult(confirm, publishableKey, purchase) }.exceptionOrNull()
        if (error != null) {
            if (error is PaymentException) {
                throw error
            } else {
                throw PaymentException(
                    ErrorCode.PAYMENT_FAILED,
                    error.message ?: "Unknown Exception"
                )
            }
        } else {
            // Reached only when the confirmation finished without any error.
            paymentCallback(purchase)
        }
    }

    /** Called once StripeActivity reports the order paid. */
    private fun paymentCallback(purchase: PURCHASE) {
        // Only logs the paid order id.
        TapLogger.logd("StripePayment", "paid: ${purchase.id}")
    }
}
