/*
 * Implements a payment provider that creates an order on the payment server and then hands the
 * returned URL to GenericActivity, suspending until that activity reports back. register must run
 * first: it sets the activity, the intent and the result launcher that later calls rely on.
 * createPurchase builds the order parameters and posts them with retries for network failures.
 * processPayment then launches the activity and awaits the shared asyncResult deferred, which the
 * launcher callback completes, and turns whatever Throwable arrives into a PaymentException.
 * preparePayment swaps in a fresh deferred before each payment.
 */
package com.taptap.payment.sdk.payments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import com.braintreepayments.api.BraintreeException
import com.braintreepayments.api.UserCanceledException
import com.taptap.payment.sdk.exception.ErrorCode
import com.taptap.payment.sdk.exception.PaymentException
import com.taptap.payment.sdk.net.PaymentNet
import com.taptap.payment.sdk.net.bean.ERROR
import com.taptap.payment.sdk.net.bean.METHOD
import com.taptap.payment.sdk.net.bean.ORDERS
import com.taptap.payment.sdk.net.bean.PRICE
import com.taptap.payment.sdk.net.bean.PURCHASE
import com.taptap.payment.sdk.net.bean.RESPONSE
import com.taptap.payment.sdk.third.Generic
import com.taptap.payment.sdk.utils.report
import com.taptap.payment.track.TapPaymentTechnologyTrack
import io.ktor.client.call.body
import io.ktor.client.request.forms.submitForm
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.readBytes
import io.ktor.http.parametersOf
import io.ktor.serialization.JsonConvertException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.MainScope
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.properties.Properties
import kotlinx.serialization.properties.encodeToStringMap

class GenericPayment : IPayment<ORDERS.PARAMS.GENERIC.CONTENT> {

    companion object {
        const val TAG = "GenericPayment"

        const val PROVIDER = "generic"

        /**
         * Built from the host package name, so each app gets its own return address; it is sent to
         * the server as the order's returnUrl.
         */
        fun RESULT_URL(context: Context) = "com.taptap.payment://${context.packageName}/generic/result"

        const val ARG_URL_KEY = "url"
        const val ARG_ORDER_KEY = "order"
        const val ARG_METHOD_KEY = "method"
        const val ARG_NEED_AUTH_CODE_KEY = "needAuthCode"
        const val ARG_ERROR_KEY = "error"
    }

    override val provider: String get() = PROVIDER

    /**
     * Both lateinit fields are set only by register, so createPurchase and processPayment throw if
     * register was not called first.
     */
    private lateinit var context: Activity
    private lateinit var intent: Intent
    internal var launcher: ActivityResultLauncher<Intent>? = null
    /**
     * Carries the activity outcome from the launcher callback to processPayment: null means
     * success, and a Throwable means failure or cancel.
     */
    private var asyncResult = CompletableDeferred<Throwable?>()

    override fun register(fragment: Fragment) {
        context = fragment.requireActivity()
        // The cast selects the private overload below; a Fragment is an ActivityResultCaller.
        register(fragment as ActivityResultCaller)
    }

    override fun preparePayment() {
        super.preparePayment()
        // Cancelling the old deferred makes a processPayment still waiting on it throw
        // CancellationException, which it reports as PAYMENT_CANCEL.
        asyncResult.cancel()
        asyncResult = CompletableDeferred<Throwable?>()
    }

