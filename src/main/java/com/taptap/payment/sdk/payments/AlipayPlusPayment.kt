/*
 * Creates Alipay+ orders on the payment server, then drives the provider page through
 * AlipayPlusActivity and suspends until that activity reports back. register(fragment) stores the
 * host activity and registers an activity-result launcher. createPurchase gathers device and risk
 * data and posts the order form, retrying on network errors. processPayment launches the activity
 * with the order's open URL and awaits a CompletableDeferred that the launcher callback completes.
 * preparePayment must run before each payment to supply a fresh deferred, and register must run
 * before processPayment or no activity is launched.
 */
package com.taptap.payment.sdk.payments

import android.app.Activity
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
import com.taptap.payment.sdk.net.bean.METHOD
import com.taptap.payment.sdk.net.bean.ORDERS
import com.taptap.payment.sdk.net.bean.PRICE
import com.taptap.payment.sdk.net.bean.PURCHASE
import com.taptap.payment.sdk.net.bean.ERROR
import com.taptap.payment.sdk.net.bean.RESPONSE
import com.taptap.payment.sdk.service.TapSDKManager
import com.taptap.payment.sdk.third.Alipay
import com.taptap.payment.sdk.utils.report
import com.taptap.payment.track.TapPaymentTechnologyTrack
import com.taptap.sdk.kit.internal.utils.DeviceUtils
import io.ktor.client.call.body
import io.ktor.client.request.forms.submitForm
import io.ktor.client.statement.readBytes
import io.ktor.http.parametersOf
import io.ktor.serialization.JsonConvertException
import java.util.TimeZone
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.properties.Properties
import kotlinx.serialization.properties.encodeToStringMap

class AlipayPlusPayment : IPayment<ORDERS.PARAMS.ALIPAY.PLUS.CONTENT> {
    companion object {
        const val TAG = "AlipayPlusPayment"
        const val PROVIDER = "alipay_plus"

        fun createResultUrl() = "com.taptap.payment://" + TapSDKManager.context?.packageName + "/$PROVIDER/result"

        // Intent argument keys
        const val ARG_ORDER_KEY = "order"
        const val ARG_URL_KEY = "url"
        /**
         * Read back from the result intent in the launcher callback; a Throwable stored here is
         * what processPayment maps to an error.
         */
        const val ARG_ERROR_KEY = "error"
        const val ARG_METHOD_KEY = "method"
        /**
         * Set to true only when the payment method type is AUTO_DEBIT_ADD.
         */
        const val ARG_NEED_AUTH_CODE_KEY = "needAuthCode"
    }

    /**
     * Set by register(fragment); until then it is null and deviceData leaves out the screen size
     * fields.
     */
    private var context: Activity? = null
    /**
     * Created once in register and reused for every launch, so processPayment strips each
     * payment's extras once the result arrives.
     */
    private lateinit var intent: Intent
    internal var launcher: ActivityResultLauncher<Intent>? = null
    /**
     * Completed once per payment by the launcher callback, with null for success or a Throwable. A
     * completed deferred returns its old value at once, so preparePayment replaces it before every
     * payment.
     */
    private var asyncResult: CompletableDeferred<Throwable?> = CompletableDeferred()

    /**
     * Builds a flat map of strings and returns it as a JSON object string, which is sent as the
     * order's deviceData.
     */
    private fun deviceData(): String {
        val deviceDataMap = HashMap<String, String>()
        deviceDataMap["osType"] = "ANDROID"
        deviceDataMap["deviceTokenId"] = TapSDKManager.deviceID
        deviceDataMap["timeZone"] = TimeZone.getDefault().id
        deviceDataMap["deviceBrand"] = DeviceUtils.getDeviceBrand()
        deviceDataMap["deviceModel"] = DeviceUtils.getDeviceModel()
        if (context != null) {
            // Index 0 of getDeviceSize is stored as the height and index 1 as the width.
            deviceDataMap["screenHeight"] = DeviceUtils.getDeviceSize(context!!)[0].toString()
            deviceDataMap["screenWidth"] = DeviceUtils.getDeviceSize(context!!)[1].toString()
        }
        return Json.encodeToString(deviceDataMap)
    }

