/*
 * Runs a Braintree checkout as one payment provider. setParams builds a Braintree client from the
 * server-given client token and starts device-data collection, register attaches an
 * activity-result launcher to a fragment, createPurchase posts an order form to the backend with
 * retries, and processPayment starts a Braintree activity and suspends until its result arrives.
 * Device data travels from the collector callback through a one-shot deferred into the order form,
 * while the activity result travels from the launcher callback through asyncResult into
 * processPayment. register must run before processPayment because the intents and context are
 * lateinit, and preparePayment must run before each payment so a fresh asyncResult is awaited.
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
import com.braintreepayments.api.BraintreeClient
import com.braintreepayments.api.DataCollector
import com.taptap.payment.sdk.exception.ErrorCode
import com.taptap.payment.sdk.exception.PaymentException
import com.taptap.payment.sdk.net.PaymentNet
import com.taptap.payment.sdk.net.bean.ERROR
import com.taptap.payment.sdk.net.bean.METHOD
import com.taptap.payment.sdk.net.bean.ORDERS
import com.taptap.payment.sdk.net.bean.PRICE
import com.taptap.payment.sdk.net.bean.PROVIDER_PARAMS
import com.taptap.payment.sdk.net.bean.PURCHASE
import com.taptap.payment.sdk.net.bean.RESPONSE
import com.taptap.payment.sdk.service.TapSDKManager
import com.taptap.payment.sdk.third.Braintree
import com.taptap.payment.sdk.utils.report
import com.taptap.payment.track.TapPaymentTechnologyTrack
import com.taptap.sdk.kit.internal.TapLogger
import io.ktor.client.call.body
import io.ktor.client.request.forms.submitForm
import io.ktor.client.statement.readBytes
import io.ktor.http.parametersOf
import io.ktor.serialization.JsonConvertException
import java.math.BigDecimal
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.properties.Properties
import kotlinx.serialization.properties.encodeToStringMap

class BraintreePayment : IPayment<ORDERS.PARAMS.BRAINTREE> {

    companion object {
        const val PROVIDER = "braintree"
        const val ARG_ERROR_KEY = "error"
        const val ARG_LAUNCH_KEY = "launch"
        const val ARG_TOKEN_KEY = "token"
        const val ARG_AMOUNT_KEY = "amount"
        const val ARG_ORDER_KEY = "order"
        const val ARG_METHOD_TYPE_KEY = "methodType"
        const val ARG_CURRENCY_CODE_KEY = "currencyCode"
        private const val TAG = "BraintreePayment"
    }

    /**
     * Kept so the client built in setParams stays referenced; it is created with
     * TapSDKManager.context, not the activity stored in context.
     */
    private var braintreeClient: BraintreeClient? = null
    private lateinit var braintreeIntent: Intent
    private lateinit var braintreeWebIntent: Intent
    private var dataCollector: DataCollector? = null
    private var clientToken: String? = null
    private var deviceData: String? = null
    private lateinit var context: Context
    internal var launcher: ActivityResultLauncher<Intent>? = null
    /**
     * Completed by the activity-result callback with null for success or the failure to report;
     * replaced by preparePayment before each payment.
     */
    private var asyncResult: CompletableDeferred<Throwable?> = CompletableDeferred()
    /**
     * Completed at most once in this object's life, so any later await returns the first device
     * data (or null) at once, even after setParams runs again.
     */
    private val collectDeviceDataDeferred = CompletableDeferred<String?>()

    private fun register(activityResultCaller: ActivityResultCaller) {
        braintreeIntent = Intent(context, BraintreeActivity::class.java)
        braintreeWebIntent = Intent(context, BraintreeWebActivity::class.java)
        // The callback reads the asyncResult property when the result arrives, so it completes
        // whichever deferred preparePayment installed last. RESULT_OK with no error extra
        // completes with null, meaning success; any other result code becomes PAYMENT_CANCEL
        // whatever extras came back.
        launcher = activityResultCaller.registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) {
            val error = (it.data?.getSerializableExtra(ARG_ERROR_KEY) as? Throwable)
            if (it.resultCode == Activity.RESULT_OK) {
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

    /**
     * The collector's error is not passed on; a failed collection completes the deferred with
     * whatever deviceData the callback supplied.
     */
    private fun onDeviceDataCollected(deviceData: String?, error: Exception?) {
        this.deviceData = deviceData
        collectDeviceDataDeferred.complete(deviceData)
    }

    override suspend fun createPurchase(
        productId: String,
        method: METHOD,
        price: PRICE,
        extra: String?
    ): ORDERS.RESPONSE<ORDERS.PARAMS.BRAINTREE> {
        // Waits at most 5000 ms for collection; on timeout withTimeoutOrNull yields null, so the
        // order is sent without device data.
        if (TextUtils.isEmpty(deviceData)) {
            deviceData = withTimeoutOrNull(5_000) {
                collectDeviceDataDeferred.await()
            }
        }

        // Snapshotted once so every retry of createOrder sends the same device data.
        val collectedDeviceData = deviceData
        val provider = method.provider
        val methodName = method.method
        val methodType = method.type.name
        val methodHash = method.methodHash

        // Returns the order on success. A body that fails to parse as success is decoded as the
        // server error shape and mapped to an ErrorCode; any other failure becomes NETWORK_ERROR,
        // which the retry loop below treats as retryable.
        suspend fun createOrder(): ORDERS.RESPONSE<ORDERS.PARAMS.BRAINTREE> {
            val path = PaymentNet.CONFIG.ORDERSV2.CREATE
            val submit = ORDERS.CREATE.REQUEST<Unit>()
            submit.apply {
                this.item = productId
                this.provider = provider
                this.method = methodName
                this.methodType = methodType
                this.methodHash = methodHash
                this.quantity = 1
                if (!TextUtils.isEmpty(extra)) {
                    this.extra = extra
                }
                this.deviceData = collectedDeviceData
                this.params = null
                // The price travels as a JSON string inside a single form field rather than as
                // flattened keys.
                this.price = Json { ignoreUnknownKeys = true }.encodeToString(price)
            }
            val url = path.encodedPath
            TapPaymentTechnologyTrack.startNetWorkPerformance(url)
            var httpResponseCode = -1
            val httpResponse = try {
                // Form keys use '_' instead of the '.' produced for nested properties
                val parameters = Properties.encodeToStringMap(submit)
                    .map { (key, value) -> key.replace(".", "_") to listOf(value) }
                    .toMap()
                // Each value is wrapped in a one-element list because parametersOf expects a list
                // of values per key.
                PaymentNet.client.submitForm(url, parametersOf(parameters), false) { }
            } catch (throwable: Throwable) {
                report(throwable)
                // The status is still -1 here because no response exists yet.
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    false,
                    "NETWORK_ERROR",
                    url,
                    0L,
                    httpResponseCode
                )
                throw PaymentException(ErrorCode.NETWORK_ERROR, throwable.message ?: "Unknown Exception")
            }
            val response = try {
                httpResponseCode = httpResponse.status.value
                val success =
                    httpResponse.body<RESPONSE.SUCCESS<ORDERS.CREATE.RESPONSE<ORDERS.PARAMS.BRAINTREE>>>()
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    true,
                    "",
                    url,
                    httpResponse.readBytes().size.toLong(),
                    httpResponseCode
                )
                success
            } catch (throwable: JsonConvertException) {
                report(throwable)
                val error = try {
                    httpResponse.body<RESPONSE.FAILED>().data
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
                val code = try {
                    // A business_code_error whose code fromInt does not recognise maps to
                    // NETWORK_ERROR, so the retry loop retries it like a network failure.
                    when (error.error) {
                        "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                        "access_denied" -> ErrorCode.NOT_LOGIN
                        "business_code_error" -> ErrorCode.fromInt(error.code) ?: ErrorCode.NETWORK_ERROR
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
                // Rewrites error.error into a prefix: null gives an empty string, "access_denied"
                // gives "access_denied: ".
                error.error = if (error.error == null) "" else "${error.error}: "
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    false,
                    code.name,
                    url,
                    httpResponse.readBytes().size.toLong(),
                    httpResponseCode
                )
                throw PaymentException(code, error.message)
            } catch (throwable: Throwable) {
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    false,
                    "NETWORK_ERROR",
                    url,
                    httpResponse.readBytes().size.toLong(),
                    httpResponseCode
                )
                throw PaymentException(ErrorCode.NETWORK_ERROR, throwable.message ?: "Unknown Exception")
            }
            // A success response without data throws NullPointerException, which is not a
            // PaymentException, so the retry loop rethrows it at once.
            return response.data!!
        }

        // Network errors are retried with a growing delay; a last attempt follows the retries
        val maxRetries = 3
        var retryCount = 0
        var delayTime = 1000L
        var orderResponse: ORDERS.RESPONSE<ORDERS.PARAMS.BRAINTREE>? = null
        while (retryCount < maxRetries) {
            try {
                orderResponse = createOrder()
                break
            } catch (throwable: Throwable) {
                if (throwable !is PaymentException || throwable.code != ErrorCode.NETWORK_ERROR) {
                    throw throwable
                }
            }
            delay(delayTime)
            delayTime = (delayTime * 2.0).toLong().coerceAtMost(5000L)
            retryCount++
        }
        val response = orderResponse ?: createOrder()

        // An order can be created yet carry a provider error; it is reported as PAYMENT_FAILED
        // with text from Braintree.explain.
        val error = response.content?.error
        if (error != null) {
            throw PaymentException(ErrorCode.PAYMENT_FAILED, Braintree.explain(context, error))
        }
        return response
    }

    override val provider: String
        get() = "braintree"

    override fun preparePayment() {
        super.preparePayment()
        // Cancelling the old deferred makes any processPayment still awaiting it get
        // CancellationException, which it maps to PAYMENT_CANCEL.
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
                // Packages whose name is all lower case use BraintreeActivity; any upper-case
                // letter selects BraintreeWebActivity, and the choice is recorded for tracking.
                val intent = if (packageName.lowercase() == packageName) {
                    TapPaymentTechnologyTrack.PaymentDuration.setBrainIntentType("braintreeIntent")
                    braintreeIntent
                } else {
                    TapPaymentTechnologyTrack.PaymentDuration.setBrainIntentType("braintreeWebIntent")
                    braintreeWebIntent
                }

                // The literal keys equal the ARG_* constants of the companion object. The token
                // from the order wins; the one from setParams is the fallback.
                intent.putExtra(
                    "token",
                    content.clientToken ?: clientToken
                )
                intent.putExtra("order", purchase.id)
                intent.putExtra("launch", true)
                intent.putExtra("methodType", method.type.name)
                // The price amount is in millionths of the currency unit, e.g. 4_990_000 becomes
                // "4.99"; toPlainString avoids exponent notation.
                intent.putExtra("amount", BigDecimal.valueOf(method.price.amount / 1_000_000.0).toPlainString())
                intent.putExtra("currencyCode", method.price.currency)
                it.launch(intent)
            }
            // If launcher is null no activity is started, and the wait lasts until asyncResult is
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
                    // clearLauncher is posted to the main thread instead of running on the IO
                    // dispatcher used here.
                    MainScope().launch {
                        clearLauncher()
                    }
                    // A PaymentException from the activity keeps its own code; any other throwable
                    // becomes PAYMENT_FAILED with its message.
                    if (exception is PaymentException) {
                        throw exception
                    }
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

    /**
     * Uses the hosting activity as context for the intents and for error messages in
     * createPurchase; registration goes through the fragment so results come back to it.
     */
    override fun register(fragment: Fragment) {
        this.context = fragment.requireActivity()
        register(fragment as ActivityResultCaller)
    }

    override fun setParams(params: PROVIDER_PARAMS.PARAMS) {
        // Cleared so createPurchase waits for fresh collection, though that wait reads the
        // once-completed deferred.
        deviceData = null
        clientToken = params.clientToken
        val context = TapSDKManager.context
        if (clientToken != null && context != null) {
            val braintreeClient = BraintreeClient(
                context,
                clientToken ?: ""
            )
            val dataCollector = DataCollector(braintreeClient)
            this.dataCollector = dataCollector
            dataCollector.collectDeviceData(context) { deviceData, e ->
                onDeviceDataCollected(deviceData, e)
            }
            this.braintreeClient = braintreeClient
        } else {
            // Without a token or SDK context, the deferred completes with null so createPurchase
            // does not wait the full 5000 ms.
            collectDeviceDataDeferred.complete(null)
        }
    }
}