    private fun register(activityResultCaller: ActivityResultCaller) {
        intent = Intent(context, GenericActivity::class.java)
        // AndroidX requires registerForActivityResult to be called before the fragment is started,
        // so register belongs in the fragment's setup. With RESULT_OK the callback completes with
        // the activity's error extra, which is null on success; any other result code completes
        // with a cancel error.
        launcher = activityResultCaller.registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            val error = result.data?.getSerializableExtra(ARG_ERROR_KEY) as? Throwable
            if (result.resultCode == Activity.RESULT_OK) {
                asyncResult.complete(error)
            } else {
                asyncResult.complete(PaymentException(ErrorCode.PAYMENT_CANCEL, "Result not ok"))
            }
        }
    }

    override suspend fun createPurchase(
        productId: String,
        method: METHOD,
        price: PRICE,
        extra: String?
    ): ORDERS.RESPONSE<ORDERS.PARAMS.GENERIC.CONTENT> {

        val params = ORDERS.PARAMS.GENERIC.PARAMS()
        params.let {
            it.returnUrl = RESULT_URL(context)
            it.method = method.method
        }

        return generateOrderUntilSuccess(productId, method, params, price, extra)
    }

    /**
     * Each pass builds and posts a new request. A PaymentException with NETWORK_ERROR leads to a
     * delay and another pass, and any other error is thrown at once.
     */
    private suspend fun generateOrderUntilSuccess(
        productId: String,
        method: METHOD,
        params: ORDERS.PARAMS.GENERIC.PARAMS,
        price: PRICE,
        extra: String?
    ): ORDERS.RESPONSE<ORDERS.PARAMS.GENERIC.CONTENT> {
        val methodProvider = method.provider
        val methodName = method.method
        val methodType = method.type.name
        val methodHash = method.methodHash

        // Network errors are retried three times with a growing delay before the final attempt
        var currentDelay = 1000L
        var attempt = 0
        while (true) {
            try {
                val path = PaymentNet.CONFIG.ORDERSV2.CREATE
                val request = ORDERS.CREATE.REQUEST<ORDERS.PARAMS.GENERIC.PARAMS>()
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
                request.params = params
                // The price object is sent as one JSON string field rather than as flattened form
                // fields.
                request.price = Json { ignoreUnknownKeys = true }.encodeToString(price)

                val encodedPath = path.encodedPath
                TapPaymentTechnologyTrack.startNetWorkPerformance(encodedPath)
                // Stays -1 if submitForm throws, so the failure report below has no HTTP status.
                var status = -1
                val response: HttpResponse = try {
                    PaymentNet.client.submitForm(
                        path.encodedPath,
                        parametersOf(
                            Properties.encodeToStringMap(request)
                                .map { (key, value) -> key.replace(".", "_") to listOf(value) }
                                .toMap()
                        ),
                        false
                    ) {}
                } catch (requestError: Throwable) {
                    report(requestError)
                    TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                        false, "NETWORK_ERROR", encodedPath, 0L, status
                    )
                    throw PaymentException(ErrorCode.NETWORK_ERROR, requestError.message ?: "Unknown Exception")
                }

                // First the body is parsed as a success envelope. If the JSON does not fit, the
                // body is parsed again as a failure envelope and its error string is mapped to an
                // ErrorCode. The PaymentException thrown inside the JsonConvertException handler
                // is not caught by the Throwable handler that follows, so only errors from the try
                // body become NETWORK_ERROR.
                val success = try {
                    status = response.status.value
                    val result = response.body<RESPONSE.SUCCESS<ORDERS.CREATE.RESPONSE<ORDERS.PARAMS.GENERIC.CONTENT>>>()
                    TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                        true, "", encodedPath, response.readBytes().size.toLong(), status
                    )
                    result
                } catch (convertError: JsonConvertException) {
                    report(convertError)
                    val error = try {
                        response.body<RESPONSE.FAILED>().data
                    } catch (failedConvertError: JsonConvertException) {
                        ERROR().also {
                            it.message = "INTERNAL_SERVER_ERROR"
                            it.description = "Serialization exception, perhaps you should upgrade your version of TapPayment SDK."
                        }
                    } catch (failedError: Throwable) {
                        report(failedError)
                        ERROR().also {
                            it.message = "UNKNOWN"
                            it.description = failedError.message ?: "Unknown Exception"
                        }
                    }
                    val code = try {
                        // For example, error "access_denied" becomes NOT_LOGIN. A
                        // "business_code_error" uses the server's numeric code and falls back to
                        // NETWORK_ERROR when fromInt returns null, which also makes that case
                        // retryable.
                        when (error.error) {
                            "business_code_error" -> ErrorCode.fromInt(error.code) ?: ErrorCode.NETWORK_ERROR
                            "access_denied" -> ErrorCode.NOT_LOGIN
                            "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                            else -> ErrorCode.INTERNAL_SERVER_ERROR
                        }
                    } catch (argumentError: IllegalArgumentException) {
                        report(argumentError)
                        when (error.error) {
                            "access_denied" -> ErrorCode.NOT_LOGIN
                            "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                            else -> ErrorCode.INTERNAL_SERVER_ERROR
                        }
                    }
                    error.error = if (error.error != null) "${error.error}: " else ""
                    TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                        false, code.name, encodedPath, response.readBytes().size.toLong(), status
                    )
                    throw PaymentException(code, error.message)
                } catch (responseError: Throwable) {
                    TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                        false, "NETWORK_ERROR", encodedPath, response.readBytes().size.toLong(), status
                    )
                    throw PaymentException(ErrorCode.NETWORK_ERROR, responseError.message ?: "Unknown Exception")
                }
                return success.data!!
            } catch (e: Throwable) {
                // attempt counts failed passes. Passes 0, 1 and 2 are followed by waits of 1000,
                // 2000 and 4000 ms, and a fourth network failure is thrown.
                if (attempt >= 3 || e !is PaymentException || e.code != ErrorCode.NETWORK_ERROR) {
                    throw e
                }
            }
            delay(currentDelay)
            currentDelay = (currentDelay * 2.0).toLong().coerceAtMost(5000L)
            attempt++
        }
    }

    override suspend fun processPayment(
        purchase: PURCHASE,
        content: Any?,
        method: METHOD,
    ) {
        // Any non-CONTENT value, null included, is rejected before the URL is read.
        if (content !is ORDERS.PARAMS.GENERIC.CONTENT) {
            throw PaymentException(ErrorCode.PAYMENT_PARAMS_ERROR, "Generic CONTENT is null, method: $method")
        }

        // An error the provider put in the order content stops the payment before any activity is
        // opened, and its text goes through Generic.explain.
        content.error?.let {
            TapPaymentTechnologyTrack.PaymentDuration.endType("provider_error", it)
            throw PaymentException(ErrorCode.PAYMENT_FAILED, Generic.explain(context, it))
        }
        val openUrl = content.get() ?: throw PaymentException(ErrorCode.PAYMENT_FAILED, "Generic open_url is null")

        // When launcher is null no activity starts, and the await below ends only when asyncResult
        // is completed or cancelled.
        launcher?.let {
            intent.putExtra(ARG_URL_KEY, openUrl)
            intent.putExtra(ARG_ORDER_KEY, purchase.id)
            intent.putExtra(ARG_METHOD_KEY, method.method)
            // The auth-code flag is true only for the AUTO_DEBIT_ADD method type.
            intent.putExtra(ARG_NEED_AUTH_CODE_KEY, method.type == METHOD.TYPE.AUTO_DEBIT_ADD)
            it.launch(intent)
        }

        withContext(Dispatchers.IO) {
            try {
                // Suspends on the IO dispatcher until the launcher callback completes the deferred
                // or preparePayment cancels it.
                val throwable: Throwable? = asyncResult.await()
                // The launcher is released on the main thread after a result arrives, whatever the
                // result.
                MainScope().launch {
                    PaymentLauncherRelease(this@GenericPayment).release()
                }

                // A null result returns normally, which means success. UserCanceledException maps
                // to PAYMENT_CANCEL, a PaymentException is rethrown unchanged, and all other
                // errors become PAYMENT_FAILED.
                when (throwable) {
                    null -> {}

                    is UserCanceledException -> throw PaymentException(ErrorCode.PAYMENT_CANCEL, throwable.message ?: "")

                    is BraintreeException -> throw PaymentException(ErrorCode.PAYMENT_FAILED, throwable.message ?: "")

                    is PaymentException -> throw throwable

                    else -> throw PaymentException(ErrorCode.PAYMENT_FAILED, throwable.message ?: "")
                }
            } catch (cancel: CancellationException) {
                throw PaymentException(ErrorCode.PAYMENT_CANCEL, "GenericPayment CancellationException")
            }
        }
    }
}