    private fun register(activityResultCaller: ActivityResultCaller) {
        intent = Intent(context, AlipayPlusActivity::class.java)
        // AndroidX requires registerForActivityResult to run before the caller reaches STARTED, so
        // register must be called early in the fragment's life.
        launcher = activityResultCaller.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            val error = it.data?.getSerializableExtra(ARG_ERROR_KEY)

            // 提交支付结果，此时外部会继续往下执行
            if (it.resultCode == Activity.RESULT_OK) {
                // RESULT_OK with no error extra, or with an extra that is not a Throwable,
                // completes with null, which processPayment treats as success.
                asyncResult.complete(error as? Throwable)
            } else {
                // Any other result code, such as RESULT_CANCELED from a back press, counts as a
                // cancel whatever error extra came back.
                asyncResult.complete(PaymentException(ErrorCode.PAYMENT_CANCEL, "Result not ok"))
            }
        }
    }

    override suspend fun createPurchase(
        productId: String,
        method: METHOD,
        price: PRICE,
        extra: String?,
    ): ORDERS.RESPONSE<ORDERS.PARAMS.ALIPAY.PLUS.CONTENT> {
        //设备信息
        val deviceData = deviceData()
        //风控信息
        val risk_params = ORDERS.PARAMS.ALIPAY.PLUS.PARAMS()
        // The provider page is expected to return into the app through this scheme URL.
        risk_params.returnUrl = createResultUrl()
        risk_params.method = method.method

        // 重试：仅 NETWORK_ERROR 时重试，最多重试 3 次，延迟 1s、2s、4s，上限 5s
        val provider = method.provider
        // Only NETWORK_ERROR is retried: after the first send, waits of 1000, 2000 and 4000 ms
        // come before the three retries, so there are at most four sends. Every other
        // PaymentException is rethrown at once.
        var attemptIndex = 0
        var currentDelay = 1000L
        while (true) {
            try {
                // deviceData and risk_params are built once before the loop and reused unchanged
                // by each attempt.
                return sendCreateOrder(productId, price, extra, provider, method.method, method.type.name, method.methodHash, deviceData, risk_params)
            } catch (e: PaymentException) {
                if (e.code == ErrorCode.NETWORK_ERROR && attemptIndex < 3) {
                    delay(currentDelay)
                    currentDelay = (currentDelay * 2.0).toLong().coerceAtMost(5000L)
                    attemptIndex++
                } else {
                    throw e
                }
            }
        }
    }

    private suspend fun sendCreateOrder(
        productId: String,
        price: PRICE,
        extra: String?,
        provider: String,
        methodName: String,
        methodType: String,
        methodHash: String?,
        deviceData: String,
        riskParams: ORDERS.PARAMS.ALIPAY.PLUS.PARAMS,
    ): ORDERS.RESPONSE<ORDERS.PARAMS.ALIPAY.PLUS.CONTENT> {
        val url = PaymentNet.CONFIG.ORDERSV2.CREATE
        val request = ORDERS.CREATE.REQUEST<ORDERS.PARAMS.ALIPAY.PLUS.PARAMS>().apply {
            this.item = productId
            this.provider = provider
            this.method = methodName
            this.methodType = methodType
            this.methodHash = methodHash
            this.quantity = 1
            if (!TextUtils.isEmpty(extra)) {
                this.extra = extra
            }
            this.deviceData = deviceData
            params = riskParams
            // encodeDefaults makes fields left at their default values appear in the price JSON
            // string.
            this.price = Json { encodeDefaults = true }.encodeToString(price)
        }
        val path = url.encodedPath
        TapPaymentTechnologyTrack.startNetWorkPerformance(path)
        // Stays -1 when sending fails, because no response status exists yet.
        var code = -1
        val response = try {
            val client = PaymentNet.client
            // Properties flattens nested objects into dotted keys such as params.returnUrl. Dots
            // become underscores (params_returnUrl), and each value is wrapped in a one-element
            // list for the form.
            val form = Properties.encodeToStringMap(request).map { it.key.replace(".", "_") to listOf(it.value) }.toMap().let { parametersOf(it) }
            // encodeInQuery = false puts the fields in a form-encoded POST body, not in the URL.
            client.submitForm(url = path, formParameters = form, encodeInQuery = false)
        } catch (e: Throwable) {
            report(e)
            TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(false, ErrorCode.NETWORK_ERROR.name, path, 0, code)
            // Any send failure becomes NETWORK_ERROR, which createPurchase retries.
            throw PaymentException(ErrorCode.NETWORK_ERROR, e.message ?: "Unknown Exception")
        }
        val success = try {
            code = response.status.value
            // 成功处理
            val success = response.body<RESPONSE.SUCCESS<ORDERS.CREATE.RESPONSE<ORDERS.PARAMS.ALIPAY.PLUS.CONTENT>>>()
            TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(true, "", path, response.readBytes().size.toLong(), code)
            success
        } catch (e: JsonConvertException) {
            report(e)
            null
        } catch (e: Throwable) {
            TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(false, ErrorCode.NETWORK_ERROR.name, path, response.readBytes().size.toLong(), code)
            throw PaymentException(ErrorCode.NETWORK_ERROR, e.message ?: "Unknown Exception")
        }
        if (success != null) {
            // A success envelope is expected to carry data, and the !! throws if it does not.
            return success.data!!
        }
        // 不是成功结构时按失败结构解析
        val data = try {
            response.body<RESPONSE.FAILED>().data
        } catch (e: JsonConvertException) {
            // If the failure envelope cannot be parsed either, error stays unset, so the mapping
            // below resolves to INTERNAL_SERVER_ERROR.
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
        val errorCode = try {
            // Business errors map through the server's numeric code. For example, a
            // business_code_error whose code fromInt does not know gives null and becomes
            // NETWORK_ERROR, so createPurchase retries it.
            when (data.error) {
                "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                "access_denied" -> ErrorCode.NOT_LOGIN
                "business_code_error" -> ErrorCode.fromInt(data.code) ?: ErrorCode.NETWORK_ERROR
                else -> ErrorCode.INTERNAL_SERVER_ERROR
            }
        } catch (e: IllegalArgumentException) {
            // 错误码解析失败时按错误类型兜底
            report(e)
            // Same mapping without the numeric business code; business_code_error then ends as
            // INTERNAL_SERVER_ERROR.
            when (data.error) {
                "access_denied" -> ErrorCode.NOT_LOGIN
                "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                else -> ErrorCode.INTERNAL_SERVER_ERROR
            }
        }
        data.error = if (data.error != null) "${data.error}: " else ""
        TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(false, errorCode.name, path, response.readBytes().size.toLong(), code)
        // The server's message becomes the exception message, with the mapped ErrorCode as its
        // code.
        throw PaymentException(errorCode, data.message)
    }

    override val provider: String
        get() = PROVIDER

    /**
     * Cancelling the old deferred makes any processPayment still waiting on it fail with
     * CancellationException, which ends as PAYMENT_CANCEL. The new deferred then serves this
     * payment.
     */
    override fun preparePayment() {
        super.preparePayment()
        asyncResult.cancel()
        asyncResult = CompletableDeferred()
    }

    override suspend fun processPayment(purchase: PURCHASE, content: Any?, method: METHOD) {
        // Null content or content of another type is rejected as a parameter error.
        val payload = content as? ORDERS.PARAMS.ALIPAY.PLUS.CONTENT ?: throw PaymentException(ErrorCode.PAYMENT_PARAMS_ERROR, "ALIPAY CONTENT is null")
        if (payload.error != null) {
            // Payment-duration tracking ends with type provider_error before the failure is
            // thrown.
            TapPaymentTechnologyTrack.PaymentDuration.endType("provider_error", payload.error ?: "")
            throw PaymentException(ErrorCode.PAYMENT_FAILED, Alipay.explain(payload.error ?: "unkonw"))
        }
        // The value from payload.get() is passed to the activity as the URL to open.
        val openUrl = payload.get() ?: throw PaymentException(ErrorCode.PAYMENT_FAILED, "ALIPAY open_url is null")

        // With no launcher, because register was never called, nothing is launched and the await
        // below waits until the deferred is cancelled.
        launcher?.let {
            intent.putExtra(ARG_URL_KEY, openUrl)
            intent.putExtra(ARG_ORDER_KEY, purchase.id)
            intent.putExtra(ARG_METHOD_KEY, method.method)
            intent.putExtra(ARG_NEED_AUTH_CODE_KEY, method.type == METHOD.TYPE.AUTO_DEBIT_ADD)
            it.launch(intent)
        }

        // Suspends on the IO dispatcher until the launcher callback completes the deferred.
        withContext(Dispatchers.IO) {
            try {
                val result = asyncResult.await()
                // The extras are removed on the main thread after the result, so the reused intent
                // carries nothing from this payment into the next launch.
                MainScope().launch {
                    // 支付结束后清理 intent 中本次支付的参数
                    if (this@AlipayPlusPayment::intent.isInitialized) {
                        intent.removeExtra(ARG_URL_KEY)
                        intent.removeExtra(ARG_ORDER_KEY)
                        intent.removeExtra(ARG_METHOD_KEY)
                        intent.removeExtra(ARG_NEED_AUTH_CODE_KEY)
                    }
                }
                // null means success and returns normally. Braintree cancel and failure types map
                // to PAYMENT_CANCEL and PAYMENT_FAILED. A PaymentException is rethrown as is, and
                // any other Throwable becomes PAYMENT_FAILED.
                when (result) {
                    is UserCanceledException -> throw PaymentException(ErrorCode.PAYMENT_CANCEL, result.message ?: "")
                    is BraintreeException -> throw PaymentException(ErrorCode.PAYMENT_FAILED, result.message ?: "")
                    is PaymentException -> throw result
                    null -> Unit
                    else -> throw PaymentException(ErrorCode.PAYMENT_FAILED, result.message ?: "")
                }
            } catch (e: CancellationException) {
                // Reached when preparePayment cancels the deferred or the calling coroutine is
                // cancelled.
                throw PaymentException(ErrorCode.PAYMENT_CANCEL, "$TAG CancellationException")
            }
        }
    }

    /**
     * requireActivity throws if the fragment is not attached. The launcher is tied to the
     * fragment's lifecycle, while the intent is built from its activity.
     */
    override fun register(fragment: Fragment) {
        context = fragment.requireActivity()
        register(fragment as ActivityResultCaller)
    }
}
